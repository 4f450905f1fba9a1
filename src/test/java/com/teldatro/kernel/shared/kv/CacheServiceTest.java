/*
 * Tests for the two in-process caches, the map-backed one and the simple one. They cover expiry
 * with removal callbacks, the atomic update helpers, leases that restart the expiry window, timers
 * of earlier entries that must not remove newer ones, and a lease loop that must finish in time.
 * Expiry happens on the cache's own schedule, so the tests wait for it with await instead of
 * sleeping for a fixed time. Each test builds its own cache and closes or shuts it down in a
 * finally block so its expiry work does not outlive the test.
 */
package com.teldatro.kernel.shared.kv;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static com.teldatro.kernel.shared.Await.await;
import static org.junit.jupiter.api.Assertions.*;

class CacheServiceTest {

    @Test
    void mapCacheExpiresEntriesAndCallsTheRemovalCallback() throws Exception {
        // A synchronized list, because the callback may run on another thread while the test reads
        // the list.
        List<String> removed = Collections.synchronizedList(new ArrayList<>());
        // The callback writes key=value/time; the expected "a=1/100" shows the fourth argument is
        // the time the entry was given, in milliseconds.
        CacheService.MapCacheService<String, String> cache = new CacheService.MapCacheService<>(true,
                (entry, start, now, expired) -> removed.add(entry.getKey() + "=" + entry.getValue() + "/" + expired));
        try {
            // expire on a key that is not there yet returns null.
            assertNull(cache.expire("a", "1", 100, MILLISECONDS));
            cache.set("b", "2");
            assertEquals("1", cache.get("a"));
            // Polls until the 100 ms entry is gone instead of sleeping a fixed time.
            assertTrue(await(() -> !cache.contains("a"), 1000));
            assertNull(cache.get("a"));
            assertEquals(Collections.singletonList("a=1/100"), removed);

            // an entry without a time stays; remove hands back its value and calls nothing
            assertEquals("2", cache.get("b"));
            assertEquals("2", cache.remove("b"));
            assertFalse(cache.contains("b"));
            // A second remove of a key that is already gone returns null.
            assertNull(cache.remove("b"));
            // Still one callback, from the expiry of "a"; the removal of "b" added none.
            assertEquals(1, removed.size());
        } finally {
            cache.close();
        }
    }

