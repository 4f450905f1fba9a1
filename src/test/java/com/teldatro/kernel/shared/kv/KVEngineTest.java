/*
 * Tests for KVEngine's named TTL engine, its temp engine and its shared TTL instance. They cover
 * factories that receive the key, the putAndGet overloads that take either the value or a
 * GetResult, delete results, reading every entry through forEach and through a subscriber stream,
 * expiry listeners, and ttlAndGet, which restarts the time or drops it. The helpers streamAll and
 * map build maps for comparison.
 */
package com.teldatro.kernel.shared.kv;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.teldatro.kernel.shared.Await.await;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class KVEngineTest {

    /**
     * Collects each streamed record by key and sets completed on onComplete; the map is compared
     * right after get returns, so the tests expect the whole stream, onComplete included, to have
     * been delivered by then.
     */
    static Map<String, Object> streamAll(KVEngine.KeyLockFunc<String> kv, AtomicBoolean completed) {
        Map<String, Object> streamed = new HashMap<>();
        kv.get(new KVEngine.GetSubscriber<String>() {
            public void onNext(KVEngine.GetResult<String, ?> record) {
                streamed.put(record.key(), record.value());
            }

            public void onComplete() {
                completed.set(true);
            }
        });
        return streamed;
    }

    /**
     * Reads the arguments as alternating key and value: map("a", "a1", "n", 2) gives {a=a1, n=2};
     * an odd count fails at kv[i + 1].
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void newTtlEngineStoresUpdatesStreamsAndExpires() throws Exception {
        KVEngine.TtlFunc<String> kv = KVEngine.newTtl("kv-job");
        List<String> expired = Collections.synchronizedList(new ArrayList<>());
        kv.subscribeTtl(k -> true, (record, start, time) -> expired.add(record.key() + "=" + record.value() + "/" + time));
        try {
            // The factory receives the key, so "a" + "1" gives "a1".
            KVEngine.PutResult<String, String> a = kv.putIfAbsentAndGet("a", k -> k + "1", 100, MILLISECONDS);
            assertTrue(a.created());
            assertEquals("a1", a.value());
            // The existing value wins and created is false.
            KVEngine.PutResult<String, String> again = kv.putIfAbsentAndGet("a", k -> "x", 100, MILLISECONDS);
            assertFalse(again.created());
            assertEquals("a1", again.value());

            // The GetResult overload lets the function tell a missing key (exists false) from a
            // stored value.
            KVEngine.PutResult<String, Integer> n = kv.putAndGet("n", (KVEngine.GetResult<String, Integer> r) -> r.exists() ? r.value() + 1 : 1);
            assertTrue(n.created());
            assertEquals(1, n.value());
            // The value overload returns the new value directly: 1 + 1 = 2.
            assertEquals(2, (int) kv.putAndGet("n", (Integer v) -> v + 1));

            kv.putIfAbsentAndGet("d", k -> "gone");
            KVEngine.DeleteResult<String, String> deleted = kv.delete("d");
            assertTrue(deleted.exists());
            assertEquals("gone", deleted.value());
            assertFalse(kv.contains("d"));
            // Deleting an absent key reports exists false instead of failing.
            assertFalse(kv.delete("d").exists());

            assertTrue(kv.contains("a"));
            assertEquals("a1", kv.<String>get("a").value());
            // "a" and "n"; "d" was deleted.
            assertEquals(2, kv.size());
            Map<String, Object> all = new HashMap<>();
            kv.forEach(all::put);
            assertEquals(map("a", "a1", "n", 2), all);
            AtomicBoolean completed = new AtomicBoolean();
            assertEquals(all, streamAll(kv, completed));
            assertTrue(completed.get());

            // Only "a" had a time, so it is the only expiry reported.
            assertTrue(await(() -> expired.size() == 1, 1000));
            assertEquals(Collections.singletonList("a=a1/100"), expired);
            assertFalse(kv.get("a").exists());
            // "n" has no time and remains.
            assertEquals(1, kv.size());
        } finally {
            kv.shutdown();
        }
    }

    @Test
    void ttlAndGetResetsTheTimeAndPutAndGetKeepsIt() throws Exception {
        KVEngine.TtlFunc<String> kv = KVEngine.newTtl("kv-rules");
        List<String> expired = Collections.synchronizedList(new ArrayList<>());
        // Every key except "q" is reported, so "q" expires silently.
        kv.subscribeTtl(k -> !k.equals("q"), (record, start, time) -> expired.add(record.key() + "=" + record.value()));
        try {
            // Timeline: all four keys start with 150 ms; at t≈60 "t" is renewed for 200 ms (end
            // ≈260), "p" is updated, and "f" loses its time; the check runs at t≈180.
            kv.putIfAbsentAndGet("t", k -> "v", 150, MILLISECONDS);
            kv.putIfAbsentAndGet("p", k -> 1, 150, MILLISECONDS);
            kv.putIfAbsentAndGet("f", k -> "x", 150, MILLISECONDS);
            kv.putIfAbsentAndGet("q", k -> "hidden", 150, MILLISECONDS);
            Thread.sleep(60);
            KVEngine.GetResult<String, String> t = kv.ttlAndGet("t", 200, MILLISECONDS);
            assertTrue(t.exists());
            assertEquals("v", t.value());
            // ttlAndGet on a missing key reports not existing and does not create it.
            assertFalse(kv.ttlAndGet("missing", 200, MILLISECONDS).exists());
            assertFalse(kv.contains("missing"));
            // putAndGet with 5 s keeps the original 150 ms window, so "p" is gone by t≈180.
            KVEngine.PutResult<String, Integer> p = kv.putAndGet("p", (KVEngine.GetResult<String, Integer> r) -> r.value() + 1, 5, SECONDS);
            assertTrue(p.updated());
            assertEquals(1, p.preValue());
            assertEquals(2, p.value());
            // a time of 0 drops the expiry
            assertEquals("y", kv.ttlAndGet("f", 0, MILLISECONDS, (String v) -> "y"));

            Thread.sleep(120);
            assertTrue(kv.contains("t"));
            assertFalse(kv.contains("p"));
            assertEquals("y", kv.get("f").value());
            // Then waits for "t" to reach its renewed end.
            assertTrue(await(() -> expired.size() == 2 && !kv.contains("t"), 1000));
            assertEquals(new HashSet<>(Arrays.asList("p=2", "t=v")), new HashSet<>(expired));
            // Only "f" remains, since its expiry was dropped.
            assertEquals(1, kv.size());
        } finally {
            kv.shutdown();
        }
    }

    @Test
    void tempAndSharedEnginesHoldValues() throws Exception {
        KVEngine.KeyLockFunc<String> temp = KVEngine.temp();
        assertEquals("v", temp.putIfAbsentAndGet("k", key -> "v").value());
        assertFalse(temp.putIfAbsentAndGet("k", key -> "w").created());
        // For an absent key the value overload passes null, giving 1.
        assertEquals(1, (int) temp.putAndGet("n", (Integer v) -> v == null ? 1 : v + 1));
        KVEngine.PutResult<String, Integer> up = temp.putAndGet("n", (KVEngine.GetResult<String, Integer> r) -> r.value() + 1);
        assertTrue(up.updated());
        assertEquals(1, up.preValue());
        assertEquals(2, up.value());
        assertTrue(temp.contains("k"));
        assertEquals(2, temp.size());
        Map<String, Object> all = new HashMap<>();
        temp.forEach(all::put);
        assertEquals(map("k", "v", "n", 2), all);
        assertEquals(all, streamAll(temp, new AtomicBoolean()));
        assertEquals("v", temp.delete("k").value());
        assertFalse(temp.contains("k"));
        assertEquals(1, temp.size());

        // ttl() returns the same instance on each call.
        KVEngine.TtlFunc<String> shared = KVEngine.ttl();
        assertSame(shared, KVEngine.ttl());
        // The key is made unique with nanoTime because the shared instance may hold entries from
        // other code.
        String key = "kv-test-" + System.nanoTime();
        assertTrue(shared.putIfAbsentAndGet(key, k -> "s", 60, MILLISECONDS).created());
        assertEquals("s", shared.get(key).value());
        // The shared engine is not shut down here; the test only waits for the 60 ms entry to
        // leave.
        assertTrue(await(() -> !shared.contains(key), 1000));
    }
}
