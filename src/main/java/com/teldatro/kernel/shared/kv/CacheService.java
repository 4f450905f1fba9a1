/*
 * Defines a key-value cache contract and a map-backed implementation whose entries can expire.
 * Values sit in a concurrent map as Entry records that hold a start time, a lifetime and a version
 * counter named vcc. Writers take a per-key lock, set these fields and, when expiry is on, hand a
 * TTLEntry to a timing wheel. A firing TTLEntry removes its entry only if vcc and deadline are
 * unchanged, then runs the registered removal callbacks. get takes no lock and hides entries past
 * their lifetime itself, so an entry can be logically gone before its timer removes it.
 */
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.CachedExecutors;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.ServiceProvider;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.KeyLockLock;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-value cache contract with Comparable keys. Only the two expire overloads, get, remove and
 * contains must be implemented; the rest are defaults.
 */
@Deprecated
public interface CacheService<K extends Comparable, V> {
    /**
     * In MapCacheService this stores the value with a lifetime of time in timeUnit and returns the
     * value it replaced, or null.
     */
    @Deprecated
    V expire(K key, V object, long time, TimeUnit timeUnit);

    /**
     * MapCacheService passes Integer.MAX_VALUE seconds here, a value for which it schedules no
     * timer.
     */
    V expire(K key, V object);

    /**
     * Same as expire(key, object) with the replaced value dropped.
     */
    default void set(K key, V object) {
        expire(key, object);
    }

    V get(K key);

    V remove(K key);

    boolean contains(K key);

    /**
     * This and every default below throw UnsupportedOperationException; MapCacheService overrides
     * each one.
     */
    default Object backend() {
        throw new UnsupportedOperationException();
    }

    default Collection<K> keys() {
        throw new UnsupportedOperationException();
    }

    default Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    default V seek() {
        throw new UnsupportedOperationException();
    }

    default void forEach(BiConsumer<? super K, ? super V> action) {
        throw new UnsupportedOperationException();
    }

    default boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    default boolean expire(K key, long time, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }

    default boolean atomicUpdate(K key, Function<V, V> func) {
        throw new UnsupportedOperationException();
    }

