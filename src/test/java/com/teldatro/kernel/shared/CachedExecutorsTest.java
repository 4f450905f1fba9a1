package com.teldatro.kernel.shared;

import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CachedExecutorsTest {

    @Test
    void poolsRunAndScheduleTasksOnNamedThreads() throws Exception {
        CachedExecutors executors = CachedExecutors.impl("issue3", 1, 2);
        try {
            // The first execute thread is named after the given name with -execute-1 appended.
            assertEquals("issue3-execute-1",
                    executors.executorService().submit(() -> Thread.currentThread().getName()).get(2, TimeUnit.SECONDS));
            // Scheduled work runs on threads named with -schedule-N, here after a 20 ms delay.
            ScheduledFuture<String> scheduled = executors.scheduledExecutorService()
                    .schedule(() -> Thread.currentThread().getName(), 20, TimeUnit.MILLISECONDS);
            assertEquals("issue3-schedule-1", scheduled.get(2, TimeUnit.SECONDS));
        } finally {
            // Both pools are shut down in finally so their threads do not outlive the test.
            executors.executorService().shutdownNow();
            executors.scheduledExecutorService().shutdownNow();
        }
        // The one-argument form uses default thread counts and still runs submitted work.
        CachedExecutors defaults = CachedExecutors.impl("issue3-default");
        assertEquals(1, defaults.executorService().submit(() -> 1).get(2, TimeUnit.SECONDS));
        defaults.executorService().shutdownNow();
        defaults.scheduledExecutorService().shutdownNow();
    }

    @Test
    void scheduledTasksRunSideBySideOnTheRequestedThreads() throws Exception {
        // The first count sizes the schedule pool: two here lets both latch tasks run at the same
        // time.
        CachedExecutors executors = CachedExecutors.impl("issue18", 2, 1);
        try {
            // each task waits for the other, so both finish only when two threads run them at once
            CountDownLatch both = new CountDownLatch(2);
            Callable<Boolean> meet = () -> {
                both.countDown();
                // await returns false after two seconds if the other task never arrived, failing
                // the assertion instead of hanging the test.
                return both.await(2, TimeUnit.SECONDS);
            };
            ScheduledFuture<Boolean> first = executors.scheduledExecutorService().schedule(meet, 10, TimeUnit.MILLISECONDS);
            ScheduledFuture<Boolean> second = executors.scheduledExecutorService().schedule(meet, 10, TimeUnit.MILLISECONDS);
            assertTrue(first.get(5, TimeUnit.SECONDS) && second.get(5, TimeUnit.SECONDS));
        } finally {
            executors.executorService().shutdownNow();
            executors.scheduledExecutorService().shutdownNow();
        }
    }

    @Test
    void noExecuteThreadsFailsToBuild() {
        // A second count of zero, the execute thread count, makes construction throw.
        assertThrows(RuntimeException.class, () -> CachedExecutors.impl("issue3-none", 1, 0));
    }
}
