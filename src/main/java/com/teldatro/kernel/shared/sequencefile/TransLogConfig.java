package com.teldatro.kernel.shared.sequencefile;

import lombok.Data;

/**
 * Settings of a trans log: flush interval, memory buffer size, file size and compression.
 */
@Data
public class TransLogConfig {

    private int walIntervalSec = 1;
    private int walBufferSizeMb = 10;
    /**
     * Defaults to 1024 MB.
     */
    private long walDiskSizeMb = 1024;
    private boolean compressed = false;

}
