/*
 * Exercises the single-file SimpleFileIO store: keyed and generated-key puts, deletes, reads with
 * and without data, ordered top, tail and range searches, reopening, read-only mode,
 * compareAndSet, search cancellation, sorted sparse files and refusal of a mismatched or truncated
 * file. The static helpers keys, range and assertPaging are also imported by the sharded store's
 * tests, so a change to them affects both classes. Every store is built through conf, so the
 * writer and each later reopen agree on the row-region setting and differ only in compression.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SimpleFileIOTest {

    @TempDir
    File dir;

    /**
     * Joins the result keys with commas so a whole page is checked as one string; an empty page
     * gives "".
     */
    static String keys(List<FileIO.FileGetResult> list) {
        return list.stream().map(FileIO.FileGetResult::key).collect(Collectors.joining(","));
    }

    /**
     * Keys run from "k"+from up to "k"+(to-1), leaving out each listed number; range(10, 30, 12,
     * 25) gives 18 keys, k10 to k29 without k12 and k25.
     */
    static List<String> range(int from, int to, int... skip) {
        List<String> list = new ArrayList<>();
        outer:
        for (int i = from; i < to; i++) {
            for (int s : skip) {
                // Jumps to the next i, so a skipped number is never added.
                if (s == i) continue outer;
            }
            list.add("k" + i);
        }
        return list;
    }

    /** Pages forward with searchAfter and back with searchBefore over the "k" keys; each comes once. */
    static void assertPaging(Snapshot s, List<String> expected, int page) {
        Predicate<String> isK = k -> k.startsWith("k");
        List<String> seen = new ArrayList<>();
        // "a" sorts before every "k" key, so the first inclusive page starts at the lowest key.
        List<FileIO.FileGetResult> p = s.searchAfter("a", true, page, isK);
        while (!p.isEmpty()) {
            p.forEach(r -> seen.add(r.key()));
            // Each later page starts exclusively after the previous page's last key, so no key is
            // returned twice; an empty page ends the walk.
            p = s.searchAfter(p.get(p.size() - 1).key(), false, page, isK);
        }
        assertEquals(expected, seen);
        seen.clear();
        // "l" sorts after every "k" key, so backward paging starts from the highest key and must
        // see the forward list reversed.
        p = s.searchBefore("l", true, page, isK);
        while (!p.isEmpty()) {
            p.forEach(r -> seen.add(r.key()));
            p = s.searchBefore(p.get(p.size() - 1).key(), false, page, isK);
        }
        List<String> reversed = new ArrayList<>(expected);
        Collections.reverse(reversed);
        assertEquals(reversed, seen);
    }

    static SimpleFileIO.Conf conf(boolean compressed) {
        SimpleFileIO.Conf conf = SimpleFileIO.Conf.defaultConf();
        conf.setCompressed(compressed);
        conf.setRowRegion(4);
        return conf;
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void storeServesReadsWritesAndSearchesAcrossReopen(boolean compressed) throws Exception {
        String path = new File(dir, "f").getPath();
        SimpleFileIO io = new SimpleFileIO("t", path, conf(compressed), false);
        for (int i = 10; i < 30; i++) {
            io.put("k" + i, Util.mapOf("i", i), Util.utf8("v" + i));
            if (i == 19) {
                // The commit after k19 means the checks below meet rows committed to disk and rows
                // written after the commit.
                io.commitAndFsync(false, false, false);
            }
        }
        io.put("k11", Util.mapOf("i", 111), Util.utf8("new"));
        // A put without a key makes up its own key; the assertions only require it to be non-empty
        // and to sort before "k10".
        String generated = io.put(Util.mapOf("g", true), new byte[]{7}).key();
        assertNotEquals("", generated);
        io.delete("k12");
        io.delete("k25");
        // Round 0 reads the open store, round 1 reads it after close and reopen, so every value
        // must survive persistence.
        for (int round = 0; round < 2; round++) {
            FileIO.FileGetResult got = io.get("k11");
            assertEquals("new", Util.utf8(got.data()));
            assertEquals(111, got.meta().get("i"));
            FileIO.FileGetResult noData = io.get("k13", false);
            assertEquals(13, noData.meta().get("i"));
            // Reading with the data flag false returns only meta, and asking that result for data
            // throws.
            assertThrows(UnsupportedOperationException.class, noData::data);
            assertArrayEquals(new byte[]{7}, io.get(generated).data());
            assertNull(io.get("k12"));
            assertNull(io.get("nope"));
            // 20 keyed rows plus the generated one, minus the deleted k12 and k25, leaves 19.
            assertEquals(19, io.count());
            assertEquals(generated + ",k10", keys(io.top(2)));
            assertEquals("k29,k28", keys(io.tail(2)));
            // The exclusive start drops k11 and the deleted k12 is skipped, so the page is k13,
            // k14.
            assertEquals("k13,k14", keys(io.searchAfter("k11", false, 2)));
            assertEquals("k11,k13", keys(io.searchAfter("k11", true, 2)));
            // k25 is deleted, so even an inclusive backward search starts at k24.
            assertEquals("k24,k23", keys(io.searchBefore("k25", true, 2)));
            // The predicate removes k17 without using up a slot, so two results still come back.
            assertEquals("k16,k18", keys(io.searchAfter("k15", false, 2, k -> !k.equals("k17"))));
            assertPaging(io, range(10, 30, 12, 25), 3);
            FileIO.FileStat stat = io.diskFileStat().fileStat();
            // The reported byte size equals the file's length on disk, and all of it counts as
            // valid.
            assertEquals(new File(path).length(), stat.getSumByteSize());
            assertEquals(stat.getSumByteSize(), stat.getSumValidByteSize());
            assertEquals("f", stat.getFileList().get(0).getName());
            io.close();
            // After the loop io is the instance from the second reopen.
            io = new SimpleFileIO("t", path, conf(compressed), false);
        }
        // once everything is on disk the raw entry counts cover each written row
        assertEquals(24, io.entrySumCount());
        assertEquals(2, io.entryDelCount());
        assertEquals(22, io.entryCountExcludeDel());
        io.close();
        SimpleFileIO ro = new SimpleFileIO("t", path, conf(compressed), true);
        assertEquals(19, ro.count());
        // A read-only open refuses writes with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> ro.put("x", null, new byte[0]));
        ro.close();
    }

    @Test
    void compareAndSetUpdatesDeletesOrLeavesAlone() throws Exception {
        SimpleFileIO io = new SimpleFileIO("t", new File(dir, "f").getPath(), conf(true), false);
        io.put("a", Util.mapOf("n", 1), Util.utf8("one"));
        FileIO.CompareAndSetResult r = io.compareAndSet("a", (current, op) -> {
            assertEquals("one", Util.utf8(current.data()));
            // The update replaces meta and data, and thenGet(true) makes r.get() return the row as
            // it is after the update.
            return op.update().meta(Util.mapOf("n", 2)).data(Util.utf8("two")).thenGet(true);
        });
        assertFalse(r.noop());
        assertEquals("a", r.updated().key());
        assertEquals("two", Util.utf8(r.get().data()));
        assertEquals(2, io.get("a").meta().get("n"));
        r = io.compareAndSet("a", (current, op) -> op.noop());
        assertTrue(r.noop());
        assertEquals("two", Util.utf8(io.get("a").data()));
        r = io.compareAndSet("a", (current, op) -> op.delete());
        assertEquals("a", r.deleted().key());
        assertNull(io.get("a"));
        // After the delete, compareAndSet treats the key as absent and throws, just as for a key
        // never written.
        assertThrows(DBOpeException.class, () -> io.compareAndSet("a", (current, op) -> op.noop()), "a deleted key is missing");
        assertThrows(DBOpeException.class, () -> io.compareAndSet("missing", (current, op) -> op.noop()));
        // A key of 129 characters is refused by put.
        assertThrows(DBOpeException.class, () -> io.put(String.join("", Collections.nCopies(129, "x")), null, new byte[0]));
        io.close();
    }

    @Test
    void searchStopsWhenListenerCancels() throws Exception {
        SimpleFileIO io = new SimpleFileIO("t", new File(dir, "f").getPath(), conf(true), false);
        for (int i = 10; i < 30; i++) {
            io.put("k" + i, null, new byte[]{(byte) i});
            if (i == 19) {
                io.commitAndFsync(false, false, false);
            }
        }
        io.delete("k11");
        // Stopping at 15 runs past the ten rows committed after k19, so cancelling must also stop
        // the scan in rows written after the commit.
        for (int stopAt : new int[]{3, 15}) {
            List<String> seen = new ArrayList<>();
            io.search((row, ctx) -> {
                seen.add(row.key());
                // Each row's single data byte was written as its key number, so this checks that
                // data stays paired with the right key.
                assertEquals(Integer.parseInt(row.key().substring(1)), row.data()[0]);
                if (seen.size() == stopAt) {
                    ctx.cancel();
                }
            });
            assertEquals(stopAt, seen.size());
        }
        List<String> all = new ArrayList<>();
        io.search((row, ctx) -> all.add(row.key()));
        // The search order is not asserted, so the keys are sorted first; two-digit keys sort the
        // same as their numbers.
        Collections.sort(all);
        assertEquals(range(10, 30, 11), all);
        io.close();
    }

    @Test
    void sortedSparseFileSearchesFromEveryRegion() throws Exception {
        // merging writes files like this: keys in order, only each region's first key indexed
        String path = new File(dir, "s").getPath();
        SimpleFileIO.Conf conf = conf(true);
        conf.setSorted(true);
        conf.setSparse(true);
        SimpleFileIO io = new SimpleFileIO("t", path, conf, false);
        for (int i = 10; i < 30; i++) {
            io.put("k" + i, null, Util.utf8("v" + i));
        }
        io.close();
        SimpleFileIO ro = new SimpleFileIO("t", path, conf, true);
        // regions start at k10, k15, k20, k25
        assertEquals("k11,k12,k13,k14,k15", keys(ro.searchAfter("k10", false, 5)));
        assertEquals("k16,k17", keys(ro.searchAfter("k15", false, 2)));
        assertEquals("k10,k11", keys(ro.searchAfter("a", true, 2)));
        // "a" is not a key, so exclusive and inclusive starts give the same page.
        assertEquals("k10,k11", keys(ro.searchAfter("a", false, 2)));
        // k12 is not indexed in a sparse file, so the search has to find it inside the region that
        // starts at k10.
        assertEquals("k13,k14,k15", keys(ro.searchAfter("k12", false, 3)));
        assertEquals("k20,k21", keys(ro.searchAfter("k20", true, 2)));
        // k29 is the last key, so nothing follows it.
        assertEquals("", keys(ro.searchAfter("k29", false, 2)));
        assertEquals("k14,k13", keys(ro.searchBefore("k15", false, 2)));
        assertEquals("k15,k14", keys(ro.searchBefore("k15", true, 2)));
        assertEquals("", keys(ro.searchBefore("a", true, 2)));
        assertEquals("v17", Util.utf8(ro.get("k17").data()));
        assertNull(ro.get("k30"));
        assertEquals(20, ro.count());
        assertPaging(ro, range(10, 30), 4);
        ro.close();
    }

    @Test
    void refusesForeignOrTornFileOnOpen() throws Exception {
        String path = new File(dir, "f").getPath();
        SimpleFileIO io = new SimpleFileIO("t", path, conf(true), false);
        io.put("a", null, new byte[]{1});
        io.close();
        // A store opened under a different name than the one it was written with is refused.
        assertThrows(IllegalStateException.class, () -> new SimpleFileIO("other", path, conf(true), true));
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            // Cutting five bytes off the end leaves an incomplete file, which a read-only open
            // must refuse.
            raf.setLength(raf.length() - 5);
        }
        assertThrows(RuntimeException.class, () -> new SimpleFileIO("t", path, conf(true), true));
    }
}
