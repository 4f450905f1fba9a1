/*
 * Keeps an in-memory key-value store that is safe for concurrent use: reads are lock-free, each
 * change runs under a per-key lock, and entries can carry a time-to-live. The static factories
 * give a single-shard store without expiry, a shared global TTL engine, or a named TTL engine that
 * spreads keys over 1024 shards by hash code. Every write builds a fresh entry stamped from a
 * counter shared by all shards and puts it into the shard's ConcurrentHashMap. A write with a TTL
 * also schedules a task on the engine's timing wheel, which hands removal to the engine's
 * executor; the executor deletes the entry only if its expiry stamp is unchanged, then notifies
 * listeners registered through subscribeTtl. Results come back as small records with final fields.
 */
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.KeyLockLock;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;
import com.teldatro.kernel.shared.stream.CoreSubscriber;
import com.teldatro.kernel.shared.stream.Publisher;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.stream.Subscriber;
import com.teldatro.kernel.shared.stream.Subscription;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 一个线程安全的key value 存储引擎，提供很多细力度的原子方法，帮你简化处理并发问题
 */
public interface KVEngine {

    /**
     * Each call returns an independent store that keeps all keys in one shard with no timer.
     */
    static <K extends Comparable<?>> KVEngine.KeyLockFunc<K> temp() {
        return new KVEngine.KeyLockFuncImpl<K>();
    }

    /**
     * Every caller shares one engine, built when MapImpl is initialized, with one TTL thread count
     * per available processor.
     */
    static KVEngine.TtlFunc<String> ttl() {
        return MapImpl.global;
    }

    /**
     * Each call builds a separate engine with its own timing wheel and an executor sized with a
     * thread count of 1; shutdown stops both.
     */
    static KVEngine.TtlFunc<String> newTtl(String name) {
        return new MapImpl<>(name, 1);
    }

    /**
     * The base contract without expiry; in the implementations shown, put and delete work on one
     * key is serialized by a per-key lock, while get and contains read without locking.
     */
    interface KeyLockFunc<K extends Comparable<?>> {

        <V> KVEngine.GetResult<K, V> get(K key);

        boolean contains(K key);

        <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K key, Function<K, V> func);

        <V> KVEngine.PutResult<K, V> putAndGet(K key, Upset<K, V, V> func);

        <V> DeleteResult<K, V> delete(K key);

        int size();

        default boolean isEmpty() {
            return 0 == size();
        }

        void forEach(BiConsumer<K, Object> action);

        /**
         * Adapts a plain value function: it receives the previous value, or null when the key is
         * absent, and only the new value is returned, so the created and updated flags are lost.
         */
        default <V> V putAndGet(K key, Function<V, V> func) {
            return this.putAndGet(key, new Upset<K, V, V>() {
                @Override
                public V apply(GetResult<K, V> getResult) {
                    return func.apply(getResult.value());
                }
            }).value();
        }

