package com.teldatro.kernel.shared.concurrent;

import java.io.Closeable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per key; a key's lock is dropped once nobody holds or waits on it.
 */
public class KeyLockLock {

    /**
     * Only keys being held or waited on have an entry, so the map stays as large as the current
     * lockers.
     */
    private final ConcurrentHashMap<Object, Entry> locks = new ConcurrentHashMap<>();

    /**
     * Blocks until the key is free; close releases it.
     */
    public KeyLock lock(Object key) {
        // The count is raised before waiting, so a releasing holder cannot drop the entry this
        // thread is about to lock.
        Entry entry = use(key);
        entry.lock.lock();
        // Close once per lock call: a second close unlocks and lowers the count again.
        return () -> release(key, entry);
    }

    /**
     * @return null when the key was not acquired within the time
     */
    public KeyLock lock(Object key, long time, TimeUnit unit) throws InterruptedException {
        Entry entry = use(key);
        boolean locked = false;
        try {
            locked = entry.lock.tryLock(time, unit);
        } finally {
            if (!locked) {
                // On timeout or interrupt, undoes the count taken by use.
                unuse(key);
            }
        }
        return locked ? () -> release(key, entry) : null;
    }

    private Entry use(Object key) {
        return locks.compute(key, (k, e) -> {
            Entry v = e == null ? new Entry() : e;
            v.users++;
            return v;
        });
    }

    private void unuse(Object key) {
        // At zero the entry is removed; the next use creates a fresh Entry.
        locks.computeIfPresent(key, (k, e) -> --e.users == 0 ? null : e);
    }

    private void release(Object key, Entry entry) {
        // Unlock must come first. Dropping the entry while still holding it would let another
        // thread lock a fresh Entry at the same time.
        entry.lock.unlock();
        unuse(key);
    }

    private static class Entry {
        final ReentrantLock lock = new ReentrantLock();
        // changed only inside the map's compute for this key
        int users;
    }

    public interface KeyLock extends Closeable {
    }
}
