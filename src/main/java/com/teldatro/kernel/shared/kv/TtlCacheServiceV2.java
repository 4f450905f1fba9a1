/*
 * Keeps key-value entries in a concurrent map, each with a start time and a lifetime, and removes
 * lapsed entries through tasks scheduled on a timing wheel. Writes that create or re-lease an
 * entry take the lock for its key, raise the entry's expiredVcc counter and schedule a TTLEntry
 * carrying that counter and the absolute deadline. When a task fires, it hands the work to a small
 * executor. That work removes the entry only if the counter and deadline still match, then calls
 * each subscribed listener whose predicate accepts the key. Reads take no lock and hide entries
 * past their lifetime even before the timer removes them.
 */
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.KeyLockLock;
import com.teldatro.kernel.shared.concurrent.KeyLockLock.KeyLock;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <K> key
 */
@Deprecated
public interface TtlCacheServiceV2<K extends Comparable<?>> extends CacheServiceV2<K> {

    /**
     * Builds an instance with the 1000 ms default passed to its timing wheel.
     */
    static <K extends Comparable<?>> TtlCacheServiceV2<K> impl() {
        return new SimpleTtlCacheServiceV2<>();
    }

    static <K extends Comparable<?>> TtlCacheServiceV2<K> impl(int timeoutMs) {
        return new SimpleTtlCacheServiceV2<>(timeoutMs);
    }

    /**
     * Returns one shared String-keyed instance, created when StringTtlCacheServiceV2 is first
     * loaded.
     */
    static StringTtlCacheServiceV2 staticTtl() {
        return StringTtlCacheServiceV2.GLOBAL_IMPL;
    }

    /**
     * Key Lease {@code time} and return Value
     */
    <V> V putIfAbsentAndGet(K key, Supplier<V> func, long time, TimeUnit timeUnit);