        /**
         * Streams stored entries to the subscriber as GetResult records; how many arrive per
         * request and when completion comes depends on the implementation behind it.
         */
        void get(KVEngine.GetSubscriber<K> getSubscriber);
    }

    /**
     * Forwards every call to one shard, so all keys share a single map and one KeyLockLock.
     */
    class KeyLockFuncImpl<K extends Comparable<?>> implements KVEngine.KeyLockFunc<K> {

        /**
         * The null MapImpl is never read: only ShardImpl.ttl and TTLEntry touch it, and the
         * methods this class calls pass the notTtl sentinel, which schedules no timer.
         */
        final ShardImpl<K> shard = new ShardImpl<>(null);

        private KeyLockFuncImpl() {
        }

        @Override
        public <V> GetResult<K, V> get(K key) {
            return shard.get(key);
        }

        @Override
        public boolean contains(K key) {
            return shard.contains(key);
        }

        @Override
        public <V> PutResult<K, V> putIfAbsentAndGet(K key, Function<K, V> func) {
            return shard.putIfAbsentAndGet(key, func);
        }

        @Override
        public <V> PutResult<K, V> putAndGet(K key, Upset<K, V, V> func) {
            return shard.putAndGet(key, func);
        }

        @Override
        public <V> DeleteResult<K, V> delete(K key) {
            return shard.delete(key);
        }

        @Override
        public int size() {
            return shard.size();
        }

        @Override
        public void forEach(BiConsumer<K, Object> action) {
            shard.forEach(action);
        }

        @Override
        public void get(KVEngine.GetSubscriber<K> getSubscriber) {
            shard.get(getSubscriber);
        }


    }


    /**
     * A TTL whose time is zero or negative stores the entry with no expiry in every write method
     * of ShardImpl.
     */
    interface TtlFunc<K extends Comparable<?>> extends KVEngine.KeyLockFunc<K> {
        /**
         * 如果key已经存在，并且还在ttl内，则会得到之前的数据。
         * 如果不存在或已达到ttl则writeNewValue will be invoked，并且在ttl内,
         * 然后返回最新的结果
         */
        <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K key, Function<K, V> writeNewValue, KVEngine.TTL ttl);

        /**
         * The pair is turned into a TTL and later into milliseconds, so (30, SECONDS) gives an
         * expiry of 30000 ms.
         */
        default <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K key, Function<K, V> writeNewValue, long time, TimeUnit unit) {
            return putIfAbsentAndGet(key, writeNewValue, KVEngine.TTL.from(time, unit));
        }

        /**
         * <p>以下putAndGet允许当前安全更新值:</p>
         * <p>如果key不存在，则用updater.apply的结果作为新值，ttl使用传入的</p>
         * <p>如果已经存在，则更新值并沿用原来的ttl</p>
         */
        <V> KVEngine.PutResult<K, V> putAndGet(K key, KVEngine.Upset<K, V, V> updater, KVEngine.TTL ttl);

        default <V> KVEngine.PutResult<K, V> putAndGet(K key, KVEngine.Upset<K, V, V> updater, long time, TimeUnit unit) {
            return putAndGet(key, updater, KVEngine.TTL.from(time, unit));
        }

        /**
         * Like the plain putAndGet adapter, but the TTL takes effect only when the key is created;
         * an existing key keeps its remaining lifetime.
         */
        default <V> V putAndGet(K key, Function<V, V> updater, long time, TimeUnit unit) {
            return this.putAndGet(key, new KVEngine.Upset<K, V, V>() {
                @Override
                public V apply(KVEngine.GetResult<K, V> getResult) {
                    return updater.apply(getResult.value());
                }
            }, time, unit).value();
        }

        /**
         * 不管目前数据多旧，都允许更新ttl时间
         */
        <V> KVEngine.PutResult<K, V> ttlAndGet(K key, KVEngine.Upset<K, V, V> updater, KVEngine.TTL ttl);

        default <V> KVEngine.PutResult<K, V> ttlAndGet(K key, KVEngine.Upset<K, V, V> updater, long time, TimeUnit unit) {
            return ttlAndGet(key, updater, KVEngine.TTL.from(time, unit));
        }

        /**
         * Time and unit come before the function here, unlike the matching putAndGet overload.
         */
        default <V> V ttlAndGet(K key, long time, TimeUnit unit, Function<V, V> updater) {
            return this.ttlAndGet(key, new KVEngine.Upset<K, V, V>() {
                @Override
                public V apply(KVEngine.GetResult<K, V> getResult) {
                    return updater.apply(getResult.value());
                }
            }, time, unit).value();
        }

        /**
         * 不管目前数据多旧，都允许更新ttl时间，
         * 不做任何数据的改变
         */
        <V> KVEngine.GetResult<K, V> ttlAndGet(K key, long time, TimeUnit unit);

        /**
         * Listeners are stored by predicate object, so registering the same predicate again
         * replaces its listener; only MapImpl keeps them, ShardImpl ignores the call.
         */
        KVEngine.TtlFunc<K> subscribeTtl(Predicate<K> keyPredicate, KVEngine.TtlListener<K> listener);

        void shutdown();

    }

    interface TtlListener<K extends Comparable<?>> {

        /**
         * Called on the expiry executor after a timed-out entry was removed; expiredTime receives
         * the entry's start in epoch milliseconds and delayMillis its TTL length, so their sum is
         * when it was due.
         */
        void onTtl(KVEngine.GetResult<K, ?> ttlResult, long expiredTime, long delayMillis);
    }


    interface TTL {

        long time();

        TimeUnit timeUnit();

        static KVEngine.TTL fromMillis(long millis) {
            return from(millis, TimeUnit.MILLISECONDS);
        }

        static KVEngine.TTL fromSecond(long second) {
            return from(second, TimeUnit.SECONDS);
        }

        static KVEngine.TTL fromMinute(long minute) {
            return from(minute, TimeUnit.MINUTES);
        }

        /**
         * Each call makes a new TTLImpl, so even (Long.MAX_VALUE, MILLISECONDS) is not the notTtl
         * sentinel, which the put methods compare by reference.
         */
        static KVEngine.TTL from(long time, TimeUnit timeUnit) {
            return new MapImpl.TTLImpl(time, timeUnit);
        }

    }

    /**
     * Routes each single-key call to the shard chosen from the key's hash; size and forEach walk
     * all shards in index order.
     */
    class MapImpl<K extends Comparable<?>> implements KVEngine.TtlFunc<K> {

        /**
         * Must stay a power of two, because shard selection masks with SHARD_COUNT - 1.
         */
        private static final int SHARD_COUNT = 1024;

        private final ShardImpl<K>[] shards = new ShardImpl[SHARD_COUNT];

        /**
         * Fires TTLEntry tasks at their trigger time; its thread only submits work to
         * breakDeadLock, so it does not wait on any key lock.
         */
        private final TimingWheel timingWheel;
        /**
         * Runs expiry removals and listener calls; with AbortPolicy a rejected task is only
         * logged, and the entry stays in the map although get already reports it absent.
         */
        private final ExecutorService breakDeadLock;


        /**
         * A concurrent map so registrations can happen while expiry tasks iterate it.
         */
        private final Map<Predicate<K>, KVEngine.TtlListener<K>> ttlCallBackMap = new ConcurrentHashMap<>();

        static final MapImpl<String> global = new MapImpl<>();

        private MapImpl() {
            this("ttl-" + Util.uniqueFirstPart(), Runtime.getRuntime().availableProcessors());
        }

        /**
         * All 1024 shards are created up front, each pointing back to this engine for its timer
         * and executor.
         */
        private MapImpl(String name, int ttlThreadCount) {
            // A 1 ms tick, 20 slots per wheel and a 100 ms poll timeout for the wheel thread.
            this.timingWheel = new TimingWheel(name + "-timing", 1, 20, 100);
            this.breakDeadLock = Util.defaultExecutorService(name + "-executor", ttlThreadCount, ttlThreadCount,
                    Integer.MAX_VALUE, new ThreadPoolExecutor.AbortPolicy());
            for (int i = 0; i < SHARD_COUNT; i++) {
                shards[i] = new ShardImpl<>(this);
            }
        }

        /**
         * A null key throws NullPointerException from hashCode here, before the shard's own null
         * check is reached.
         */
        private ShardImpl<K> shard(K k) {
            // Shards are picked by the low 10 bits of hashCode, which works only because SHARD_COUNT
            // is a power of two (1024). For example, hashCode 5000 lands in shard 5000 & 1023 = 904.
            // A negative hashCode still gives an index in 0..1023.
            int i = SHARD_COUNT - 1 & k.hashCode();
            ShardImpl<K> shard = shards[i];
            if (null == shard) {
                synchronized (shards) {
                    shards[i] = new ShardImpl<>(this);
                    return shards[i];
                }
            }
            return shard;
        }

        @Override
        public <V> KVEngine.GetResult<K, V> get(K k) {
            return shard(k).get(k);
        }

        @Override
        public boolean contains(K k) {
            return shard(k).contains(k);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K k, Function<K, V> func) {
            return shard(k).putIfAbsentAndGet(k, func);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putAndGet(K k, KVEngine.Upset<K, V, V> func) {
            return shard(k).putAndGet(k, func);
        }

        @Override
        public <V> DeleteResult<K, V> delete(K k) {
            return shard(k).delete(k);
        }

        /**
         * Adds shard sizes one at a time without locking, so under concurrent writes the total is
         * not a snapshot; it also counts entries whose TTL has passed but that the timer has not
         * yet removed.
         */
        @Override
        public int size() {
            int size = 0;
            for (ShardImpl<K> shard : shards) {
                if (null != shard) {
                    size += shard.size();
                }
            }
            return size;
        }

        @Override
        public void forEach(BiConsumer<K, Object> action) {
            for (ShardImpl<K> shard : shards) {
                if (null != shard) {
                    shard.forEach(action);
                }
            }
        }

        /**
         * A result for a missing or expired key carries a null value and vcc -1.
         */
        static class GetResultImpl<K extends Comparable<?>, V> implements KVEngine.GetResult<K, V> {

            final boolean exists;
            final K key;
            final V value;
            final long vcc;

            GetResultImpl(boolean exists, K key, V value, long vcc) {
                this.exists = exists;
                this.key = key;
                this.value = value;
                this.vcc = vcc;
            }

            @Override
            public boolean exists() {
                return exists;
            }

            @Override
            public K key() {
                return this.key;
            }

            @Override
            public V value() {
                return value;
            }

            @Override
            public long vcc() {
                return vcc;
            }
        }

        /**
         * Walks the shards in index order; items go to the GetSubscriber given to the constructor,
         * while completion goes to the subscriber passed to subscribe.
         */
        class GetPublisher implements Publisher<KVEngine.GetResult<K, ?>> {

            final KVEngine.GetSubscriber<K> getSubscriber;

            public GetPublisher(KVEngine.GetSubscriber<K> getSubscriber) {
                this.getSubscriber = getSubscriber;
            }

            @Override
            public void subscribe(Subscriber<? super KVEngine.GetResult<K, ?>> subscriber) {
                Subscription subscription = new Subscription() {

                    // Volatile so a cancel from another thread is seen inside the request loop.
                    volatile boolean cancelled;
                    // shardIndex is the shard the iteration is at. It keeps going across request
                    // calls, but the iterator restarts from the first entry of that shard on each
                    // request.
                    volatile int shardIndex = 0;

                    // Each loop pass counts toward n, including one that only moves past an
                    // exhausted shard: with shard 0 empty and one entry in shard 1, request(3)
                    // moves on from shard 0, emits that entry, moves on from shard 1, and stops
                    // after emitting one item.
                    @Override
                    public void request(long n) {
                        Iterator<Map.Entry<K, ShardImpl<K>.Entry>> it = null;
                        for (long l = 0L; l < n; l++) {
                            if (cancelled) {
                                return;
                            }
                            if (null == it) {
                                it = shards[shardIndex].repo.entrySet().iterator();
                            }
                            if (it.hasNext()) {
                                Map.Entry<K, ShardImpl<K>.Entry> next = it.next();
                                // Records are built straight from the map, so an entry whose TTL
                                // has passed but is still stored is emitted with exists true.
                                KVEngine.GetResult<K, ?> record = new GetResultImpl<>(true, next.getKey(), next.getValue().value, next.getValue().vcc);
                                getSubscriber.onNext(record);
                                if (cancelled) {
                                    return;
                                }
                            } else {
                                shardIndex++;
                                // Stops once the last shard is exhausted instead of indexing past
                                // the array.
                                if (shardIndex >= shards.length) {
                                    break;
                                }
                                it = null;
                            }
                        }
                        // Completion is signalled at the end of every request that was not
                        // cancelled, including one that stopped because n ran out.
                        if (!cancelled) {
                            subscriber.onComplete();
                        }
                    }

                    @Override
                    public void cancel() {
                        cancelled = true;
                    }
                };
                subscriber.onSubscribe(subscription);
            }
        }

        @Override
        public void get(KVEngine.GetSubscriber<K> getSubscriber) {
            Stream.from(new GetPublisher(getSubscriber)).subscribe(getSubscriber);
        }

        /**
         * Returns this so several registrations can be chained.
         */
        @Override
        public KVEngine.TtlFunc<K> subscribeTtl(Predicate<K> keyPredicate, KVEngine.TtlListener<K> listener) {
            this.ttlCallBackMap.put(keyPredicate, listener);
            return this;
        }

        /**
         * The executor is shut down even if stopping the wheel throws; that first exception is
         * then rethrown unchecked. ExecutorService.shutdown lets already submitted expiry tasks
         * finish.
         */
        @Override
        public void shutdown() {
            Exception exception = null;
            try {
                this.timingWheel.shutdown();
            } catch (Exception e) {
                exception = e;
            }
            this.breakDeadLock.shutdown();
            if (exception != null) {
                throw Util.convert2RuntimeException(exception);
            }
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K key, Function<K, V> writeNewValue, KVEngine.TTL ttl) {
            return shard(key).putIfAbsentAndGet(key, writeNewValue, ttl);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putAndGet(K key, KVEngine.Upset<K, V, V> updater, KVEngine.TTL ttl) {
            return shard(key).putAndGet(key, updater, ttl);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> ttlAndGet(K key, KVEngine.Upset<K, V, V> updater, KVEngine.TTL ttl) {
            return shard(key).ttlAndGet(key, updater, ttl);
        }

        @Override
        public <V> KVEngine.GetResult<K, V> ttlAndGet(K key, long time, TimeUnit unit) {
            return shard(key).ttlAndGet(key, time, unit);
        }


        /**
         * updated is true when an existing key was rewritten, created when a new entry was stored;
         * both are false when putIfAbsentAndGet found a live entry.
         */
        static class PutResultImpl<K extends Comparable<?>, V> implements KVEngine.PutResult<K, V> {

            final boolean updated;
            final boolean created;
            final K key;
            final V preValue;
            final V value;
            final long vcc;

            PutResultImpl(boolean updated, boolean created, K key, V preValue, V value, long vcc) {
                this.updated = updated;
                this.created = created;
                this.key = key;
                this.preValue = preValue;
                this.value = value;
                this.vcc = vcc;
            }


            @Override
            public boolean updated() {
                return this.updated;
            }

            @Override
            public boolean created() {
                return this.created;
            }

            @Override
            public K key() {
                return this.key;
            }

            @Override
            public V preValue() {
                return this.preValue;
            }

            @Override
            public V value() {
                return value;
            }

            @Override
            public long vcc() {
                return vcc;
            }
        }

        static class DeleteResultImpl<K extends Comparable<?>, V> implements KVEngine.DeleteResult<K, V> {

            /**
             * ShardImpl.delete sets deleted to true in every result, even when nothing was
             * removed, so exists is what tells whether a key was there.
             */
            final boolean exists, deleted;
            final K key;
            final V value;
            final long vcc;


            /**
             * The deleted flag comes last in the argument list, after vcc.
             */
            DeleteResultImpl(boolean exists, K key, V value, long vcc, boolean deleted) {
                this.exists = exists;
                this.key = key;
                this.value = value;
                this.vcc = vcc;
                this.deleted = deleted;
            }

            @Override
            public boolean exists() {
                return exists;
            }

            @Override
            public K key() {
                return key;
            }

            @Override
            public V value() {
                return value;
            }

            @Override
            public long vcc() {
                return vcc;
            }

            @Override
            public boolean deleted() {
                return deleted;
            }
        }

        static class TTLImpl implements KVEngine.TTL {

            /**
             * The put methods compare against this instance by reference to mean no expiry; no
             * timer is scheduled for it.
             */
            final static TTLImpl notTtl = new TTLImpl(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            final long time;
            final TimeUnit timeUnit;

            public TTLImpl(long time, TimeUnit timeUnit) {
                this.time = time;
                this.timeUnit = timeUnit;
            }

            @Override
            public TimeUnit timeUnit() {
                return timeUnit;
            }

            @Override
            public long time() {
                return time;
            }
        }

    }

    /**
     * One map and one set of per-key locks; reads go straight to the map, while writes and
     * removals lock the key.
     */
    class ShardImpl<K extends Comparable<?>> implements KVEngine.TtlFunc<K> {

        /**
         * Entries are replaced, not changed in place: each write builds a new Entry before putting
         * it here, so lock-free readers see a fully built entry through the ConcurrentHashMap.
         */
        private final Map<K, ShardImpl<K>.Entry> repo = new ConcurrentHashMap<>();
        private final KeyLockLock keyLockLock = new KeyLockLock();

        /**
         * Static, so vcc values come from one sequence shared by all shards of all engines; two
         * successive writes anywhere get n and n + 1.
         */
        private static final AtomicLong tx = new AtomicLong(0L);
        /**
         * Stamps each scheduled expiry. If a put with a TTL takes stamp 7, its timer task holds 7;
         * putAndGet copies 7 so that task still removes the key, while ttlAndGet assigns 8, so the
         * old task finds a mismatch and does nothing.
         */
        private static final AtomicLong globalExpiredVcc = new AtomicLong(0L);

        /**
         * Null for the store made by temp; used only to schedule expiry and notify listeners.
         */
        final MapImpl<K> mapImpl;

        private ShardImpl(MapImpl<K> mapImpl) {
            this.mapImpl = mapImpl;
        }

        /**
         * expiredMillis 0 means no expiry. With a 2000 ms TTL started at s, a read at s + 1999
         * returns the entry and a read at s + 2000 reports it absent with vcc -1; the entry stays
         * in repo until its timer task removes it.
         */
        @Override
        public <V> KVEngine.GetResult<K, V> get(K k) {
            Objects.requireNonNull(k);
            ShardImpl<K>.Entry entry = repo.get(k);
            if (null != entry) {
                if (entry.expiredMillis > 0L) {
                    long now = System.currentTimeMillis();
                    if ((now - entry.startMillis) < entry.expiredMillis) {
                        return new MapImpl.GetResultImpl<>(true, entry.key, (V) entry.value, entry.vcc);
                    } else {
                        //可以让定时器监听做事， 这里不要做什么事了，
                        return new MapImpl.GetResultImpl<>(false, entry.key, null, -1);
                    }
                } else {
                    return new MapImpl.GetResultImpl<>(true, entry.key, (V) entry.value, entry.vcc);
                }
            }
            return new MapImpl.GetResultImpl<>(false, k, null, -1L);
        }

        @Override
        public boolean contains(K k) {
            // Uses the same lazy expiry check, so an expired entry still in the map counts as
            // absent.
            return get(k).exists();
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K k, Function<K, V> createValFunc) {
            return this.putIfAbsentAndGet(k, createValFunc, MapImpl.TTLImpl.notTtl);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putIfAbsentAndGet(K k, Function<K, V> createValFunc, KVEngine.TTL ttl) {
            Objects.requireNonNull(k);
            // This is a lock-free fast path. A live entry is returned without locking, so
            // createValFunc never runs for a key that is already present.
            ShardImpl<K>.Entry entry = repo.get(k);
            if (null != entry) {
                if (entry.expiredMillis <= 0L ) {
                    return new MapImpl.PutResultImpl<>(false, false, entry.key, (V) entry.value, (V) entry.value, entry.vcc);
                }
                long now = System.currentTimeMillis();
                if ((now - entry.startMillis) < entry.expiredMillis) {
                    return new MapImpl.PutResultImpl<>(false, false, entry.key, (V) entry.value, (V) entry.value, entry.vcc);
                }
            }
            // Re-checks under the lock because another thread may have stored the key after the
            // fast read; without it createValFunc could run twice for one key.
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(k)) {
                entry = repo.get(k);
                if (null != entry) {
                    if (entry.expiredMillis <= 0L) {
                        return new MapImpl.PutResultImpl<>(false, false, entry.key, (V) entry.value, (V) entry.value, entry.vcc);
                    }
                    long now = System.currentTimeMillis();
                    if ((now - entry.startMillis) < entry.expiredMillis) {
                        return new MapImpl.PutResultImpl<>(false, false, entry.key, (V) entry.value, (V) entry.value, entry.vcc);
                    }
                }
                // createValFunc runs while the key lock is held. It must not call back into this
                // engine for the same key.
                V object = createValFunc.apply(k);
                entry = new ShardImpl.Entry();
                entry.key = k;
                entry.value = object;
                // Taken only after createValFunc returns, so an exception from it uses no number
                // and stores nothing.
                entry.vcc = tx.incrementAndGet();
                if (ttl != MapImpl.TTLImpl.notTtl) {
                    long time = ttl.time();
                    // A time of zero or less leaves startMillis and expiredMillis at 0, which get
                    // treats as no expiry.
                    if (time > 0L) {
                        entry.startMillis = System.currentTimeMillis();
                        entry.expiredMillis = ttl.timeUnit().toMillis(time);
                        entry.expiredVcc = globalExpiredVcc.incrementAndGet();
                        // The timer is scheduled while the lock is still held and before the entry
                        // is published to repo.
                        ttl(entry);
                    }
                }
                repo.put(k, entry);
                // For a new key the previous value reported is the new value itself, with created
                // true.
                return new MapImpl.PutResultImpl<>(false, true, entry.key, (V) entry.value, (V) entry.value, entry.vcc);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * The trigger time is start plus TTL length: a start of 1000000 with 2000 ms gives
         * 1002000. Reached only for engines that own a MapImpl.
         */
        private void ttl(ShardImpl<K>.Entry entryImpl) {
            ShardImpl<K>.TTLEntry ttlEntry = new TTLEntry(entryImpl.key, entryImpl.startMillis + entryImpl.expiredMillis, entryImpl.expiredVcc);
            this.mapImpl.timingWheel.delay(ttlEntry);
        }

        @Override
        public <V> KVEngine.PutResult<K, V> putAndGet(K k, Upset<K, V, V> updateValFunc) {
            return this.putAndGet(k, updateValFunc, MapImpl.TTLImpl.notTtl);
        }

        /**
         * The whole read, compute and write runs under the key lock, so concurrent updaters of one
         * key apply one after another; updateValFunc runs inside that lock.
         */
        @Override
        public <V> KVEngine.PutResult<K, V> putAndGet(K k, Upset<K, V, V> updateValFunc, KVEngine.TTL ttl) {
            Objects.requireNonNull(k);
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(k)) {
                ShardImpl<K>.Entry entry = repo.get(k);
                // Expiry is not checked here: an entry still in repo is handed to the updater as
                // existing even if its time has passed.
                MapImpl.GetResultImpl<K, V> preValue = (null == entry) ? new MapImpl.GetResultImpl<>(false, k, null, -1L)
                        : new MapImpl.GetResultImpl<>(true, entry.key, (V) entry.getValue(), entry.vcc);
                if (null == entry) {
                    V object = updateValFunc.apply(preValue);
                    entry = new ShardImpl.Entry();
                    entry.key = k;
                    entry.value = object;
                    entry.vcc = tx.incrementAndGet();
                    if (ttl != MapImpl.TTLImpl.notTtl) {
                        long time = ttl.time();
                        if (time > 0L) {
                            entry.startMillis = System.currentTimeMillis();
                            entry.expiredMillis = ttl.timeUnit().toMillis(time);
                            entry.expiredVcc = globalExpiredVcc.incrementAndGet();
                            ttl(entry);
                        }
                    }
                    repo.put(k, entry);
                    return new MapImpl.PutResultImpl<>(false, true, entry.key, preValue.value, (V) entry.value, entry.vcc);
                }
                V object = updateValFunc.apply(preValue);
                ShardImpl<K>.Entry newEntry = new ShardImpl.Entry();
                newEntry.key = k;
                newEntry.value = object;
                newEntry.vcc = tx.incrementAndGet();
                // Copying start, length and expiry stamp keeps the original deadline and leaves
                // the scheduled TTLEntry matching, so the updated value is removed at that first
                // deadline.
                newEntry.startMillis = entry.startMillis;
                newEntry.expiredMillis = entry.expiredMillis;
                newEntry.expiredVcc = entry.expiredVcc;
                repo.put(k, newEntry);
                // preValue is the value before the update and value the one just stored, with
                // updated true.
                return new MapImpl.PutResultImpl<>(true, false, entry.key, preValue.value, (V) newEntry.value, newEntry.vcc);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public <V> DeleteResult<K, V> delete(K k) {
            Objects.requireNonNull(k);
            // A key absent on the lock-free read returns at once without taking the lock.
            ShardImpl<K>.Entry entry = repo.get(k);
            if (null == entry) {
                return new MapImpl.DeleteResultImpl<>(false, k, null, -1, true);
            }
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(k)) {
                // Removing under the key lock keeps the delete from interleaving with a put on the
                // same key; a concurrent remover leaves this call with a null entry.
                entry = repo.remove(k);
                return (null == entry) ? new MapImpl.DeleteResultImpl<>(false, null, null, -1, true)
                        : new MapImpl.DeleteResultImpl<>(true, entry.key, (V) entry.getValue(), entry.vcc, true);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public int size() {
            return this.repo.size();
        }

        @Override
        public void forEach(BiConsumer<K, Object> action) {
            // Passes raw stored values, including entries whose TTL has passed but that the timer
            // has not yet removed.
            this.repo.forEach((k, entry) -> action.accept(k, entry.value));
        }

        @Override
        public void get(KVEngine.GetSubscriber<K> getSubscriber) {
            this.onGet(getSubscriber);
        }

        void onGet(KVEngine.GetSubscriber<K> getSubscriber) {
            // Maps each map entry to a GetResult with exists true and hands the stream's
            // subscription and items to the caller's subscriber.
            Stream.from(this.repo.entrySet().iterator()).subscribe(new Subscriber<Map.Entry<K, ShardImpl<K>.Entry>>() {
                @Override
                public void onSubscribe(Subscription subscription) {
                    getSubscriber.onSubscribe(subscription);
                }

                @Override
                public void onNext(Map.Entry<K, ShardImpl<K>.Entry> record) {
                    KVEngine.GetResult<K, Object> getResult = new MapImpl.GetResultImpl<>(true, record.getKey(), record.getValue().value, record.getValue().vcc);
                    getSubscriber.onNext(getResult);
                }
            });
        }

        /**
         * Always stores a new entry with a fresh expiry stamp, so the previous timer task no
         * longer matches and does nothing. A TTL with time zero or less stores the entry with no
         * expiry, which drops any earlier deadline.
         */
        @Override
        public <V> KVEngine.PutResult<K, V> ttlAndGet(K k, KVEngine.Upset<K, V, V> updater, KVEngine.TTL ttl) {
            Objects.requireNonNull(k);
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(k)) {
                ShardImpl<K>.Entry entry = repo.get(k);
                MapImpl.GetResultImpl<K, V> preValue = (null == entry) ? new MapImpl.GetResultImpl<>(false, k, null, -1L)
                        : new MapImpl.GetResultImpl<>(true, entry.key, (V) entry.getValue(), entry.vcc);
                V object = updater.apply(preValue);
                entry = new ShardImpl.Entry();
                entry.key = k;
                entry.value = object;
                entry.vcc = tx.incrementAndGet();
                long time = ttl.time();
                if (time > 0) {
                    entry.startMillis = System.currentTimeMillis();
                    entry.expiredMillis = ttl.timeUnit().toMillis(time);
                    entry.expiredVcc = globalExpiredVcc.incrementAndGet();
                    ttl(entry);
                }
                repo.put(k, entry);
                // updated mirrors whether the key existed before and created is its opposite; the
                // key comes from the previous lookup.
                return new MapImpl.PutResultImpl<>(preValue.exists, !preValue.exists, preValue.key, preValue.value, (V) entry.value, entry.vcc);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Renews only the TTL: an absent key is reported absent and nothing is created, otherwise
         * the same value is stored again with a new deadline and a new vcc.
         */
        @Override
        public <V> KVEngine.GetResult<K, V> ttlAndGet(K k, long time, TimeUnit unit) {
            Objects.requireNonNull(k);
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(k)) {
                ShardImpl<K>.Entry entry = repo.get(k);
                MapImpl.GetResultImpl<K, V> getResult = (null == entry) ? new MapImpl.GetResultImpl<>(false, k, null, -1L)
                        : new MapImpl.GetResultImpl<>(true, entry.key, (V) entry.getValue(), entry.vcc);
                if (!getResult.exists()) {
                    return getResult;
                }
                // GetResult::value hands back the current value unchanged; this nested call locks
                // the same key again while this method still holds it.
                KVEngine.PutResult<K, V> putResult = this.ttlAndGet(k, GetResult::value, time, unit);
                return new MapImpl.GetResultImpl<>(true, k, putResult.value(), putResult.vcc());
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public KVEngine.TtlFunc<K> subscribeTtl(Predicate<K> keyPredicate, KVEngine.TtlListener<K> listener) {
            // Shards keep no listeners, so the registration is dropped.
            return this;
        }

        @Override
        public void shutdown() {

        }

        /**
         * Lombok generates accessors, equals, hashCode and toString over all fields; only vcc and
         * expiredVcc are volatile, the rest rely on being set before the entry is put into repo.
         */
        @Getter
        @Setter
        @EqualsAndHashCode
        @ToString
        private class Entry {
            private K key;
            private Object value;
            private long startMillis;
            /**
             * Zero means the entry does not expire.
             */
            private long expiredMillis;
            private volatile long vcc;
            private volatile long expiredVcc;

            public Entry() {
            }
        }

        /**
         * A snapshot of key, deadline and expiry stamp taken when the TTL was set; the timing
         * wheel sees the key as its task id.
         */
        private class TTLEntry implements DelayTask {

            private final K key;

            private final long triggerTime;
            private final long expiredVcc;

            public TTLEntry(K key, long triggerTime, long expiredVcc) {
                this.key = key;
                this.triggerTime = triggerTime;
                this.expiredVcc = expiredVcc;
            }

            @Override
            public long triggerTimeMs() {
                return triggerTime;
            }

            @Override
            public K taskId() {
                return this.key;
            }

            /**
             * The returned runnable runs on the timing wheel and only submits work, so lock waits
             * and listener calls happen on the executor.
             */
            @Override
            public Runnable task() {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mapImpl.breakDeadLock.execute(Util.catchRunnable(() -> {
                                boolean removedFlag = false;
                                ShardImpl<K>.Entry entry = repo.get(TTLEntry.this.key);
                                // The lock-free check skips locking for stale tasks; the check is
                                // repeated under the lock because a write may replace the entry in
                                // between.
                                if (null != entry && entry.expiredVcc == expiredVcc) {
                                    try (KeyLockLock.KeyLock lock = keyLockLock.lock(entry.getKey())) {
                                        entry = repo.get(TTLEntry.this.key);
                                        if (null != entry && entry.expiredVcc == expiredVcc) {
                                            repo.remove(TTLEntry.this.key);
                                            removedFlag = true;
                                        }
                                    } catch (Exception e) {
                                        throw Util.convert2RuntimeException(e);
                                    }
                                }
                                // Listeners are called only after an actual removal and outside
                                // the key lock; a listener that throws is logged and the remaining
                                // ones still run.
                                if (removedFlag && !mapImpl.ttlCallBackMap.isEmpty()) {
                                    for (Map.Entry<Predicate<K>, KVEngine.TtlListener<K>> ttlCallBackEntry : mapImpl.ttlCallBackMap.entrySet()) {
                                        Predicate<K> predicate = ttlCallBackEntry.getKey();
                                        try {
                                            if (predicate.test(entry.key)) {
                                                // The removed entry is reported with exists true and
                                                // its last value and vcc.
                                                ttlCallBackEntry.getValue().onTtl(new MapImpl.GetResultImpl<>(true, entry.key, entry.value, entry.vcc), entry.startMillis, entry.expiredMillis);
                                            }
                                        } catch (Exception e) {
                                            Util.log.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }));
                        } catch (RejectedExecutionException e) {
                            // A rejected submission is only logged, so this key is not removed by
                            // the timer.
                            Util.log.warn("ttl reject task id: " + TTLEntry.this.taskId() + ", trigger time: "
                                    + Util.formatTime(Util.dateTime(TTLEntry.this.triggerTime))
                                    + ", vcc: " + TTLEntry.this.expiredVcc);
                        }
                    }
                };
            }
        }
    }


    /**
     * vcc is the write number of the entry read, or -1 when nothing was found.
     */
    interface GetResult<K extends Comparable<?>, V> {

        boolean exists();

        K key();

        V value();

        long vcc();
    }

    interface DeleteResult<K extends Comparable<?>, V> {

        boolean exists();

        boolean deleted();

        K key();

        V value();

        long vcc();
    }

    /**
     * preValue is the value before the call; for a newly created key from putIfAbsentAndGet it
     * equals value.
     */
    interface PutResult<K extends Comparable<?>, V> {

        boolean updated();

        boolean created();

        K key();

        V preValue();

        V value();

        long vcc();
    }

    /**
     * Receives the key's current state and returns the value to store; in ShardImpl it is called
     * while the key lock is held.
     */
    interface Upset<K extends Comparable<?>, V, R> {

        R apply(KVEngine.GetResult<K, V> getResult);
    }


    /**
     * Base type for consumers of the streaming get methods, receiving one GetResult per stored
     * entry.
     */
    abstract class GetSubscriber<K extends Comparable<?>> extends CoreSubscriber<GetResult<K, ?>> {

    }



}
