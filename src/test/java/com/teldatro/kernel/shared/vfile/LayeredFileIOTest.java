/*
 * Tests LayeredFileIO, a key store built from segments. Writes go to a writable segment that rolls
 * to a new one once its disk size is used, and fsyncWritableSegment seals it. Merges fold sealed
 * segments together, keep only the newest value per key, and drop tombstones only when they
 * include the bottom segment. Other tests cover snapshots that keep their view, compareAndSet
 * across layers, dropping the oldest segment, refused opens (second opener, compressed mismatch,
 * torn manifest), and auto-increment keys. Paging and key helpers come from SimpleFileIOTest.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.assertPaging;
import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.keys;
import static com.teldatro.kernel.shared.vfile.SimpleFileIOTest.range;
import static org.junit.jupiter.api.Assertions.*;

class LayeredFileIOTest {

    @TempDir
    File dir;

    /** Conf.defaultConf() with the background merge held off, so merges run only when a test asks. */
    static LayeredFileIO.Conf conf() {
        LayeredFileIO.Conf conf = LayeredFileIO.Conf.defaultConf();
        conf.setDelayStartMergeTimeMs(600_000);
        return conf;
    }

    /**
     * Counts only files marked as valid data, so manifests and retired files are left out.
     */
    static long dataFiles(FileIO fileIO) {
        return fileIO.diskFileStat().fileStat().getFileList().stream().filter(f -> f.isData() && f.isValid()).count();
    }

    @Test
    void storeWorksAcrossRolledSegmentsAndReopen() throws Exception {
        String base = dir.getPath();
        LayeredFileIO.Conf conf = conf();
        conf.setWalDiskSizeMb(2);
        conf.setWalBufferSizeMb(1);
        Random random = new Random(1);
        LayeredFileIO io = new LayeredFileIO(base, conf);
        List<byte[]> values = new ArrayList<>();
        // 20 values of 150 KB, about 3 MB in total, cannot fit one 2 MB segment.
        for (int i = 10; i < 30; i++) {
            byte[] v = new byte[150 * 1024];
            random.nextBytes(v);
            values.add(v);
            io.put("k" + i, Util.mapOf("i", i), v);
        }
        assertTrue(dataFiles(io) >= 2, "a small walDiskSizeMb rolls segments");
        io.put("k10", Util.mapOf("i", 100), Util.utf8("new"));
        io.delete("k11");
        // Round 0 checks the live store; round 1 repeats the same checks after close and reopen.
        for (int round = 0; round < 2; round++) {
            assertEquals("new", Util.utf8(io.get("k10").data()));
            assertEquals(100, io.get("k10", false).meta().get("i"));
            assertArrayEquals(values.get(19), io.get("k29").data());
            assertNull(io.get("k11"));
            // 20 keys minus the deleted k11 gives 19.
            assertEquals(19, io.count());
            assertEquals("k10,k12", keys(io.top(2)));
            assertEquals("k29,k28", keys(io.tail(2)));
            assertEquals("k12,k13", keys(io.searchAfter("k10", false, 2)));
            // Inclusive from k12 going down skips the deleted k11, giving k12 then k10.
            assertEquals("k12,k10", keys(io.searchBefore("k12", true, 2)));
            assertPaging(io, range(10, 30, 11), 3);
            List<String> seen = new ArrayList<>();
            io.search((row, ctx) -> {
                seen.add(row.key());
                if (seen.size() == 5) {
                    ctx.cancel();
                }
            });
            assertEquals(5, seen.size());
            FileIO.FileStat stat = io.diskFileStat().fileStat();
            // The reported valid size must equal the sum of the sizes of the files marked valid.
            assertEquals(stat.getFileList().stream().filter(FileIO.FileStat.File::isValid)
                    .mapToLong(FileIO.FileStat.File::getByteSize).sum(), stat.getSumValidByteSize());
            assertTrue(stat.getSumValidByteSize() > 800 * 1024, "a sealed segment is nearly full");
            assertTrue(stat.getFileList().stream().anyMatch(FileIO.FileStat.File::isManifest));
            io.close();
            // A lambda needs an effectively final variable, and io is reassigned just below.
            LayeredFileIO closed = io;
            // A closed store throws on reads instead of returning stale data.
            assertThrows(DBOpeException.class, () -> closed.get("k10"));
            io = new LayeredFileIO(base, conf);
        }
        io.close();
    }

    static String key(int i) {
        return String.format("k%04d", i);
    }

    @Test
    void mergeKeepsLiveKeysDropsDeletedOnesAndPagesEveryKeyOnce() throws Exception {
        String base = dir.getPath();
        LayeredFileIO io = new LayeredFileIO(base, conf());
        // more keys than sparseIfMinCount, so the merged segment is sorted and sparse
        int n = 1200;
        for (int i = 0; i < n; i++) {
            io.put(key(i), null, Util.utf8("v" + i));
        }
        io.fsyncWritableSegment();
        List<String> live = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Every 7th key is rewritten and keys with i % 11 == 5 are deleted. That deletes 109
            // keys (5, 16, … 1193), so 1091 stay live.
            if (i % 7 == 0) {
                io.put(key(i), Util.mapOf("new", true), Util.utf8("new" + i));
            }
            if (i % 11 == 5) {
                io.delete(key(i));
            } else {
                live.add(key(i));
            }
        }
        io.fsyncWritableSegment();
        // Two sealed segments plus the writable one.
        assertEquals(3, dataFiles(io));
        io.merge();
        assertEquals(2, dataFiles(io), "all segments but the writable one fold into one");
        assertEquals(0, io.entryDelCount(), "a merge from the bottom drops tombstones");
        assertEquals(live.size(), io.entrySumCount());
        ILayeredFileIO.LayeredStat stat = io.stat();
        // The stat keeps the finished merge with status COMMITTED.
        assertEquals(1, stat.getMergingCount());
        assertEquals("COMMITTED", stat.getMergingList().get(0).getStatus());
        assertFalse(stat.getRegionFsyncingList().isEmpty());
        assertEquals(2, stat.getDiskBufferStat().getFileBufferStatList().size());
        for (int round = 0; round < 3; round++) {
            assertEquals(live.size(), io.count());
            // key 7 was rewritten, key 8 was not, and key 1193 (1193 % 11 = 5) was deleted.
            assertEquals("new7", Util.utf8(io.get(key(7)).data()));
            assertEquals("v8", Util.utf8(io.get(key(8)).data()));
            assertNull(io.get(key(5)));
            assertNull(io.get(key(1193)));
            assertPaging(io, live, 34);
            if (round == 0) {
                // a new key and a tombstone over a merged key, sealed, then all folded into one
                io.put(key(n), null, new byte[0]);
                live.add(key(n));
                io.delete(key(9));
                live.remove(key(9));
                io.fsyncWritableSegment();
                io.forceMerge2One();
                assertEquals(2, dataFiles(io));
                assertEquals(0, io.entryDelCount());
                assertEquals(live.size(), io.entrySumCount());
            } else {
                // Rounds 1 and 2 reopen the store and repeat the checks on the merged files.
                io.close();
                io = new LayeredFileIO(base, conf());
            }
        }
        io.close();
    }

    @Test
    void tombstoneSurvivesAMergeThatIsNotFromTheBottom() throws Exception {
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf());
        io.put("a", null, new byte[]{1});
        io.put("b", null, new byte[]{2});
        io.fsyncWritableSegment();
        io.delete("a");
        io.fsyncWritableSegment();
        io.put("c", null, new byte[]{3});
        io.fsyncWritableSegment();
        // A merge that leaves the bottom segment out must keep the tombstone, because the bottom
        // segment still holds "a".
        io.mergeOnly4Test("SegmentIndex:1:2");
        assertEquals(3, dataFiles(io));
        assertNull(io.get("a"));
        assertEquals(1, io.entryDelCount());
        assertEquals("b,c", keys(io.top(5)));
        // Folding everything, the bottom segment included, finally drops the tombstone.
        io.forceMerge2One();
        assertNull(io.get("a"));
        assertEquals(0, io.entryDelCount());
        assertEquals(2, io.count());
        io.close();
    }

    @Test
    void compareAndSetSeesTheNewestLayer() throws Exception {
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf());
        io.put("a", Util.mapOf("n", 1), Util.utf8("one"));
        io.fsyncWritableSegment();
        // The current value comes from a sealed segment, not the writable one.
        FileIO.CompareAndSetResult r = io.compareAndSet("a", (current, op) -> {
            assertEquals("one", Util.utf8(current.data()));
            return op.update().meta(Util.mapOf("n", 2)).data(Util.utf8("two")).thenGet(true);
        });
        assertEquals("two", Util.utf8(r.get().data()));
        assertTrue(io.compareAndSet("a", (current, op) -> {
            assertEquals(2, current.meta().get("n"));
            return op.noop();
        }).noop());
        assertEquals("a", io.compareAndSet("a", (current, op) -> op.delete()).deleted().key());
        assertNull(io.get("a"));
        // compareAndSet on a missing key throws DBOpeException instead of calling the callback
        // with nothing.
        assertThrows(DBOpeException.class, () -> io.compareAndSet("a", (current, op) -> op.noop()));
        io.close();
    }

    @Test
    void compareAndSetThenGetSeesAPutThatRolledTheSegment() throws Exception {
        LayeredFileIO.Conf conf = conf();
        conf.setWalDiskSizeMb(2);
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf);
        // more than the free space of a fresh 2 MB segment (1 MB of it is kept back)
        byte[] big = new byte[1100 * 1024];
        new Random(1).nextBytes(big);
        io.put("a", null, Util.utf8("old"));
        long before = dataFiles(io);
        // thenGet must return the new value even though the put moved it into a new segment.
        FileIO.CompareAndSetResult r = io.compareAndSet("a", (current, op) -> op.update().data(big).thenGet(true));
        assertEquals(before + 1, dataFiles(io), "the put rolled a new segment");
        assertArrayEquals(big, r.get().data());
        io.close();
    }

    @Test
    void snapshotKeepsItsViewWhileTheStoreMovesOn() throws Exception {
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf());
        for (int i = 10; i < 20; i++) {
            io.put("k" + i, null, Util.utf8("v" + i));
        }
        LayeredFileIO.SnapshotImpl snapshot = io.snapshot(5, false);
        io.put("k20", null, new byte[0]);
        io.put("k10", null, Util.utf8("changed"));
        io.delete("k11");
        // The snapshot still sees the 10 original keys and values; the later put, update and
        // delete reach only io.
        assertEquals(10, snapshot.count());
        assertEquals("v10", Util.utf8(snapshot.get("k10").data()));
        assertNotNull(snapshot.get("k11"));
        assertNull(snapshot.get("k20"));
        assertEquals("k18,k19", keys(snapshot.searchAfter("k17", false, 5)));
        assertEquals("k19", keys(snapshot.tail(1)));
        assertPaging(snapshot, range(10, 20), 3);
        // A snapshot is read-only.
        assertThrows(UnsupportedOperationException.class, () -> snapshot.put("x", null, new byte[0]));
        // io has 10 keys too: k20 added and k11 deleted.
        assertEquals(10, io.count());
        assertEquals("changed", Util.utf8(io.get("k10").data()));
        snapshot.releaseSnapshot();
        io.close();
    }

    @Test
    void deleteFirstSegmentDropsTheOldestWhenThePredicateAgrees() throws Exception {
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf());
        io.put("a1", null, new byte[0]);
        io.put("a2", null, new byte[0]);
        io.fsyncWritableSegment();
        io.put("b", null, new byte[0]);
        io.put("a2", null, new byte[]{2});
        io.fsyncWritableSegment();
        // Two sealed segments plus the writable one make 3 data files, and the store keeps at
        // least that many, so the predicate is not even asked.
        assertFalse(io.deleteFirstSegment(seek -> true), "3 segments or fewer are kept");
        io.put("c", null, new byte[0]);
        io.fsyncWritableSegment();
        List<String> seen = new ArrayList<>();
        assertFalse(io.deleteFirstSegment(seek -> {
            seen.add(seek.segmentNum() + ":" + seek.first().key() + ":" + seek.last().key() + ":" + seek.merged());
            return false;
        }));
        // The predicate sees the oldest segment, number 0, with first key a1 and last key a2, not
        // yet merged; returning false keeps it.
        assertEquals(Collections.singletonList("0:a1:a2:false"), seen);
        assertEquals(4, io.count());
        assertTrue(io.deleteFirstSegment(seek -> true));
        assertEquals(3, dataFiles(io));
        assertNull(io.get("a1"));
        // a1 is gone with segment 0, but a2 keeps its newer value from the next segment.
        assertArrayEquals(new byte[]{2}, io.get("a2").data());
        io.close();
        io = new LayeredFileIO(dir.getPath(), conf());
        assertEquals("a2,b,c", keys(io.top(5)));
        io.close();
    }

    @Test
    void deleteFirstSegmentLeavesTheSegmentsOfAnOpenSnapshot() throws Exception {
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf());
        for (String k : new String[]{"a", "b", "c"}) {
            io.put(k, null, Util.utf8(k));
            io.fsyncWritableSegment();
        }
        LayeredFileIO.SnapshotImpl snapshot = io.snapshot(5, false);
        // There are 4 data files here, so the refusal comes from the open snapshot, which still
        // reads segment 0.
        assertFalse(io.deleteFirstSegment(seek -> true));
        assertEquals("a", Util.utf8(snapshot.get("a").data()));
        snapshot.releaseSnapshot();
        io.close();
    }

    @Test
    void openRefusesALockedForeignOrTornStore() throws Exception {
        String base = dir.getPath();
        LayeredFileIO io = new LayeredFileIO(base, conf());
        io.put("a", null, new byte[]{1});
        // The folder is locked while one instance has it open.
        assertThrows(DBOpeException.class, () -> new LayeredFileIO(base, conf()), "one opener per folder");
        io.close();
        LayeredFileIO.Conf plain = conf();
        plain.setCompressed(false);
        // The compressed setting must match the existing store.
        assertThrows(DBOpeException.class, () -> new LayeredFileIO(base, plain));
        File manifest = new File(dir, LayeredFileIO.MF_IOM);
        byte[] bytes = Util.read(manifest);
        // Halving the manifest makes the open fail; writing the original bytes back makes it open
        // with the data intact.
        Util.writeAtomic(manifest, java.util.Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(RuntimeException.class, () -> new LayeredFileIO(base, conf()));
        Util.writeAtomic(manifest, bytes);
        io = new LayeredFileIO(base, conf());
        assertArrayEquals(new byte[]{1}, io.get("a").data());
        io.close();
    }

    @Test
    void autoIncrementKeysAreNumberedAndGoOnAfterReopen() throws Exception {
        LayeredFileIO.Conf conf = conf();
        conf.setAutoIncrement(true);
        LayeredFileIO io = new LayeredFileIO(dir.getPath(), conf);
        // A null key gets the next number, left-padded to 19 characters. The explicit key "7" is
        // padded too and moves the counter, so the next null key is 8, and after reopen it is 9.
        assertEquals(Util.leftPad(1, 19), io.put(null, Util.utf8("one")).key());
        assertEquals(Util.leftPad(7, 19), io.put("7", null, Util.utf8("seven")).key());
        assertEquals(Util.leftPad(8, 19), io.put(null, new byte[0]).key());
        io.close();
        io = new LayeredFileIO(dir.getPath(), conf);
        assertEquals(Util.leftPad(9, 19), io.put(null, new byte[0]).key());
        assertEquals("seven", Util.utf8(io.get(Util.leftPad(7, 19)).data()));
        io.close();
        // A store created with auto-increment refuses to open without it.
        assertThrows(DBOpeException.class, () -> new LayeredFileIO(dir.getPath(), conf()));
    }
}
