/*
 * Tests for the V2 cache and its time-limited variant. The type parameter is the key type, and
 * each call picks its own value type. The tests cover put-if-absent with lazy suppliers, PutResult
 * flags that tell creation from update, serialised updates of one key from several threads, expiry
 * listeners filtered by a key predicate, leases compared with plain updates, and timers of earlier
 * entries that must not remove newer ones.
 */
package com.teldatro.kernel.shared.kv;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.teldatro.kernel.shared.Await.await;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class CacheServiceV2Test {

    @Test
    void putIfAbsentAndPutAndGet() {
        CacheServiceV2<String> cache = CacheServiceV2.impl();
        AtomicInteger calls = new AtomicInteger();
        // The supplier runs once and yields "a0" from counter value 0; the second call returns the
        // stored value without using "b".
        assertEquals("a0", cache.putIfAbsentAndGet("k", () -> "a" + calls.getAndIncrement()));
        assertEquals("a0", cache.putIfAbsentAndGet("k", () -> "b"));
        assertEquals(1, calls.get());

        // For an absent key the function gets null; the result reports created, not updated, and
        // no previous value.
        CacheServiceV2.PutResult<Integer> created = cache.putAndGet("n", v -> v == null ? 1 : v + 1);
        assertTrue(created.created());
        assertFalse(created.updated());
        assertNull(created.preValue());
        assertEquals(1, created.value());
        // On an existing key the flags swap and preValue holds the 1 from before.
        CacheServiceV2.PutResult<Integer> updated = cache.putAndGet("n", v -> v + 1);
        assertTrue(updated.updated());
        assertFalse(updated.created());
        assertEquals(1, updated.preValue());
        assertEquals(2, updated.value());
        assertEquals(2, (int) cache.get("n"));

        // Two entries: "k" and "n".
        assertEquals(2, cache.size());
        assertEquals("a0", cache.remove("k"));
        assertFalse(cache.contains("k"));
        // checkExistsAndGet reports presence separately from the value.
        assertFalse(cache.checkExistsAndGet("k").exists());
    }

    @Test
    void concurrentPutAndGetOnOneKeyIsSerialised() throws Exception {
        CacheServiceV2<String> cache = CacheServiceV2.impl();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // The latch holds all four workers back so they start together and contend on the same
        // key.
        CountDownLatch start = new CountDownLatch(1);
        try {
            for (int t = 0; t < 4; t++) {
                pool.execute(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    // 4 threads × 500 increments: the total reaches 2000 only if no
                    // read-modify-write on "n" is lost.
                    for (int i = 0; i < 500; i++) {
                        cache.<Integer>putAndGet("n", v -> v == null ? 1 : v + 1);
                    }
                });
            }
            start.countDown();
            pool.shutdown();
            // Fails instead of hanging if the workers do not finish within 10 s.
            assertTrue(pool.awaitTermination(10, SECONDS));
            assertEquals(2000, (int) cache.get("n"));
        } finally {
            // Stops the workers on the failure path as well.
            pool.shutdownNow();
        }
    }

    @Test
    void ttlCacheExpiresEntriesAndNotifiesMatchingListeners() throws Exception {
        TtlCacheServiceV2<String> cache = TtlCacheServiceV2.impl(100);
        List<String> expired = Collections.synchronizedList(new ArrayList<>());
        // Only keys starting with "t" are reported, so "x" expires without a notification.
        cache.subscribeTtl(k -> k.startsWith("t"), (k, v, start, time) -> expired.add(k + "=" + v + "/" + time));
        try {
            assertEquals("v", cache.putIfAbsentAndGet("t1", () -> "v", 100, MILLISECONDS));
            CacheServiceV2.PutResult<String> created = cache.putAndGet("t2", v -> "w", 150, MILLISECONDS);
            assertTrue(created.created());
            assertEquals("w", created.value());
            cache.putIfAbsentAndGet("x", () -> "y", 100, MILLISECONDS);
            cache.putIfAbsentAndGet("keep", () -> "z");
            assertEquals("v", cache.get("t1"));
            // Waits for both reported expiries and for "x" to be removed.
            assertTrue(await(() -> expired.size() == 2 && !cache.contains("x"), 1000));
            // Compared as sets so the assertion does not depend on the order of notifications.
            assertEquals(new HashSet<>(Arrays.asList("t1=v/100", "t2=w/150")), new HashSet<>(expired));
            assertNull(cache.get("t1"));
            assertFalse(cache.checkExistsAndGet("t2").exists());
            assertEquals("z", cache.get("keep"));
            // Only "keep", which has no time, remains.
            assertEquals(1, cache.size());
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void ttlLeaseRestartsTheTimeAndUpdateKeepsIt() throws Exception {
        TtlCacheServiceV2<String> cache = TtlCacheServiceV2.impl(100);
        List<String> expired = Collections.synchronizedList(new ArrayList<>());
        cache.subscribeTtl(k -> true, (k, v, start, time) -> expired.add(k + "=" + v));
        try {
            // Timeline: "l", "g" and "u" all start with 150 ms; at t≈60 "l" and "g" are leased for
            // 200 ms (end ≈260) and "u" is updated; the check runs at t≈180.
            cache.putIfAbsentAndGet("l", () -> "a", 150, MILLISECONDS);
            // getAndLease on an absent key returns null and stores "b" with the given time.
            assertNull(cache.getAndLease("g", v -> "b", 150, MILLISECONDS));
            cache.putIfAbsentAndGet("u", () -> 1, 150, MILLISECONDS);
            Thread.sleep(60);
            // The lambda parameter is typed because the value type is chosen per call.
            assertEquals("aa", cache.leaseAndGet("l", (String v) -> v + "a", 200, MILLISECONDS));
            assertEquals("b", cache.getAndLease("g", (String v) -> v + "b", 200, MILLISECONDS));
            // Updating with 5 s keeps the original 150 ms window, so "u" is gone by t≈180.
            CacheServiceV2.PutResult<Integer> updated = cache.putAndGet("u", v -> v + 1, 5, SECONDS);
            assertTrue(updated.updated());
            assertEquals(2, updated.value());
            Thread.sleep(120);
            assertEquals("aa", cache.get("l"));
            assertEquals("bb", cache.get("g"));
            assertNull(cache.get("u"));
            assertTrue(await(() -> cache.isEmpty(), 1000));
            assertEquals(new HashSet<>(Arrays.asList("l=aa", "g=bb", "u=2")), new HashSet<>(expired));
            // Three notifications in all, so each expiry was reported once.
            assertEquals(3, expired.size());
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void ttlEntryWrittenOverANullValueIsNotRemovedByTheOldTimer() throws Exception {
        TtlCacheServiceV2<String> cache = TtlCacheServiceV2.impl(100);
        try {
            // The supplier returns null under a 60 ms time; the next put-if-absent then stores "v"
            // with 5 s, and the old timer must not remove it.
            assertNull(cache.putIfAbsentAndGet("k", () -> null, 60, MILLISECONDS));
            assertEquals("v", cache.putIfAbsentAndGet("k", () -> "v", 5, SECONDS));
            Thread.sleep(150);
            assertEquals("v", cache.get("k"));
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void ttlEntryCreatedAgainAfterRemoveIsNotRemovedByTheOldTimer() throws Exception {
        TtlCacheServiceV2<String> cache = TtlCacheServiceV2.impl(100);
        try {
            cache.putIfAbsentAndGet("k", () -> "v1", 60, MILLISECONDS);
            assertEquals("v1", cache.remove("k"));
            // After the remove, put-if-absent creates the key again and returns the new value.
            assertEquals("v2", cache.putIfAbsentAndGet("k", () -> "v2", 5, SECONDS));
            Thread.sleep(150);
            assertEquals("v2", cache.get("k"));
        } finally {
            cache.shutdown();
        }
    }
}
