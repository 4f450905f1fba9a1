/*
 * Tests the three AppendLog implementations. AppendLogFileImpl keeps a tagged file of framed rows
 * that start after a 1024-byte header and can be scanned whole or by byte range.
 * BufferedAppendLogImpl holds rows in memory until commit, a buffer overflow, close, or a tick
 * after its interval. StringLogImpl groups strings into batch rows. The scan helper turns each
 * row, passed as buffer, offset and length, into a UTF-8 string.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.DBOpeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AppendLogTest {

    @TempDir
    File dir;

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> scan(AppendLog log) {
        List<String> rows = new ArrayList<>();
        log.scan((buf, off, len) -> rows.add(new String(buf, off, len, StandardCharsets.UTF_8)));
        return rows;
    }

    @Test
    void fileLogAppendsScansAndReopens() throws Exception {
        String path = new File(dir, "a.log").getPath();
        List<long[]> positions = new ArrayList<>();
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", path, 1 << 20, false, true)) {
            // append returns the bytes a row takes on disk: 5 payload bytes plus 12 bytes of
            // framing gives 17, so "world!" takes 18.
            assertEquals(4 + 5 + 8, log.append(b("hello")));
            log.append(b("world!"));
            log.fsync();
            // The first row starts after the 1024-byte header: 1024 + 17 + 18 = 1059 once both
            // rows are written.
            assertEquals(1024 + 17 + 18, log.getWritePosition());
            assertEquals(Arrays.asList("hello", "world!"), scan(log));
            // appends after a scan go on at the end
            log.append(b("x"));
            assertEquals(Arrays.asList("hello", "world!", "x"), scan(log));
            List<String> adv = new ArrayList<>();
            // advancedScan hands each row along with its start and end file offsets.
            log.advancedScan(0, Long.MAX_VALUE, (buf, off, len, s, e) -> {
                adv.add(new String(buf, off, len, StandardCharsets.UTF_8));
                positions.add(new long[]{s, e});
            });
            assertEquals(Arrays.asList("hello", "world!", "x"), adv);
            // "hello" spans 1024 to 1041, which is 17 bytes, the same number append returned.
            assertArrayEquals(new long[]{1024, 1041}, positions.get(0));
            assertArrayEquals(new long[]{1041, 1059}, positions.get(1));
        }
        // readonly reopen keeps the rows and the compressed flag of the header
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", path)) {
            assertTrue(log.compressed());
            assertEquals(Arrays.asList("hello", "world!", "x"), scan(log));
            // a range scan from a row boundary, stopping before a row that crosses end
            List<String> part = new ArrayList<>();
            // The range 1041..1059 is exactly the span of "world!"; "x" starts at 1059, the end of
            // the range, so it is left out.
            log.advancedScan(positions.get(1)[0], positions.get(1)[1], (buf, off, len, s, e) ->
                    part.add(new String(buf, off, len, StandardCharsets.UTF_8)));
            assertEquals(Arrays.asList("world!"), part);
            // A log opened with the two-argument constructor is read-only and refuses appends with
            // DBOpeException.
            assertThrows(DBOpeException.class, () -> log.append(b("no")));
        }
        // writable reopen appends after the existing rows; uncompressed files say so
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", path, 1 << 20)) {
            log.append(b("more"));
            assertEquals(Arrays.asList("hello", "world!", "x", "more"), scan(log));
        }
        String plain = new File(dir, "p.log").getPath();
        // A log created and closed without any rows; reopening it scans nothing.
        new AppendLog.AppendLogFileImpl("t", plain, 1 << 20).close();
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", plain)) {
            assertFalse(log.compressed());
            assertEquals(0, scan(log).size());
        }
    }

    @Test
    void fileLogRefusesForeignTagAndTornTail() throws Exception {
        String path = new File(dir, "a.log").getPath();
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", path, 1 << 20)) {
            log.append(b("one"));
            log.append(b("two"));
        }
        // The tag given at open must match the one stored in the file; "other" against "t" throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new AppendLog.AppendLogFileImpl("other", path));
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            // Cutting 3 bytes off the end leaves the last row incomplete; the file still opens,
            // but scanning reaches the torn row and throws.
            raf.setLength(raf.length() - 3);
        }
        try (AppendLog.AppendLogFileImpl log = new AppendLog.AppendLogFileImpl("t", path)) {
            assertThrows(RuntimeException.class, () -> scan(log));
        }
    }

    @Test
    void bufferedLogHoldsRowsUntilCommit() throws Exception {
        String path = new File(dir, "b.log").getPath();
        // 1 MB buffer, 2 MB on disk, and a 60 s interval, so no tick flush can happen while the
        // test runs.
        AppendLog.AppendLogConf conf = new AppendLog.AppendLogConf();
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(2);
        conf.setWalIntervalMs(60_000);
        AppendLog.BufferedAppendLogImpl log = new AppendLog.BufferedAppendLogImpl("t", path, conf);
        log.append(b("r1"));
        log.append(b("r2"));
        // Before commit the write position stays at the 1024-byte header and pending rows are not
        // visible to scan.
        assertEquals(1024, log.getWritePosition());
        assertEquals(0, scan(log).size());
        // Pending rows already count against free space: 2,097,152 - 1024 - 1024 - 2 × 14 =
        // 2,095,076, where each 2-byte row takes 2 + 12 bytes.
        assertEquals(2L * 1024 * 1024 - 1024 - 1024 - 2 * 14, log.freeSize4G());
        log.commit();
        // Commit writes both 14-byte rows: 1024 + 28 = 1052.
        assertEquals(1024 + 2 * 14, log.getWritePosition());
        assertEquals(Arrays.asList("r1", "r2"), scan(log));
        // a row that no longer fits the buffer flushes the pending rows first
        byte[] big = new byte[700 * 1024];
        log.append(b("r3"));
        // r3 plus one 700 KB row still fit the 1 MB buffer, so only r1 and r2 are visible.
        log.append(big);
        assertEquals(2, scan(log).size());
        // A second 700 KB row would make the buffer about 1.4 MB, so r3 and the first big row are
        // flushed first, which makes 4 visible rows.
        log.append(big);
        assertEquals(4, scan(log).size());
        // close writes the last pending big row, so a file reader later sees 5 rows.
        log.close();
        assertThrows(IllegalStateException.class, () -> log.append(b("late")));
        try (AppendLog.AppendLogFileImpl r = new AppendLog.AppendLogFileImpl("t", path)) {
            assertEquals(5, scan(r).size());
            assertTrue(r.compressed());
        }
    }

    @Test
    void bufferedLogFlushesOnTickAfterInterval() throws Exception {
        String path = new File(dir, "b.log").getPath();
        AppendLog.AppendLogConf conf = new AppendLog.AppendLogConf();
        conf.setWalBufferSizeMb(1);
        conf.setWalIntervalMs(500);
        conf.setCompressed(false);
        try (AppendLog.BufferedAppendLogImpl log = new AppendLog.BufferedAppendLogImpl("t", path, conf)) {
            log.append(b("r1"));
            // An empty array returns 0 and adds no row.
            assertEquals(0, log.append(new byte[0]));
            assertEquals(0, scan(log).size());
            long deadline = System.currentTimeMillis() + 3000;
            // Each append(null) gives the log a chance to tick; r1 appears only after the 500 ms
            // interval has passed, within a 3 s limit.
            while (scan(log).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
                log.append(null);
            }
            assertEquals(Arrays.asList("r1"), scan(log));
            assertFalse(log.compressed());
        }
    }

    @Test
    void stringLogBatchesAndScansBack() throws Exception {
        String path = new File(dir, "s.log").getPath();
        // Two strings per batch row, as the later comment lays out.
        AppendLog.StringLogImpl log = new AppendLog.StringLogImpl(path, 2, false);
        List<Long> positions = new ArrayList<>();
        for (String s : new String[]{"a", "b", "c", "d", "e"}) {
            positions.add(log.append(s));
        }
        List<String> seen = new ArrayList<>();
        // fsync writes the half-full batch [e], which is why "e" is scanned now and why "f" later
        // lands in a row of its own.
        log.fsync();
        log.scan(seen::add);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), seen);
        positions.add(log.append("f"));
        log.close();
        // each append returns where its batch's row starts: [a, b], [c, d], [e], [f]
        List<Long> rows = new ArrayList<>();
        // StringLogImpl stores its rows under the tag "log", so a plain file reader must open with
        // that tag.
        try (AppendLog.AppendLogFileImpl file = new AppendLog.AppendLogFileImpl("log", path)) {
            file.advancedScan(0, Long.MAX_VALUE, (buf, off, len, start, end) -> rows.add(start));
        }
        // Strings of one batch share a position: a and b get row 0's start, c and d row 1's, e row
        // 2's, and f row 3's.
        assertEquals(Arrays.asList(rows.get(0), rows.get(0), rows.get(1), rows.get(1), rows.get(2), rows.get(3)), positions);
        AppendLog.StringLogImpl ro = new AppendLog.StringLogImpl(path, true);
        seen.clear();
        ro.scan(seen::add);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), seen);
        // The read-only StringLogImpl rejects appends with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> ro.append("x"));
        ro.close();
    }
}
