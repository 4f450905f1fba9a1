package com.teldatro.kernel.shared.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * A Lock that can be held in try-with-resources: acquire returns this, close unlocks.
 */
public class ReleasableLock implements AutoCloseable {

    private final Lock lock;

    public ReleasableLock(Lock lock) {
        this.lock = lock;
    }

    public ReleasableLock acquire() {
        lock.lock();
        return this;
    }

    /**
     * @return this, or null when the lock was not acquired within the time
     */
    public ReleasableLock acquire(long time, TimeUnit unit) {
        // A null result used in try-with-resources skips close, so an unheld lock is never
        // unlocked.
        try {
            return lock.tryLock(time, unit) ? this : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports it like a timeout.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void unlock() {
        lock.unlock();
    }

    @Override
    public void close() {
        // Call only after a successful acquire; unlocking a lock this thread does not hold may
        // throw.
        unlock();
    }
}