    <V> V leaseAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit);

    <V> CacheServiceV2.PutResult<V> putAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit);

    <V> V getAndLease(K key, Function<V, V> func, long time, TimeUnit timeUnit);

    /**
     * subscribe ttl and get entry object
     */
    TtlCacheServiceV2<K> subscribeTtl(Predicate<K> predicate, TtlListener<K> ttlListener);

    class SimpleTtlCacheServiceV2<K extends Comparable<?>> implements TtlCacheServiceV2<K>, Closeable {

        private static final Logger log = LoggerFactory.getLogger(SimpleTtlCacheServiceV2.class);
        /**
         * Holds every live entry, plus entries whose lifetime has passed but whose timer task has
         * not yet removed them.
         */
        private final Map<K, Entry<K>> repo = new ConcurrentHashMap<>();
        /**
         * Maps each predicate to a listener called when a key it accepts expires; subscribing
         * again with an equal predicate replaces the earlier listener.
         */
        private final Map<Predicate<K>, TtlListener<K>> ttlCallBackMap = new ConcurrentHashMap<>();
        private final KeyLockLock keyLockLock = new KeyLockLock();
        private final TimingWheel timingWheel;
        /**
         * Expiry work runs on this pool rather than on the wheel's own thread, and the key lock is
         * taken there.
         */
        private final ExecutorService breakDeadLock; // TODO: Not good

        private SimpleTtlCacheServiceV2() {
            this(1000);
        }

        private SimpleTtlCacheServiceV2(int timeoutMs) {
            this(timeoutMs, 1);
        }

        private SimpleTtlCacheServiceV2(int timeoutMs, int threadCount) {
            // With AbortPolicy, a task offered after shutdown throws RejectedExecutionException,
            // which TTLEntry catches and logs.
            this.breakDeadLock = Util.defaultExecutorService("ttl-" + Util.uniqueFirstPart(), threadCount, threadCount, Integer.MAX_VALUE, new ThreadPoolExecutor.AbortPolicy());
            // timeoutMs is raised to at least 100 before reaching the wheel, so a value of 50 is
            // passed as 100.
            this.timingWheel = new TimingWheel(this.toString(), 1, 20, Math.max(timeoutMs, 100), null, null);
        }

        /**
         * Delegates to shutdown and rethrows any checked failure as a runtime exception.
         */
        @Override
        public void close() {
            try {
                shutdown();
            } catch (Exception e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        @Data
        private static class Entry<K extends Comparable<?>> {

            private K key;
            private Object value;
            private long startMilli;
            /**
             * This is a lifetime in milliseconds measured from startMilli, not an absolute time.
             */
            private long expiredMilli;
            /**
             * Counts replacements and leases of one key; a timer task acts only if this still
             * equals the value it was scheduled with. Volatile because the expiry pool reads it
             * without the lock.
             */
            private volatile long expiredVcc;
        }

        /**
         * <p>把entry包装为过期事件,并放入时间轮中,给定过期时间
         */
        private <V> V getAndCreateEntry0(K key, V object, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            // A zero or negative time yields 0 here, which selects the no-expiry path below.
            long expired = time > 0 ? timeUnit.toMillis(time) : 0;
            Entry<K> entry = new Entry<>();
            entry.key = key;
            entry.value = object;
            entry.startMilli = System.currentTimeMillis();
            // A non-positive time means the entry never expires. Long.MAX_VALUE ms is used as the
            // lifetime so the age check in get always passes, and no timer task is scheduled.
            entry.expiredMilli = expired > 0 ? expired : Long.MAX_VALUE;
            // Returns the previous entry, whose counter the new entry continues so that tasks
            // scheduled for the old one stop matching.
            Entry<K> old = repo.put(key, entry);
            if (old != null) {
                entry.expiredVcc = old.expiredVcc + 1;
            }
            if (expired > 0) {
                // The trigger time is absolute: startMilli 1000 with expiredMilli 500 fires at
                // 1500. expiredVcc goes on from the entry this one replaces, and the task keeps
                // that value to compare against later.
                TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.expiredVcc);
                this.timingWheel.delay(ttlEntry);
            }
            // Returns the replaced value even if that entry's lifetime had already passed.
            return old == null ? null : (V) old.value;
        }

        /**
         * 直接返回对象值,而不需要每次生成对象
         */
        @Override
        public <V> V get(K key) {
            Entry<K> entry = repo.get(key);
            if (entry != null) {
                long now = System.currentTimeMillis();
                // The check is strict: with startMilli 1000 and expiredMilli 500, a read at 1500
                // still returns the value, and a read at 1501 returns null. The entry stays in
                // repo until its timer task removes it.
                if (now - entry.startMilli > entry.expiredMilli) {
                    return null;
                }
                return (V) entry.getValue();
            }
            return null;
        }

        /**
         * Same age rule as get, but tells a stored null apart from a missing or lapsed key.
         */
        @Override
        public <V> GetResult<V> checkExistsAndGet(K key) {
            Entry<K> entry = repo.get(key);
            if (entry != null) {
                long now = System.currentTimeMillis();
                if (now - entry.startMilli > entry.expiredMilli) {
                    return new GetResultImpl<>(false, null);
                }
                return new GetResultImpl<>(true, (V) entry.getValue());
            }
            return new GetResultImpl<>(false, null);
        }

        @Override
        public <V> V remove(K key) {
            // An unlocked lookup lets a missing key return without taking the lock; the scheduled
            // timer task is left in place and later finds no matching entry.
            Entry<K> entry = repo.get(key);
            if (entry == null) {
                return null;
            }
            try {
                try (KeyLock lock = keyLockLock.lock(entry.getKey())) {
                    // Removed again under the lock, since another thread may have removed it after
                    // the unlocked lookup.
                    entry = repo.remove(key);
                    if (entry == null) {
                        return null;
                    }
                    return (V) entry.getValue();
                }
            } catch (IOException e) {
                // Closing the KeyLock can throw IOException, which is rethrown as DBOpeException.
                throw DBOpeException.from(e);
            }
        }

        @Override
        public <V> GetResult<V> checkExistsAndRemove(K key) {
            Entry<K> entry = repo.get(key);
            if (entry == null) {
                return new GetResultImpl<>(false, null);
            }
            try {
                try (KeyLock lock = keyLockLock.lock(entry.getKey())) {
                    entry = repo.remove(key);
                    if (entry != null) {
                        return new GetResultImpl<>(true, (V) entry.getValue());
                    }
                    return new GetResultImpl<>(false, null);
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Checks presence only, not age, so an entry past its lifetime that is not yet removed
         * still counts.
         */
        @Override
        public boolean contains(K key) {
            return this.repo.containsKey(key);
        }

        @Override
        public boolean isEmpty() {
            // Like size, this counts entries that are past their lifetime but not yet removed.
            return this.repo.isEmpty();
        }

        @Override
        public <V> V putIfAbsentAndGet(K key, Supplier<V> func) {
            // A time of -1 stores the value with no expiry.
            return putIfAbsentAndGet(key, func, -1L, TimeUnit.SECONDS);
        }

        @Override
        public <V> V putIfAbsentAndGet(K key, Supplier<V> func, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            // A stored null counts as absent, so func runs again on the next call for that key.
            V v = get(key);
            if (v != null) {
                return v;
            }
            try {
                try (KeyLock lock = keyLockLock.lock(key)) {
                    // Checked again under the lock so that two callers racing past the first check
                    // run func only once.
                    v = get(key);
                    if (v != null) {
                        return v;
                    }
                    // func runs while the key lock is held, so other writers to this key wait for
                    // it.
                    V object = func.get();
                    getAndCreateEntry0(key, object, time, timeUnit);
                    return object;
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Applies func to the current value (null if none) and restarts the lifetime from now,
         * returning the new value.
         */
        @Override
        public <V> V leaseAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            try {
                try (KeyLock lock = keyLockLock.lock(key)) {
                    Entry<K> entry = repo.get(key);
                    if (entry == null) {
                        V applied = func.apply(null);
                        // 首次创建一个新的,那就不支持重续了
                        getAndCreateEntry0(key, applied, time, timeUnit);
                        return applied;
                    }
                    entry.setValue(func.apply((V) entry.getValue()));
                    entry.setStartMilli(System.currentTimeMillis());
                    // The new lifetime counts from now, replacing the old one entirely: leasing 5
                    // s at time 10000 gives a deadline of 15000.
                    entry.setExpiredMilli(timeUnit.toMillis(time));
                    // Raising the counter makes every task already scheduled for this entry a
                    // no-op when it fires.
                    ++entry.expiredVcc;
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.expiredVcc);
                    this.timingWheel.delay(ttlEntry);
                    return (V) entry.getValue();
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Same as leaseAndGet, but returns the value before func was applied, or null when the key
         * was absent.
         */
        @Override
        public <V> V getAndLease(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            try {
                try (KeyLock lock = keyLockLock.lock(key)) {
                    Entry<K> entry = repo.get(key);
                    if (entry == null) {
                        V applied = func.apply(null);
                        // 首次创建一个新的,那就不支持重续了
                        getAndCreateEntry0(key, applied, time, timeUnit);
                        return null;
                    }
                    V oldValue = (V) entry.getValue();
                    entry.setValue(func.apply(oldValue));
                    entry.setStartMilli(System.currentTimeMillis());
                    entry.setExpiredMilli(timeUnit.toMillis(time));
                    ++entry.expiredVcc;
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.expiredVcc);
                    this.timingWheel.delay(ttlEntry);
                    return oldValue;
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public <V> PutResult<V> putAndGet(K key, Function<V, V> func) {
            return putAndGet(key, func, -1L, TimeUnit.SECONDS);
        }

        /**
         * Applies func under the key lock; time and timeUnit are used only when the key is absent
         * and a new entry is created.
         */
        @Override
        public <V> PutResult<V> putAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            try {
                try (KeyLock lock = keyLockLock.lock(key)) {
                    Entry<K> entry = repo.get(key);
                    if (entry == null) {
                        V applied = func.apply(null);
                        // 首次创建一个新的,那就不支持重续了
                        getAndCreateEntry0(key, applied, time, timeUnit);
                        return new PutResultImpl<>(false, true, null, applied);
                    }
                    // An existing entry keeps its start time, lifetime and scheduled task; only
                    // the value changes.
                    V old = (V) entry.getValue();
                    V applied = func.apply((V) entry.getValue());
                    entry.setValue(applied);
                    return new PutResultImpl<>(true, false, old, applied);
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Returns this instance so that several subscriptions can be chained.
         */
        @Override
        public SimpleTtlCacheServiceV2<K> subscribeTtl(Predicate<K> predicate, TtlListener<K> ttlListener) {
            this.ttlCallBackMap.put(predicate, ttlListener);
            return this;
        }

        /**
         * Stops the timing wheel and then the expiry pool, logging each failure so that one does
         * not stop the other, and finally drops all entries. Subscribed listeners stay registered.
         */
        @Override
        public void shutdown() {
            try {
                this.timingWheel.shutdown();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (this.breakDeadLock != null) {
                    this.breakDeadLock.shutdown();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            this.repo.clear();
        }

        @Override
        public int size() {
            return this.repo.size();
        }

        /**
         * Scheduled tasks are not cancelled; when they fire, they find no entry and do nothing.
         */
        @Override
        public void clear() {
            this.repo.clear();
        }

        /**
         * Passes stored values regardless of age, including those past their lifetime.
         */
        @Override
        public void forEach(BiConsumer<K, Object> action) {
            repo.forEach((key, entry) -> action.accept(key, entry.getValue()));
        }

        /**
         * Timer task for one scheduled expiry of a key, carrying the counter and deadline that the
         * entry must still hold for the removal to happen.
         */
        private class TTLEntry implements DelayTask {

            private final K key;
            private final long triggerTime;
            private final long vcc;

            public TTLEntry(K key, long triggerTime, long vcc) {
                this.key = key;
                this.triggerTime = triggerTime;
                this.vcc = vcc;
            }

            @Override
            public long triggerTimeMs() {
                return triggerTime;
            }

            /**
             * 一样的Key,多次删除
             */
            @Override
            public K taskId() {
                return key;
            }

            @Override
            public Runnable task() {
                // Runs on the wheel's thread and only queues the removal on breakDeadLock, so the
                // key lock is never taken on the wheel's thread.
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            breakDeadLock.execute(Util.catchRunnable(() -> {
                                boolean removedFlag = false;
                                Entry<K> entry = repo.get(key);
                                // An unlocked pre-check that skips the lock for tasks already made
                                // stale by a lease or a replacement.
                                if (entry != null && entry.expiredVcc == vcc) {
                                    // 每次重置vcc都是不同的
                                    try (KeyLock lock = keyLockLock.lock(entry.getKey())) {
                                        entry = repo.get(key);
                                        // Checked again under the key lock because a lease may
                                        // have bumped expiredVcc, or a remove may have dropped the
                                        // entry, between the unlocked check and taking the lock.
                                        // The deadline must match too: an entry created after a
                                        // remove starts again at vcc 0, like the removed one.
                                        if (entry != null && entry.expiredVcc == vcc && entry.startMilli + entry.expiredMilli == triggerTime) {
                                            repo.remove(key);
                                            removedFlag = true;
                                        }
                                    } catch (Exception e) {
                                        throw Util.convert2RuntimeException(e);
                                    }
                                }
                                // Listeners run after the key lock is released, using the entry
                                // that was just removed.
                                if (removedFlag) {
                                    if (!ttlCallBackMap.isEmpty()) {
                                        // Each matching listener is called in turn, and a failure
                                        // is logged without stopping the rest.
                                        for (Map.Entry<Predicate<K>, TtlListener<K>> ttlCallBackEntry : ttlCallBackMap.entrySet()) {
                                            Predicate<K> predicate = ttlCallBackEntry.getKey();
                                            try {
                                                if (predicate.test(entry.key)) {
                                                    ttlCallBackEntry.getValue().onTtl(entry.key, entry.value, entry.startMilli, entry.expiredMilli);
                                                }
                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                        }
                                    }
                                }
                            }));
                        } catch (RejectedExecutionException e) {
                            // Reached when the pool rejects the work, for example after shutdown;
                            // the entry is then left in repo.
                            log.warn("ttl reject task id: " + TTLEntry.this.taskId() +
                                    ", trigger time: " + Util.formatTime(Util.dateTime(TTLEntry.this.triggerTime)) + ", vcc: " + TTLEntry.this.vcc + "");
                        }
                    }
                };
            }
        }
    }

    /**
     * String-keyed variant used for the shared instance, with four expiry threads and the 1000 ms
     * value for its timing wheel.
     */
    class StringTtlCacheServiceV2 extends SimpleTtlCacheServiceV2<String> {

        private static final StringTtlCacheServiceV2 GLOBAL_IMPL = new StringTtlCacheServiceV2();

        private StringTtlCacheServiceV2() {
            super(1000, 4);
        }
    }

    interface TtlListener<K extends Comparable<?>> {
        /**
         * Receives the removed entry's key, value, start time and lifetime in milliseconds.
         */
        void onTtl(K key, Object value, long startMilli, long expiredMilli);
    }
}
