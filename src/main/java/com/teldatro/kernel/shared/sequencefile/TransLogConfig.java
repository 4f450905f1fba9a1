package com.teldatro.kernel.shared.sequencefile;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString.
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
