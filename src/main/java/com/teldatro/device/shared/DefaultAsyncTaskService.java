/*
 * Runs Runnables on a ThreadPoolExecutor configured from a ThreadConfig and returns each task's
 * Future wrapped as an AsyncFuture.
 */
package com.teldatro.device.shared;

import com.teldatro.kernel.shared.CachedExecutors;

import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultAsyncTaskService implements AsyncTaskService {

    private final ThreadPoolExecutor threadPoolExecutor;

    public DefaultAsyncTaskService(CachedExecutors.ThreadConfig threadConfig) {
        this.threadPoolExecutor = new ThreadPoolExecutor(
                threadConfig.getAliveCount(),
                threadConfig.getMaxCount(),
                threadConfig.getAliveTime(), TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(threadConfig.getQueueSize() <= 0 ? Integer.MAX_VALUE : threadConfig.getQueueSize()),
                new ThreadFactory() {
                    int index = 0;

                    @Override
                    public Thread newThread(Runnable r) {
                        // Names run name-1, name-2 and so on.
                        return new Thread(r, threadConfig.getName() + "-" + (++index));
                    }
                }, Optional.ofNullable(threadConfig.getHandler()).orElse(handler()));
    }

    private RejectedExecutionHandler handler(){
        return new ThreadPoolExecutor.CallerRunsPolicy();
    }

    @Override
    public AsyncFuture async(Runnable runnable) {
        // get on the result returns null on success or throws ExecutionException if the task
        // threw.
        final Future<?> future = threadPoolExecutor.submit(runnable);
        return new AsyncFutureImpl(future);
    }

}
