/*
 * A result handle whose get waits for an asynchronous task's outcome.
 */
package com.teldatro.device.shared;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface AsyncFuture<R> {

    R get() throws InterruptedException, ExecutionException, TimeoutException;

}
