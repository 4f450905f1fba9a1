package com.teldatro.kernel.shared;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CachedExecutorsTest {

    @Test
    void poolsRunAndScheduleTasksOnNamedThreads() throws Exception {
        CachedExecutors executors = CachedExecutors.impl("issue3", 1, 2);
        try {
            assertEquals("issue3-execute-1",
                    executors.executorService().submit(() -> Thread.currentThread().getName()).get(2, TimeUnit.SECONDS));
            ScheduledFuture<String> scheduled = executors.scheduledExecutorService()
                    .schedule(() -> Thread.currentThread().getName(), 20, TimeUnit.MILLISECONDS);
            assertEquals("issue3-schedule-1", scheduled.get(2, TimeUnit.SECONDS));
        } finally {
            executors.executorService().shutdownNow();
            executors.scheduledExecutorService().shutdownNow();
        }
        CachedExecutors defaults = CachedExecutors.impl("issue3-default");
        assertEquals(1, defaults.executorService().submit(() -> 1).get(2, TimeUnit.SECONDS));
        defaults.executorService().shutdownNow();
        defaults.scheduledExecutorService().shutdownNow();
    }

    @Test
    void noExecuteThreadsFailsToBuild() {
        assertThrows(RuntimeException.class, () -> CachedExecutors.impl("issue3-none", 1, 0));
    }
}