    default boolean atomicUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }


    default V updateAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }

    /**
     * updateExpiredTime decides whether an existing entry also takes the new lifetime; in
     * MapCacheService a missing entry is always created with it.
     */
    default V updateAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit, boolean updateExpiredTime) {
        throw new UnsupportedOperationException();
    }

    default V updateAndGet(K key, Function<V, V> func) {
        throw new UnsupportedOperationException();
    }

    default V getAndUpdate(K key, Function<V, V> func) {
        throw new UnsupportedOperationException();
    }

    default V getAndUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }


    default V getAndUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit, boolean updateExpiredTime) {
        throw new UnsupportedOperationException();
    }


    default V putIfAbsentAndGet(K key, Supplier<V> func, long time, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }


    /**
     * leaseAndGet returns the value after func and getAndLease the value before it; in
     * MapCacheService both restart the lease from the current time.
     */
    default V leaseAndGet(K key, long time, TimeUnit timeUnit, Function<V, V> func) {
        throw new UnsupportedOperationException();
    }

    default V getAndLease(K key, long time, TimeUnit timeUnit, Function<V, V> func) {
        throw new UnsupportedOperationException();
    }

    default void shutdown() throws Exception {
        throw new UnsupportedOperationException();
    }

    default int size() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each call builds a separate MapCacheService with expiry on and its own timing wheel.
     */
    static <K extends Comparable, V> CacheService<K, V> map() {
        return new MapCacheService<>(true);
    }

    @Deprecated
    static CacheService<String, Object> staticMap() {
        // One shared instance per class loader; it alone receives the service-loaded removal
        // callbacks and the logging callback.
        return MapCacheService.staticCacheRef;
    }

    @Deprecated
    static CacheService<String, Object> staticCache() {
        // Shared SimpleCacheService whose only removal callback is the adapter built with a null
        // TTLCallBack, which does nothing.
        return SimpleCacheService.staticCacheRef;
    }

    /**
     * MapCacheService that reports expiries through the narrower TTLCallBack instead of
     * RemovedCallBack.
     */
    @Deprecated
    class SimpleCacheService<K extends Comparable<?>, V>
            extends MapCacheService<K, V> {

        public SimpleCacheService(boolean expired) {
            this(expired, null);
        }

        public SimpleCacheService(boolean expired, TTLCallBack<K, V> ttlCallBack) {
            this(expired, 1000, ttlCallBack);
        }

        public SimpleCacheService(boolean expired, int timeoutMs, TTLCallBack<K, V> ttlCallBack) {
            // The adapter is registered even when ttlCallBack is null; it then returns at once on
            // each expiry.
            super(expired, (entry, startTime, scanTime, expiredTime) -> {
                if (ttlCallBack == null) {
                    return;
                }
                // Passes the entry's own start and lifetime rather than the lambda's arguments, so
                // expiredTime is a duration in ms, e.g. 5000 for a 5-second lease.
                ttlCallBack.call((K) entry.key, (V) entry.value, entry.startMilli, entry.expiredMilli);
            }, timeoutMs);
        }

        private static final SimpleCacheService<String, Object> staticCacheRef = new SimpleCacheService<>(true);

    }

    /**
     * Cache backed by a ConcurrentHashMap of Entry records, with per-key locking for writes and a
     * timing wheel that removes entries whose lease ran out.
     */
    @Deprecated
    class MapCacheService<K extends Comparable, V>
            implements CacheService<K, V>, Closeable {
        private static final Logger log = LoggerFactory.getLogger(MapCacheService.class);
        private static final CachedExecutors DEFAULT = CachedExecutors.impl("map-cache");
        /**
         * The only store, so contains, keys, values, size and forEach also see entries whose
         * lifetime has passed but whose timer has not yet run.
         */
        private final Map<K, Entry<K, V>> repo = new ConcurrentHashMap<>();
        /**
         * Set once by the constructor; when false no wheel is built and no timer is scheduled, so
         * entries stay until removed while get still hides lapsed ones.
         */
        private final boolean expired;
        /**
         * Read by every firing timer while constructors and the static block add to it; a
         * copy-on-write list lets both happen without a lock.
         */
        private final List<RemovedCallBack> removedCallBackList = new CopyOnWriteArrayList<>();
        private static final RemovedCallBack LOGGER_CALL_BACK = (object, startTime, now, expiredTime) -> {
            log.info(object.getKey() + " removed,expired time: " + object.getExpiredMilli());
        };
        /**
         * Must stay below DEFAULT and LOGGER_CALL_BACK: static fields initialise in textual order,
         * and this constructor reads DEFAULT, which would still be null if declared later.
         */
        private static final MapCacheService<String, Object> staticCacheRef = new MapCacheService<>(true);
        /**
         * Serialises writers of one key and the timer's removal check; plain reads of repo take no
         * lock.
         */
        private final KeyLockLock keyLockLock = new KeyLockLock();
        /**
         * Null when expiry is off.
         */
        private TimingWheel timingWheel;

        static {
            // Each RemovedCallBackProvider found on the class path adds one callback, in the order
            // the loader yields them.
            ServiceLoader<RemovedCallBackProvider> serviceLoader = ServiceLoader.load(RemovedCallBackProvider.class);
            for (RemovedCallBackProvider removedCallBackProvider : serviceLoader) {
                RemovedCallBack removedCallBack = removedCallBackProvider.get();
                staticCacheRef.removedCallBackList.add(removedCallBack);
            }
            // Added after the loaded callbacks, so the log line comes last when an entry of the
            // shared instance expires.
            staticCacheRef.removedCallBackList.add(LOGGER_CALL_BACK);
        }

        public MapCacheService() {
            this(false);
        }

        public MapCacheService(boolean expired) {
            // DEFAULT is a CachedExecutors, so overload resolution picks the deprecated
            // CachedExecutors constructor, and the wheel runs on DEFAULT.executorService().
            this(expired, DEFAULT);
        }

        public MapCacheService(boolean expired, RemovedCallBack removedCallBack) {
            // Also resolves to the CachedExecutors overload, as in the constructor above.
            this(expired, DEFAULT, removedCallBack);
        }

        public MapCacheService(boolean expired, ExecutorService executorService) {
            this(expired, executorService, null);
        }

        public MapCacheService(boolean expired, ExecutorService executorService, RemovedCallBack removedCallBack) {
            this(expired, executorService, removedCallBack, 1000);
        }

        public MapCacheService(boolean expired, ExecutorService executorService, RemovedCallBack removedCallBack, int timeoutMs) {
            this.expired = expired;
            // A callback passed with expired false is dropped, since without a wheel nothing would
            // call it.
            if (this.expired) {
                if (removedCallBack != null) {
                    removedCallBackList.add(removedCallBack);
                }
                // A timeoutMs below 100 is raised to 100, e.g. 50 becomes 100 while 1000 stays
                // 1000.
                timingWheel = new TimingWheel(toString(), 1, 20, Math.max(timeoutMs, 100), executorService);
            }
        }

        protected MapCacheService(boolean expired, RemovedCallBack removedCallBack, int timeoutMs) {
            this.expired = expired;
            if (this.expired) {
                if (removedCallBack != null) {
                    removedCallBackList.add(removedCallBack);
                }
                // SimpleCacheService uses this path. Expiry tasks run on the executor, as with the
                // public constructors, so none waits for a key lock on the wheel's own thread.
                timingWheel = new TimingWheel(toString(), 1, 20, Math.max(timeoutMs, 100), DEFAULT.executorService(), null);
            }
        }

        @Deprecated
        public MapCacheService(boolean expired, CachedExecutors cachedExecutors) {
            this(expired, cachedExecutors, null);
        }

        @Deprecated
        public MapCacheService(boolean expired, CachedExecutors cachedExecutors, RemovedCallBack removedCallBack) {
            this(expired, cachedExecutors, removedCallBack, 1000);
        }

        /**
         * Same setup as the ExecutorService constructors, with the executor taken from the
         * CachedExecutors.
         */
        @Deprecated
        public MapCacheService(boolean expired, CachedExecutors cachedExecutors, RemovedCallBack removedCallBack, int timeoutMs) {
            this.expired = expired;
            if (this.expired) {
                if (removedCallBack != null) {
                    removedCallBackList.add(removedCallBack);
                }
                timingWheel = new TimingWheel(toString(), 1, 20, Math.max(timeoutMs, 100), cachedExecutors.executorService());
            }
        }

        /**
         * Any exception from shutdown is passed to Util.convert2RuntimeException and the result
         * thrown.
         */
        @Override
        public void close() throws IOException {
            try {
                shutdown();
            } catch (Exception e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        @Deprecated
        public interface RemovedCallBack<K extends Comparable, V> {
            void call(Entry<K, V> entry, long startTime, long now, long expiredTime);
        }

        @Deprecated
        @Data
        public static class Entry<K extends Comparable, V> {
            private K key;
            private V value;
            /**
             * Wall-clock ms at which the current lease began.
             */
            private long startMilli;
            /**
             * A lifetime in ms, not a point in time: the deadline is startMilli + expiredMilli,
             * e.g. 10,000 + 5,000 = 15,000.
             */
            private long expiredMilli;
            private final AtomicLong ver = new AtomicLong(0);
            /**
             * Version of the expiry settings, incremented only under the key lock on each lease or
             * lifetime change; volatile so the timer's unlocked first read sees recent writes.
             */
            private volatile long vcc;
        }

        @Override
        @Deprecated
        public V expire(K key, V object, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                return getAndCreateEntry0(key, object, time, timeUnit);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Each caller holds the key lock. Always builds a new Entry instead of editing the old
         * one, and returns the old value, or null if there was none.
         */
        private V getAndCreateEntry0(K key, V object, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            // toMillis saturates rather than overflowing, so Long.MAX_VALUE seconds gives
            // Long.MAX_VALUE ms.
            long expiredMilli = timeUnit.toMillis(time);
            Entry<K, V> entry = new Entry<>();
            entry.key = key;
            entry.value = object;
            entry.startMilli = System.currentTimeMillis();
            entry.expiredMilli = expiredMilli;
            Entry<K, V> old = repo.put(key, entry);
            if (old != null) {
                entry.vcc = old.vcc + 1;
            }
            // Integer.MAX_VALUE and Long.MAX_VALUE mean no timer, whatever the unit.
            if (this.expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                // The timer carries the entry's current vcc. Any later lease or expiry change
                // increments vcc, so this timer then finds a mismatch and leaves the entry in
                // place. A fresh Entry goes on from the vcc of the entry it replaces, so the timers
                // of that entry leave it in place too.
                TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                timingWheel.delay(ttlEntry);
            }
            // A replaced entry's removal callbacks are not run.
            return old == null ? null : old.value;
        }

        @Override
        public V expire(K key, V object) {
            // Integer.MAX_VALUE seconds is about 2.1e12 ms, roughly 68 years, so get keeps
            // returning the value and no timer is set.
            return expire(key, object, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        @Override
        public V get(K key) {
            Entry<K, V> entry = repo.get(key);
            if (entry != null) {
                long now = System.currentTimeMillis();
                // A lapsed entry is reported absent but left in repo for its timer: start 10,000
                // and lifetime 5,000 read at 15,001 gives 5,001 > 5,000, so null; at exactly
                // 15,000 the value is still returned.
                if (now - entry.startMilli > entry.expiredMilli) {
                    return null;
                }
                return entry.getValue();
            }
            return null;
        }

        @Override
        public V remove(K key) {
            // The unlocked lookup only spares the lock for absent keys; removal happens under the
            // lock and rereads repo, so a concurrent removal yields null here.
            Entry<K, V> entry = repo.get(key);
            if (entry == null) {
                return null;
            }
            // No removal callbacks run here; a queued timer stays queued and removes nothing
            // unless its vcc and deadline match a later entry.
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(entry.getKey())) {
                if ((entry = repo.remove(key)) == null) {
                    return null;
                }
                return entry.getValue();
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public boolean contains(K key) {
            // True for lapsed entries that get would report as absent.
            return repo.containsKey(key);
        }

        @Override
        public Collection<K> keys() {
            // A read-only live view: keys added or removed later show through it.
            return Collections.unmodifiableCollection(repo.keySet());
        }

        @Override
        public Collection<V> values() {
            // Unlike keys, a snapshot list taken at call time.
            return Collections.unmodifiableCollection(repo.values().stream().map(entry -> entry.getValue()).collect(Collectors.toList()));
        }

        @Override
        public V seek() {
            // Throws NoSuchElementException on an empty cache; otherwise returns whichever entry
            // the map's iterator yields first.
            return repo.entrySet().iterator().next().getValue().getValue();
        }

        @Override
        public void forEach(BiConsumer<? super K, ? super V> action) {
            // Iteration is weakly consistent and includes lapsed entries.
            repo.forEach((key, entry) -> {
                action.accept(key, entry.getValue());
            });
        }

        @Override
        public boolean isEmpty() {
            return repo.isEmpty();
        }

        @Override
        public boolean expire(K key, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            Entry<K, V> entry = repo.get(key);
            if (entry == null) {
                return false;
            }
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(entry.getKey())) {
                // Reread under the lock, since the entry may have been removed or replaced after
                // the unlocked lookup.
                entry = repo.get(key);
                if (entry == null) {
                    return false;
                }
                long expiredTime = timeUnit.toMillis(time);
                // The new lifetime counts from now, e.g. 30 s set at 20,000 ms gives a deadline of
                // 50,000.
                entry.setStartMilli(System.currentTimeMillis());
                entry.setExpiredMilli(expiredTime);
                // Bumping vcc makes every earlier timer for this entry do nothing.
                entry.vcc++;
                if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                    timingWheel.delay(ttlEntry);
                }
                // The same object is already in repo, so this put stores it again.
                repo.put(key, entry);
                return true;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public V updateAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            return updateAndGet(key, func, time, timeUnit, false);
        }

        @Override
        public V updateAndGet(K key, Function<V, V> func, long time, TimeUnit timeUnit, boolean updateExpiredTime) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                V applied;
                if (entry == null) {
                    // For a missing key func gets null, and its result is stored even if null.
                    applied = func.apply(null);
                    getAndCreateEntry0(key, applied, time, timeUnit);
                } else {
                    applied = func.apply(entry.getValue());
                    entry.setValue(applied);
                    if (updateExpiredTime) {
                        // startMilli is kept, so the lifetime counts from the lease start: a lease
                        // begun at 10,000 and given 5 s here ends at 15,000, even if this runs at
                        // 14,000.
                        entry.setExpiredMilli(timeUnit.toMillis(time));
                        entry.vcc++;
                        if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                            TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                            timingWheel.delay(ttlEntry);
                        }
                    }
                }
                return applied;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public V updateAndGet(K key, Function<V, V> func) {
            return updateAndGet(key, func, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        @Override
        public V getAndUpdate(K key, Function<V, V> func) {
            return getAndUpdate(key, func, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        @Override
        public V getAndUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            return getAndUpdate(key, func, time, timeUnit, false);
        }

        @Override
        public V getAndUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit, boolean updateExpiredTime) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                if (entry == null) {
                    V applied = func.apply(null);
                    getAndCreateEntry0(key, applied, time, timeUnit);
                    // Returns null for a missing key even though func's result was just stored.
                    return null;
                }
                V old = entry.getValue();
                V applied = func.apply(entry.getValue());
                entry.setValue(applied);
                if (updateExpiredTime) {
                    entry.setExpiredMilli(timeUnit.toMillis(time));
                    entry.vcc++;
                    if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                        TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                        timingWheel.delay(ttlEntry);
                    }
                }
                return old;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public V putIfAbsentAndGet(K key, Supplier<V> func, long time, TimeUnit timeUnit) {
            // get treats lapsed entries and stored nulls as absent, so either is replaced by a
            // fresh value from func.
            Objects.requireNonNull(key);
            V v = get(key);
            if (v != null) {
                return v;
            }
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                // Checked again under the lock because another caller may have stored a value
                // after the first get.
                if ((v = get(key)) != null) {
                    return v;
                }
                // The supplier runs under the key lock, so concurrent callers for one key wait
                // rather than each computing a value.
                V object = func.get();
                getAndCreateEntry0(key, object, time, timeUnit);
                return object;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public boolean atomicUpdate(K key, Function<V, V> func) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                if (entry == null) {
                    return false;
                }
                V applied = func.apply(entry.getValue());
                entry.setValue(applied);
                return true;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public boolean atomicUpdate(K key, Function<V, V> func, long time, TimeUnit timeUnit) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                if (entry == null) {
                    return false;
                }
                V applied = func.apply(entry.getValue());
                entry.setValue(applied);
                entry.expiredMilli = timeUnit.toMillis(time);
                entry.vcc++;
                if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                    timingWheel.delay(ttlEntry);
                }
                return true;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public V leaseAndGet(K key, long time, TimeUnit timeUnit, Function<V, V> func) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                if (entry == null) {
                    V applied = func.apply(null);
                    getAndCreateEntry0(key, applied, time, timeUnit);
                    return applied;
                }
                entry.setValue(func.apply(entry.getValue()));
                entry.setStartMilli(System.currentTimeMillis());
                entry.setExpiredMilli(timeUnit.toMillis(time));
                entry.vcc++;
                if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                    timingWheel.delay(ttlEntry);
                }
                return entry.getValue();
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public V getAndLease(K key, long time, TimeUnit timeUnit, Function<V, V> func) {
            Objects.requireNonNull(key);
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                Entry<K, V> entry = repo.get(key);
                if (entry == null) {
                    V applied = func.apply(null);
                    getAndCreateEntry0(key, applied, time, timeUnit);
                    return null;
                }
                V oldValue = entry.getValue();
                entry.setValue(func.apply(oldValue));
                entry.setStartMilli(System.currentTimeMillis());
                entry.setExpiredMilli(timeUnit.toMillis(time));
                entry.vcc++;
                if (expired && time != Integer.MAX_VALUE && time != Long.MAX_VALUE) {
                    TTLEntry ttlEntry = new TTLEntry(key, entry.startMilli + entry.expiredMilli, entry.vcc);
                    timingWheel.delay(ttlEntry);
                }
                return oldValue;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public Object backend() {
            return repo;
        }

        @Override
        public void shutdown() throws Exception {
            try {
                timingWheel.shutdown();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Entries are cleared without running removal callbacks.
            repo.clear();
        }

        @Override
        public int size() {
            return repo.size();
        }

        /**
         * A TTLEntry is one scheduled removal for a key. It removes the entry only if the entry's
         * vcc and deadline still equal the values captured at scheduling time.
         */
        class TTLEntry implements DelayTask {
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

            @Override
            public K taskId() {
                return key;
            }

            @Override
            public Runnable task() {
                // Each call returns a new Runnable that reads repo at run time, not at scheduling
                // time.
                return new Runnable() {

                    @Override
                    public void run() {
                        boolean removedFlag = false;
                        Entry<K, V> entry = repo.get(key);
                        // Checked once without the lock so that stale timers, whose entry was
                        // re-leased or replaced since scheduling, return cheaply. The check is
                        // repeated under the key lock because another thread may bump vcc between
                        // the two reads. There the deadline must match too: an entry created after
                        // a remove starts again at vcc 0, like the one this timer was set for.
                        if (entry != null && entry.vcc == vcc) {
                            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(entry.getKey())) {
                                entry = repo.get(key);
                                if (entry != null && entry.vcc == vcc && entry.startMilli + entry.expiredMilli == triggerTime) {
                                    repo.remove(key);
                                    removedFlag = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Callbacks run after the lock is released, in list order, with the entry
                        // just removed; an exception from one ends the loop for the rest.
                        if (removedFlag) {
                            long now = System.currentTimeMillis();
                            for (RemovedCallBack removedCallBack : removedCallBackList) {
                                removedCallBack.call(entry, entry.startMilli, now, entry.expiredMilli);
                            }
                        }
                    }

                };
            }

        }

        @Deprecated
        public interface RemovedCallBackProvider extends ServiceProvider<RemovedCallBack> {
        }
    }

    @Deprecated
    interface TTLCallBack<K extends Comparable<?>, V> {
        void call(K key, V value, long startTime, long expiredTime);
    }
}
