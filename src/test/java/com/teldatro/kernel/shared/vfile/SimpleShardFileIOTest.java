/*
 * Tests SimpleShardFileIO, which spreads keys over a fixed number of shard stores under one base
 * directory and serves the whole set in key order. The first test writes 30 keys over three
 * shards, deletes and rewrites some, and checks counts, ordered top, tail and range searches,
 * paging, cancelled search, file and shard statistics and closed-store errors, both before and
 * after reopening. Route options send a key to a chosen shard instead of its own, auto-increment
 * keys are 19-digit zero-padded numbers that carry on after reopening, and opening is refused when
 * the shard count or auto-increment setting differs or a shard's manifest is unreadable.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.assertPaging;
import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.keys;
import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.range;
import static org.junit.jupiter.api.Assertions.*;

class SimpleShardFileIOTest {

    @TempDir
    File dir;

    @Test
    void shardsSpreadKeysAndServeThemInKeyOrderAcrossReopen() throws Exception {
        String base = dir.getPath();
        SimpleShardFileIO io = new SimpleShardFileIO(base, 3);
        for (int i = 10; i < 40; i++) {
            io.put("k" + i, Util.mapOf("i", i), Util.utf8("v" + i));
        }
        io.delete("k12");
        io.put("k13", null, Util.utf8("new"));
        for (int round = 0; round < 2; round++) {
            for (ILayeredFileIO shard : io.layeredFileIOList) {
                assertTrue(shard.count() > 0, "every shard holds keys");
            }
            // 30 keys k10 to k39, minus the deleted k12, gives 29; rewriting k13 does not add a
            // key.
            assertEquals(29, io.count());
            assertEquals("new", Util.utf8(io.get("k13").data()));
            assertEquals(14, io.get("k14", false).meta().get("i"));
            assertNull(io.get("k12"));
            // The lowest keys come from different shards yet arrive merged in order, with the
            // deleted k12 left out.
            assertEquals("k10,k11,k13", keys(io.top(3)));
            assertEquals("k39,k38", keys(io.tail(2)));
            assertEquals("k13,k14", keys(io.searchAfter("k11", false, 2)));
            // Inclusive backward from k13 skips the deleted k12 and reaches k11.
            assertEquals("k13,k11", keys(io.searchBefore("k13", true, 2)));
            assertPaging(io, range(10, 40, 12), 4);
            List<String> seen = new ArrayList<>();
            io.search((row, ctx) -> {
                seen.add(row.key());
                if (seen.size() == 5) {
                    ctx.cancel();
                }
            });
            // Cancelling after the fifth row must stop the scan in all shards, not just the shard
            // that delivered it.
            assertEquals(5, seen.size(), "search stops in every shard once cancelled");
            FileIO.FileStat stat = io.diskFileStat().fileStat();
            assertTrue(stat.getSumValidByteSize() > 0);
            assertEquals(stat.getFileList().stream().filter(FileIO.FileStat.File::isValid)
                    .mapToLong(FileIO.FileStat.File::getByteSize).sum(), stat.getSumValidByteSize());
            // The listed files must come from exactly three distinct shards.
            assertEquals(3, stat.getFileList().stream().mapToInt(FileIO.FileStat.File::getShard).distinct().count());
            List<FileIO.ShardFileIO.ShardStat> shardStats = io.stat();
            assertEquals(3, shardStats.size());
            assertEquals(2, shardStats.get(2).getShard());
            assertFalse(shardStats.get(2).getFileStat().getFileList().isEmpty());
            io.close();
            SimpleShardFileIO closed = io;
            // A closed store throws DBOpeException on reads.
            assertThrows(DBOpeException.class, () -> closed.get("k10"));
            io = new SimpleShardFileIO(base, 3);
        }
        // rows of all shards; a rewrite in the same region replaces the row it follows
        assertTrue(io.entrySumCount() >= 30);
        // Only k12 was deleted, once, so exactly one delete row remains across the shards.
        assertEquals(1, io.entryDelCount());
        io.close();
        // Reopening the same directory with 2 shards instead of 3 is refused.
        assertThrows(DBOpeException.class, () -> new SimpleShardFileIO(base, 2));
    }

    @Test
    void routesPickTheShardForWritesAndReads() throws Exception {
        SimpleShardFileIO io = new SimpleShardFileIO(dir.getPath(), 4);
        String key = "k1";
        String route = "r0";
        // Appends "x" until the route hashes to a shard other than those of k1 and k2, so a routed
        // k1 lies where neither plain key would be looked for.
        while (Util.shard(route, 4) == Util.shard(key, 4) || Util.shard(route, 4) == Util.shard("k2", 4)) {
            route = route + "x";
        }
        FileIO.ShardFileIO.Options options = FileIO.ShardFileIO.Options.fromRoute(route);
        io.put(key, null, Util.utf8("routed"), options);
        // An empty route behaves like no route, so k2 is stored in its own shard and a plain get
        // finds it.
        io.put("k2", null, Util.utf8("plain"), FileIO.ShardFileIO.Options.fromRoute(""));
        assertEquals("routed", Util.utf8(io.get(key, options).data()));
        // A get without the route looks only in k1's own shard, where k1 was never written.
        assertNull(io.get(key), "without the route the key's own shard is asked");
        assertEquals("plain", Util.utf8(io.get("k2").data()));
        // With the route, top, searchAfter and tail see only the routed shard, which holds just
        // k1.
        assertEquals("k1", keys(io.top(5, options)));
        assertEquals("k1", keys(io.searchAfter("a", true, 5, options)));
        assertEquals("k1", keys(io.tail(5, options)));
        // A null route covers all shards, so both k1 and k2 appear in key order.
        assertEquals("k1,k2", keys(io.top(5, FileIO.ShardFileIO.Options.fromRoute(null))));
        List<String> seen = new ArrayList<>();
        io.search((row, ctx) -> seen.add(row.key()), options);
        assertEquals("[k1]", seen.toString());
        FileIO.CompareAndSetResult r = io.compareAndSet(key, (current, op) ->
                op.update().data(Util.utf8("cas")).thenGet(true), options);
        assertEquals("cas", Util.utf8(r.get().data()));
        // Without the route compareAndSet looks in k1's own shard, finds no row and throws.
        assertThrows(DBOpeException.class, () -> io.compareAndSet(key, (current, op) -> op.noop()));
        io.delete(key, options);
        assertNull(io.get(key, options));
        // A keyless put is refused unless auto-increment is on.
        assertThrows(DBOpeException.class, () -> io.put(null, new byte[0]), "keys are needed without autoIncrement");
        io.close();
    }

    @Test
    void keylessPutWithOptionsNeedsAutoIncrement() throws Exception {
        SimpleShardFileIO io = new SimpleShardFileIO(dir.getPath(), 2);
        // A key shaped like an auto-increment key can still be written explicitly when
        // auto-increment is off.
        io.put(Util.leftPad(1, 19), null, Util.utf8("mine"));
        // Passing options does not get round the rule: a keyless put still throws without
        // auto-increment.
        assertThrows(DBOpeException.class, () -> io.put(null, new byte[0], FileIO.ShardFileIO.Options.fromRoute(null)));
        assertEquals("mine", Util.utf8(io.get(Util.leftPad(1, 19)).data()));
        io.close();
    }

    @Test
    void autoIncrementKeysGoOnAfterReopen() throws Exception {
        SimpleShardFileIO.Conf conf = new SimpleShardFileIO.Conf();
        conf.setShardCount(2);
        conf.setAutoIncrement(true);
        SimpleShardFileIO io = new SimpleShardFileIO(dir.getPath(), conf);
        for (int i = 1; i <= 3; i++) {
            // Auto-increment keys start at 1 and are zero-padded to 19 digits, so the first three
            // puts get 1, 2 and 3.
            assertEquals(Util.leftPad(i, 19), io.put(null, Util.utf8("v" + i)).key());
        }
        io.close();
        io = new SimpleShardFileIO(dir.getPath(), conf);
        // The counter is restored on reopen, so the next key is 4 rather than 1.
        assertEquals(Util.leftPad(4, 19), io.put(null, new byte[0]).key());
        assertEquals("v3", Util.utf8(io.get(Util.leftPad(3, 19)).data()));
        io.close();
        conf.setAutoIncrement(false);
        // A store created with auto-increment cannot be reopened with it turned off.
        assertThrows(DBOpeException.class, () -> new SimpleShardFileIO(dir.getPath(), conf));
    }

    @Test
    void aShardThatCannotOpenFailsTheWholeOpen() throws Exception {
        SimpleShardFileIO io = new SimpleShardFileIO(dir.getPath(), 2);
        io.put("a", null, new byte[]{1});
        io.close();
        File manifest = new File(dir, "1/" + LayeredFileIO.MF_IOM);
        // The manifest of shard 1 is replaced with cut-off JSON, which that shard cannot parse
        // when it opens.
        Util.writeAtomic(manifest, Util.utf8("{\"fileInfoList\":[{\"fileIn"));
        // One unreadable shard makes the whole sharded open throw rather than serve only the
        // readable shards.
        assertThrows(RuntimeException.class, () -> new SimpleShardFileIO(dir.getPath(), 2));
    }
}
