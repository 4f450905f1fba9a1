/*
 * Checks that DefaultAsyncTaskService, built from a thread pool config, runs a task on one of its
 * own named threads and reports the task's completion or thrown exception through the future it
 * returns.
 */
package com.teldatro.device.shared;

import com.teldatro.kernel.shared.CachedExecutors;
import org.junit.jupiter.api.Test;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class DefaultAsyncTaskServiceTest {

    @Test
    void asyncRunsOffTheCallerAndItsFutureCompletes() throws Exception {
        CachedExecutors.ThreadConfig config = new CachedExecutors.ThreadConfig();
        config.setName("async");
        // With at most one thread, the task runs on the pool's first thread, which the assertion
        // below expects to be named async-1.
        config.setAliveCount(1);
        config.setMaxCount(1);
        config.setAliveTime(1);
        config.setQueueSize(0);
        AsyncTaskService service = new DefaultAsyncTaskService(config);
        AtomicReference<String> ranOn = new AtomicReference<>();
        // get() blocks until the task has run, so ranOn is set before it is read; a task that
        // returns nothing completes its future with null.
        assertNull(service.async(() -> ranOn.set(Thread.currentThread().getName())).get());
        assertEquals("async-1", ranOn.get());

        // A task's exception comes out of get() wrapped in ExecutionException, with the original
        // exception as its cause.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> service.async(() -> {
                    throw new IllegalStateException("boom");
                }).get());
        assertEquals("boom", failed.getCause().getMessage());
    }
}
