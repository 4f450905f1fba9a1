/*
 * Adapts a java.util.concurrent Future to AsyncFuture by delegating get to it.
 */
package com.teldatro.device.shared;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public class AsyncFutureImpl<V> implements AsyncFuture<V> {

    private final Future<V> future;

    public AsyncFutureImpl(Future<V> future) {
        this.future = future;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks with no time limit until the task finishes.
        return future.get();
    }

}
