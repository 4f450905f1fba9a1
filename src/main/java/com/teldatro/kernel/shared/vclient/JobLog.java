package com.teldatro.kernel.shared.vclient;

import java.util.function.Supplier;

/**
 * Collects the log lines of one task and ships them to the server in batches.
 */
public interface JobLog {

    void log(Supplier<String> content);

    void log(String content);

    void flush();

    /**
     * @param sync true sends on the calling thread, false hands the send to the log executor
     */
    void flush(boolean sync);

    void close();
}
