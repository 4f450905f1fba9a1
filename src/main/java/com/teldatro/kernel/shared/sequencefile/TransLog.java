package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.DBOpeException;

import java.io.Closeable;

public interface TransLog extends Closeable {

    /**
     * Adds the bytes to the log as one row and returns the length the row takes there.
     */
    long append(byte[] bytes);

    void commit();

    void fsync() throws DBOpeException;

    long freeSize();
}
