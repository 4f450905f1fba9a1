package com.teldatro.device.shared;

/**
 * Runs tasks off the caller's thread.
 */
public interface AsyncTaskService {

    /**
     * Returns without waiting for the runnable to finish.
     */
    AsyncFuture async(Runnable runnable);

}
