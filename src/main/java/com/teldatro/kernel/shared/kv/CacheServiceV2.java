/*
 * An in-memory key/value cache whose only store is one concurrent map, with locks from keyLockLock
 * guarding removals and writes. Reads go straight to the map without locking. Removes check the
 * map first, then lock the key and remove again, so a removal that loses a race yields an empty
 * result. putIfAbsentAndGet and putAndGet run their callbacks inside the lock taken for that key.
 * Values are stored as Object and cast to the caller's type on the way out, so a mismatched type
 * surfaces as a ClassCastException at the caller.
 */
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.KeyLockLock;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 轻量的缓存/内存键值对
 */
@Deprecated
public interface CacheServiceV2<K extends Comparable<?>> {

    /**
     * Each call builds a new, separate store; instances share no entries.
     */
    static <K extends Comparable<?>> CacheServiceV2<K> impl() {
        return new SimpleCacheServiceV2<>();
    }

    <V> V get(K key);

    <V> GetResult<V> checkExistsAndGet(K key);

    <V> V remove(K key);

    <V> GetResult<V> checkExistsAndRemove(K key);

    boolean contains(K key);

    boolean isEmpty();

    int size();

    void clear();

    void shutdown();

    <V> V putIfAbsentAndGet(K key, Supplier<V> func);


    <V> PutResult<V> putAndGet(K key, Function<V, V> func);


    void forEach(BiConsumer<K, Object> action);

    interface PutResult<V> {

        boolean updated();

        boolean created();

        V preValue();


        V value();


    }

    /**
     * @param <V> Optional
     */
    interface GetResult<V> {

        boolean exists();

        V value();
    }

    class GetResultImpl<V> implements GetResult<V> {

        final boolean exists;

        final V value;

        GetResultImpl(boolean exists, V value) {
            this.exists = exists;
            this.value = value;
        }

        @Override
        public boolean exists() {
            return this.exists;
        }

        @Override
        public V value() {
            return this.value;
        }
    }

    class PutResultImpl<V> implements PutResult<V> {

        final boolean updated;

        final boolean created;
        final V preValue;

        final V value;

        PutResultImpl(boolean updated, boolean created, V preValue, V value) {
            this.updated = updated;
            this.created = created;
            this.preValue = preValue;
            this.value = value;
        }

        @Override
        public boolean updated() {
            return updated;
        }

        @Override
        public boolean created() {
            return created;
        }

        @Override
        public V preValue() {
            return preValue;
        }

        @Override
        public V value() {
            return value;
        }
    }

    class SimpleCacheServiceV2<K extends Comparable<?>> implements CacheServiceV2<K>, Closeable {

        private final static Logger log = LoggerFactory.getLogger(SimpleCacheServiceV2.class);

        /**
         * Key to entry; ConcurrentHashMap rejects null keys, so get, contains and the other
         * lookups throw NullPointerException for a null key.
         */
        private final Map<K, Entry<K>> repo = new ConcurrentHashMap<>();

        /**
         * Supplies the lock held around removals and puts; try-with-resources releases it through
         * close, and an IOException from that is rethrown as DBOpeException.
         */
        private final KeyLockLock keyLockLock = new KeyLockLock();

        private SimpleCacheServiceV2() {
        }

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

            private volatile long vcc;

            public Entry() {
            }
        }