    @Test
    void mapUpdatesAndLeases() throws Exception {
        CacheService<String, Integer> cache = CacheService.map();
        try {
            // updateAndGet hands null to the function for an absent key and returns the stored
            // result: null gives 1, then 1 + 1 gives 2.
            assertEquals(1, cache.updateAndGet("n", v -> v == null ? 1 : v + 1));
            assertEquals(2, cache.updateAndGet("n", v -> v + 1));
            // getAndUpdate returns the old value 2 and stores 2 * 10 = 20.
            assertEquals(2, cache.getAndUpdate("n", v -> v * 10));
            assertEquals(20, cache.get("n"));
            assertNull(cache.getAndUpdate("m", v -> 5));
            assertEquals(5, cache.get("m"));

            AtomicInteger calls = new AtomicInteger();
            // The supplier runs only when the key is absent; the call counter proves the second
            // call returns the stored 7 without calling it.
            assertEquals(7, cache.putIfAbsentAndGet("p", () -> 7 + calls.getAndIncrement(), 1, SECONDS));
            assertEquals(7, cache.putIfAbsentAndGet("p", () -> 7 + calls.getAndIncrement(), 1, SECONDS));
            assertEquals(1, calls.get());

            assertEquals(10, cache.leaseAndGet("l", 150, MILLISECONDS, v -> 10));
            // getAndLease on an absent key returns null as the previous value and stores 3 with a
            // 150 ms window.
            assertNull(cache.getAndLease("g", 150, MILLISECONDS, v -> 3));
            assertEquals(3, cache.get("g"));
            // Timeline: leases set at t≈0 for 150 ms, renewed at t≈60 for 200 ms (new end ≈260),
            // checked at t≈180, after the old end had passed.
            Thread.sleep(60);
            // a lease restarts the window from now
            assertEquals(11, cache.leaseAndGet("l", 200, MILLISECONDS, v -> v + 1));
            assertEquals(3, cache.getAndLease("g", 200, MILLISECONDS, v -> v + 1));
            Thread.sleep(120);
            assertEquals(11, cache.get("l"));
            assertEquals(4, cache.get("g"));
            assertTrue(await(() -> !cache.contains("l") && !cache.contains("g"), 1000));
            // "n" was never given a time, so it outlives the leased keys.
            assertEquals(20, cache.get("n"));
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void replacedEntryIsNotRemovedByTheTimerOfTheEntryBefore() throws Exception {
        CacheService<String, String> cache = CacheService.map();
        try {
            // The first timer fires at about 60 ms; by 150 ms it has passed, yet the replacing 5 s
            // entry must survive it.
            cache.expire("k", "v1", 60, MILLISECONDS);
            cache.expire("k", "v2", 5, SECONDS);
            Thread.sleep(150);
            assertEquals("v2", cache.get("k"));
            assertTrue(cache.contains("k"));
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void entryCreatedAgainAfterRemoveIsNotRemovedByTheOldTimer() throws Exception {
        CacheService<String, String> cache = CacheService.map();
        try {
            // Same timeline as the test above, except the key is removed before it is written
            // again.
            cache.expire("k", "v1", 60, MILLISECONDS);
            assertEquals("v1", cache.remove("k"));
            cache.expire("k", "v2", 5, SECONDS);
            Thread.sleep(150);
            assertEquals("v2", cache.get("k"));
        } finally {
            cache.shutdown();
        }
    }

    @Test
    void simpleCacheReportsExpiryAndUpdateCanShortenTheTime() throws Exception {
        List<String> expired = Collections.synchronizedList(new ArrayList<>());
        // This callback gets the key, the value, the start and the time.
        CacheService.SimpleCacheService<String, String> cache = new CacheService.SimpleCacheService<>(true,
                (key, value, start, time) -> expired.add(key + "=" + value + "/" + time));
        try {
            cache.expire("a", "1", 80, MILLISECONDS);
            cache.expire("b", "2", 5, SECONDS);
            // the new time counts from the entry's start
            assertEquals("3", cache.updateAndGet("b", v -> "3", 100, MILLISECONDS, true));
            cache.expire("c", "4", 5, SECONDS);
            // Without the trailing flag the 60 ms is not applied: "c" is still present after "a"
            // and "b" have expired.
            assertEquals("4", cache.updateAndGet("c", v -> v, 60, MILLISECONDS));
            assertTrue(await(() -> expired.size() == 2, 1000));
            // Ordered by expiry: "a" at 80 ms, "b" at 100 ms from the start.
            assertEquals(Arrays.asList("a=1/80", "b=3/100"), expired);
            assertEquals("4", cache.get("c"));
        } finally {
            cache.close();
        }
    }

    @Test
    void simpleCacheLeaseLoopDoesNotDeadlockWithExpiry() throws Exception {
        CacheService.SimpleCacheService<String, Integer> cache = new CacheService.SimpleCacheService<>(true, 100,
                (key, value, start, time) -> { });
        ExecutorService loop = Executors.newSingleThreadExecutor();
        try {
            // Leases a 2 ms entry over and over for 1.5 s, so each lease keeps meeting the expiry
            // of the same key.
            Future<?> leases = loop.submit(() -> {
                long end = System.currentTimeMillis() + 1500;
                while (System.currentTimeMillis() < end) {
                    cache.leaseAndGet("session", 2, MILLISECONDS, v -> v);
                }
            });
            // The 5 s limit turns a deadlock into a TimeoutException that fails the test instead
            // of hanging it.
            leases.get(5, SECONDS);
        } finally {
            // shutdownNow interrupts the loop if it is still running after a failure.
            loop.shutdownNow();
            cache.close();
        }
    }
}
