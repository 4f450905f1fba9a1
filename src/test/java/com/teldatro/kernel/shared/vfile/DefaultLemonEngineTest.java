/*
 * Tests the document API of DefaultLemonEngine. It covers put, append, get, exists and delete with
 * their created, updated and exists flags and timestamps; compareAndSet returning update, noop or
 * delete, with or without thenGet; increment and decrement on one to five fields; and
 * createKeyIfNotExists. It also covers ordered searches merged across shards or limited to one
 * route, stats, and reopen with a refused shard count. Each test opens an engine in its own temp
 * folder and closes it in finally.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DefaultLemonEngineTest {

    @TempDir
    Path dir;

    /**
     * Keeps the keys in the order the search returned them, so order assertions can compare lists.
     */
    static List<String> keys(List<LemonEngine.GetResult> results) {
        List<String> keys = new ArrayList<>();
        for (LemonEngine.GetResult r : results) keys.add(r.key());
        return keys;
    }

    /**
     * Reads each named field as a Long and joins the values with commas; a missing field shows as
     * "null".
     */
    static String fields(LemonEngine.GetResult r, String... names) {
        List<String> values = new ArrayList<>();
        for (String n : names) values.add(String.valueOf(r.get(n, Long.class)));
        return String.join(",", values);
    }

    @Test
    void putAppendGetExistsDelete() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            // The time taken before put brackets createdTimeMs from below, and the current time
            // after get brackets it from above.
            long before = System.currentTimeMillis();
            LemonEngine.PutResult created = e.put("k", Util.mapOf("a", 1, "b", "x"));
            assertTrue(created.created());
            assertFalse(created.updated());
            LemonEngine.GetResult first = e.get("k");
            assertTrue(first.exists());
            assertEquals("x", first.get("b", String.class));
            assertTrue(first.createdTimeMs() >= before && first.createdTimeMs() <= System.currentTimeMillis());
            // The 5 ms pause makes the update time strictly later than the creation time.
            Thread.sleep(5);

            // put replaces the fields but keeps the creation time
            LemonEngine.PutResult updated = e.put("k", Util.mapOf("a", 2));
            assertTrue(updated.updated());
            assertFalse(updated.created());
            LemonEngine.GetResult second = e.get("k");
            // Field "b" is gone: put replaces the whole value rather than merging.
            assertEquals(Util.mapOf("a", 2), second.value());
            assertEquals(first.createdTimeMs(), second.createdTimeMs());
            assertTrue(second.updatedTimeMs() > first.createdTimeMs());

            // append merges over the old fields
            assertTrue(e.append("k", Util.mapOf("c", "y")).updated());
            assertEquals(Util.mapOf("a", 2, "c", "y"), e.get("k").value());
            // append on a missing key creates it, with created() set.
            assertTrue(e.append("new", Util.mapOf("z", 1)).created());
            assertEquals(Util.mapOf("z", 1), e.get("new").value());

            assertTrue(e.exists("k"));
            LemonEngine.DeleteResult deleted = e.delete("k");
            assertTrue(deleted.exists());
            assertTrue(deleted.deleted());
            assertFalse(e.exists("k"));
            LemonEngine.GetResult missing = e.get("k");
            assertFalse(missing.exists());
            assertNull(missing.value());
            // A typed field read on a missing row gives null rather than throwing.
            assertNull(missing.get("a", Long.class));
            // Deleting an absent key reports exists() false.
            assertFalse(e.delete("k").exists());
        } finally {
            e.close();
        }
    }

    @Test
    void compareAndSetNoopUpdateDelete() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            e.put("k", Util.mapOf("v", "1", "other", "o"));
            // Updates "v" to "2" only while it is "1"; both branches ask for the row afterwards
            // with thenGet(true).
            LemonEngine.CompareAndSet ifV1 = (row, op) -> "1".equals(row.get("v", String.class))
                    ? op.update().data(Util.mapOf("v", "2")).thenGet(true)
                    : op.noop().thenGet(true);

            LemonEngine.CompareAndSetResult hit = e.compareAndSet("k", ifV1);
            assertFalse(hit.noop());
            assertTrue(hit.updated().updated());
            // The update merged {v:2} into the row, so "other" is kept.
            assertEquals(Util.mapOf("v", "2", "other", "o"), hit.get().value());
            assertEquals(Util.mapOf("v", "2", "other", "o"), e.get("k").value());

            // the field changed, so the same CAS misses and, with thenGet, hands back the stored row
            LemonEngine.CompareAndSetResult miss = e.compareAndSet("k", ifV1);
            assertTrue(miss.noop());
            assertNull(miss.updated());
            assertEquals("2", miss.get().get("v", String.class));

            // a plain noop after a noop().thenGet(true) reads nothing back, in the file layer too
            assertNull(e.shardFileIO.compareAndSet("k", (row, op) -> op.noop(), FileIO.ShardFileIO.Options.fromRoute("k")).get());
            LemonEngine.CompareAndSetResult noop = e.compareAndSet("k", (row, op) -> op.noop());
            assertTrue(noop.noop());
            assertNull(noop.get());
            // an update without thenGet returns no row
            assertNull(e.compareAndSet("k", (row, op) -> op.update().data(Util.mapOf("v", "3"))).get());
            assertEquals("3", e.get("k").get("v", String.class));

            LemonEngine.CompareAndSetResult del = e.compareAndSet("k", (row, op) -> op.delete());
            assertTrue(del.deleted().deleted());
            assertFalse(del.noop());
            assertFalse(e.exists("k"));
        } finally {
            e.close();
        }
    }

    @Test
    void incrementAndDecrementOneToFiveFieldsCreateTheKey() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            // Each call returns the new value of the first field. Traced: a = 1, 3, 4, 5, 6, 7
            // and, for example, b = 2, 4, 6, 8, which gives "7,8,9,8,5".
            assertEquals(1L, e.increment("n", "a"));
            assertEquals(3L, e.increment("n", "a", 2));
            assertEquals(4L, e.increment("n", "a", 1, "b", 2));
            assertEquals(5L, e.increment("n", "a", 1, "b", 2, "c", 3));
            assertEquals(6L, e.increment("n", "a", 1, "b", 2, "c", 3, "d", 4));
            assertEquals(7L, e.increment("n", "a", 1, "b", 2, "c", 3, "d", 4, "e", 5));
            assertEquals("7,8,9,8,5", fields(e.get("n"), "a", "b", "c", "d", "e"));

            // Subtracting back: a = 6, 4, 3, 2, 1, 0, b = 8-2-1-1-1 = 3, and e = 5-5 = 0, which
            // gives "0,3,4,3,0".
            assertEquals(6L, e.decrement("n", "a"));
            assertEquals(4L, e.decrement("n", "a", 2));
            assertEquals(3L, e.decrement("n", "a", 1, "b", 2));
            assertEquals(2L, e.decrement("n", "a", 1, "b", 1, "c", 3));
            assertEquals(1L, e.decrement("n", "a", 1, "b", 1, "c", 1, "d", 4));
            assertEquals(0L, e.decrement("n", "a", 1, "b", 1, "c", 1, "d", 1, "e", 5));
            assertEquals("0,3,4,3,0", fields(e.get("n"), "a", "b", "c", "d", "e"));

            // a missing field of an existing row starts from 0, the other fields stay
            e.put("p", Util.mapOf("name", "x"));
            // The missing "cnt" starts at 0, so decrementing by 2 gives -2.
            assertEquals(-2L, e.decrement("p", "cnt", 2));
            assertEquals("x", e.get("p").get("name", String.class));
        } finally {
            e.close();
        }
    }

    @Test
    void createKeyIfNotExists() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            assertTrue(e.createKeyIfNotExists("k", Util.mapOf("a", 1)));
            // A second call returns false and leaves the first value in place.
            assertFalse(e.createKeyIfNotExists("k", Util.mapOf("a", 2)));
            assertEquals(Util.mapOf("a", 1), e.get("k").value());
        } finally {
            e.close();
        }
    }

    @Test
    void searchesAcrossShardsAndWithinARoute() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            for (int i = 0; i < 10; i++) e.put("k" + i, Util.mapOf("i", i));
            // All keys put with the route "grp" are kept together, so routed searches need to look
            // only there.
            LemonEngine.Options grp = LemonEngine.Options.fromRoute("grp");
            for (int i = 1; i <= 3; i++) e.put("g" + i, Util.mapOf("i", i), grp);
            assertTrue(e.get("g1", grp).exists());

            // without a route the shards are merged in key order
            assertEquals(Arrays.asList("k4", "k5", "k6"), keys(e.searchAfter("k3", false, 3)));
            assertEquals(Arrays.asList("k3", "k4", "k5"), keys(e.searchAfter("k3", true, 3)));
            assertEquals(Arrays.asList("k5", "k4", "k3"), keys(e.searchBefore("k6", false, 3)));
            assertEquals(Arrays.asList("k6", "k5", "k4"), keys(e.searchBefore("k6", true, 3)));
            // The filter keeps odd numbers, so after k0 (exclusive) the first three matches are
            // k1, k3 and k5.
            assertEquals(Arrays.asList("k1", "k3", "k5"), keys(e.searchAfter("k0", false, 3, k -> Integer.parseInt(k.substring(1)) % 2 == 1)));
            // top and tail work on the merged key order of all shards, so g keys come before k
            // keys.
            assertEquals(Arrays.asList("g1", "g2", "g3"), keys(e.top(3)));
            assertEquals(Arrays.asList("k9", "k8", "k7"), keys(e.tail(3)));
            assertEquals(Integer.valueOf(4), e.searchAfter("k3", false, 1).get(0).get("i", Integer.class));

            // with a route only the route's shard is searched
            assertEquals(Arrays.asList("g1", "g2", "g3"), keys(e.searchAfter("a", true, 3, grp)));
            assertEquals(Arrays.asList("g3", "g2", "g1"), keys(e.searchBefore("h", false, 3, grp)));

            List<String> all = new ArrayList<>();
            // search visits every row of every shard; the order is not relied on, so the keys are
            // sorted first.
            e.search((row, ctx) -> all.add(row.key()));
            all.sort(null);
            assertEquals(13, all.size());
            assertEquals("g1", all.get(0));
            List<String> first = new ArrayList<>();
            e.search((row, ctx) -> {
                first.add(row.key());
                // Cancelling from the callback stops the search after the first row.
                ctx.cancel();
            }, grp);
            assertEquals(1, first.size());

            assertEquals(13, e.count());
            assertEquals(13, e.estimatedCount());
        } finally {
            e.close();
        }
    }

    @Test
    void statPrettyAndVer() throws Exception {
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString());
        try {
            e.put("k", Util.mapOf("a", 1));
            LemonEngine.EngineStat stat = e.stat();
            assertEquals(dir.toString(), stat.getEngineFilePath());
            // With the default conf the engine has three shards.
            assertEquals(3, stat.getShardStatList().size());
            assertTrue(stat.getDiskTotalSpace() > 0 && stat.getDiskUsableSpace() > 0);
            assertEquals(LemonEngine.patch, stat.getPatch());
            String disk = e.disk();
            assertTrue(disk.contains(dir.toString()) && disk.contains(".sfm") && disk.contains(".iom"), disk);
            assertEquals("0.1.11-8.16", LemonEngine.ver());
        } finally {
            e.close();
        }
    }

    @Test
    void closeAndReopenKeepTheDataAndAnotherShardCountIsRefused() throws Exception {
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        // The shard count is stored with the data; reopening later with the default conf is
        // refused, and the message names shardCount.
        conf.setShardCount(2);
        DefaultLemonEngine e = new DefaultLemonEngine(dir.toString(), conf);
        try {
            e.put("k1", Util.mapOf("a", 1));
            e.put("k2", Util.mapOf("a", 2), LemonEngine.Options.fromWaitFsync());
            e.delete("k1");
        } finally {
            e.close();
        }
        DefaultLemonEngine reopened = new DefaultLemonEngine(dir.toString(), conf);
        try {
            assertFalse(reopened.exists("k1"));
            Map<String, Object> v = reopened.get("k2").value();
            assertEquals(Util.mapOf("a", 2), v);
            assertEquals(1, reopened.count());
        } finally {
            reopened.close();
        }
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new DefaultLemonEngine(dir.toString()));
        assertTrue(refused.getMessage().contains("shardCount"), refused.getMessage());
    }
}