        /**
         * <b>内部方法</b>
         * 线程非安全
         *
         * @param object 数据本身
         */
        @SuppressWarnings("unused")
        private <V> V getAndCreateEntry0(K key, V object) {

            // Always replaces any existing entry with a fresh one stamped with the current time;
            // the callers hold the key's lock, since this method takes none itself.
            Objects.requireNonNull(key);

            Entry<K> entry = new Entry<>();

            entry.key = key;
            entry.value = object;
            entry.startMilli = System.currentTimeMillis();

            Entry<K> old = repo.put(key, entry);

            // Returns the replaced value, or null when the key was new; both callers ignore it.
            return old == null ? null : (V) old.value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> V get(K key) {

            // A stored null value and a missing key both give null here; checkExistsAndGet is the
            // way to tell them apart.
            Entry<K> entry = repo.get(key);

            if (entry != null) {
                return (V) entry.getValue();
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> CacheServiceV2.GetResult<V> checkExistsAndGet(K key) {

            Entry<K> entry = repo.get(key);

            if (entry != null) {

                return new CacheServiceV2.GetResultImpl<>(true, (V) entry.getValue());
            }
            return new CacheServiceV2.GetResultImpl<>(false, null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> V remove(K key) {

            // Unlocked check first, so a missing key returns at once without taking a lock.
            Entry<K> entry = repo.get(key);

            if (entry == null) return null;

            // Locks on the key held by the entry; it matched the argument in the map lookup, so
            // both name the same key.
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(entry.getKey())) {

                // Removes again under the lock because another thread may have removed the key
                // since the first check, in which case null is returned.
                entry = repo.remove(key);

                if (entry == null) return null;

                return (V) entry.getValue();
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> CacheServiceV2.GetResult<V> checkExistsAndRemove(K key) {

            // Same two-step removal as remove, but exists() reports whether an entry was actually
            // removed, so a stored null still gives exists() true.
            Entry<K> entry = repo.get(key);

            if (entry == null) return new CacheServiceV2.GetResultImpl<>(false, null);

            try (KeyLockLock.KeyLock lock = keyLockLock.lock(entry.getKey())) {

                entry = repo.remove(key);

                if (entry != null) {

                    return new CacheServiceV2.GetResultImpl<>(true, (V) entry.getValue());

                } else return new CacheServiceV2.GetResultImpl<>(false, null);

            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public boolean contains(K key) {
            return repo.containsKey(key);
        }

        @Override
        public boolean isEmpty() {
            return repo.isEmpty();
        }

        @Override
        public <V> V putIfAbsentAndGet(K key, Supplier<V> func) {

            Objects.requireNonNull(key);

            // Fast path without locking; only a non-null value counts as present, so a key mapped
            // to null goes on to the supplier.
            V v = get(key);

            if (v != null) {
                // double check key exists
                return v;
            }

            // lock when create .
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(key)) {

                // 再次检查key是否存在
                v = get(key);

                if (v != null) {

                    // key exists
                    return v;
                }

                // key not exists.
                // 获取并创建 .
                V object = func.get();

                // The supplier runs inside the key's lock and its result is stored and returned
                // even if null; a null result means the next call runs the supplier again, while a
                // stored "x" is returned without calling it.
                getAndCreateEntry0(key, object);

                // 创建成功
                return object;

            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public <V> CacheServiceV2.PutResult<V> putAndGet(K key, Function<V, V> func) {

            Objects.requireNonNull(key);

            // The whole read, apply and write runs under the key's lock, so func sees the value
            // current at that moment.
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(key)) {

                Entry<K> entry = repo.get(key);

                if (entry == null) {

                    // func receives null for a new key; the result reports created() true,
                    // updated() false and preValue null.
                    V applied = func.apply(null);

                    getAndCreateEntry0(key, applied);

                    return new CacheServiceV2.PutResultImpl<>(false, true, null, applied);

                } else {
                    @SuppressWarnings("unchecked")
                    V old = (V) entry.getValue();

                    @SuppressWarnings("unchecked")
                    V applied = func.apply((V) entry.getValue());

                    // Updates the existing entry in place, keeping its startMilli; with 5 stored
                    // and func v -> v + 1 the result has preValue 5, value 6 and updated() true.
                    entry.setValue(applied);

                    return new CacheServiceV2.PutResultImpl<>(true, false, old, applied);
                }
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public void forEach(BiConsumer<K, Object> action) {
            // Walks the live concurrent map without a lock, so entries added or removed meanwhile
            // may or may not be seen.
            repo.forEach((key, entry) -> {
                action.accept(key, entry.getValue());
            });
        }

        @Override
        public void shutdown() {
            // Only empties the map, the same as clear; the instance stays usable afterwards.
            repo.clear();
        }

        @Override
        public int size() {
            return repo.size();
        }

        @Override
        public void clear() {
            repo.clear();
        }
    }
}
