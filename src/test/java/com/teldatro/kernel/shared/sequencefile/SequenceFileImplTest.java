/*
 * Tests for SequenceFileImpl, an append-only file tied to a tag. The file starts with a 1024-byte
 * header, and each row is framed by 4 bytes before the payload and 8 more, so "r1" takes 14 bytes.
 * The tests cover scan, reopening, read-only mode, advancedScan positions, free size above 2 GiB,
 * and detection of a corrupt row. b and scan are shared with the other log tests.
 */
package com.teldatro.kernel.shared.sequencefile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SequenceFileImplTest {

    @TempDir
    File dir;

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Collects each row as a UTF-8 string in file order.
     */
    static List<String> scan(SequenceFile file) throws Exception {
        List<String> rows = new ArrayList<>();
        file.scan((bytes, off, len) -> rows.add(new String(bytes, off, len, StandardCharsets.UTF_8)));
        return rows;
    }

    @Test
    void appendScanAndReopen() throws Exception {
        String path = new File(dir, "seq.log").getPath();
        // The third argument is the size limit, 1 << 20 = 1 MiB; the two-argument form opens the
        // file read-only.
        SequenceFileImpl file = new SequenceFileImpl("t1", path, 1 << 20);
        // append returns the bytes written: 4 + 2 + 8 = 14 for "r1".
        assertEquals(4 + 2 + 8, file.append(b("r1")));
        file.append(b("row2"));
        file.fsync();
        assertEquals(Arrays.asList("r1", "row2"), scan(file));
        // appends after a scan still land at the end
        file.append(b("r3"));
        assertEquals(Arrays.asList("r1", "row2", "r3"), scan(file));
        file.close();

        SequenceFileImpl reopened = new SequenceFileImpl("t1", path, 1 << 20);
        // The reopened write position is the file length, so new rows follow the old ones.
        assertEquals(new File(path).length(), reopened.getWritePosition());
        reopened.append(b("r4"));
        reopened.close();
        SequenceFileImpl readonly = new SequenceFileImpl("t1", path);
        assertEquals(Arrays.asList("r1", "row2", "r3", "r4"), scan(readonly));
        // A file opened read-only refuses appends.
        assertThrows(RuntimeException.class, () -> readonly.append(b("x")));
        readonly.close();
        // a file written under another tag is refused
        assertThrows(IllegalStateException.class, () -> new SequenceFileImpl("t2", path, 1 << 20));
    }

    @Test
    void advancedScanPositionsResumeAndEnd() throws Exception {
        SequenceFileImpl file = new SequenceFileImpl("t", new File(dir, "a.log").getPath(), 1 << 20);
        for (String s : new String[]{"a", "bb", "ccc"}) {
            file.append(b(s));
        }
        List<long[]> pos = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        file.advancedScan(0, Long.MAX_VALUE, (bytes, off, len, start, end) -> {
            rows.add(new String(bytes, off, len, StandardCharsets.UTF_8));
            pos.add(new long[]{start, end});
        });
        assertEquals(Arrays.asList("a", "bb", "ccc"), rows);
        // The first row starts right after the header; "a" takes 4 + 1 + 8 = 13 bytes.
        assertEquals(1024, pos.get(0)[0]);
        assertEquals(1024 + 13, pos.get(0)[1]);
        // Rows are contiguous: each one starts where the one before it ends.
        assertEquals(pos.get(0)[1], pos.get(1)[0]);
        assertEquals(file.getWritePosition(), pos.get(2)[1]);

        // resume from the end of the first row; stop at a row ending past end, keep one ending at end
        rows.clear();
        // Scanning from 1037 to 1051 keeps "bb" (1037–1051, ending exactly at the limit) and skips
        // "ccc" (ending at 1066).
        file.advancedScan(pos.get(0)[1], pos.get(1)[1], (bytes, off, len, start, end) ->
                rows.add(new String(bytes, off, len, StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("bb"), rows);
        // the channel was put back: a later append is still found at the end
        file.append(b("d"));
        assertEquals(Arrays.asList("a", "bb", "ccc", "d"), scan(file));
        file.close();
    }

    @Test
    void freeSizeOfAFileAbove2GiB() throws Exception {
        // 3 GiB is above Integer.MAX_VALUE, so free size must be computed in long: 3221225472 −
        // 1024.
        SequenceFileImpl file = new SequenceFileImpl("t", new File(dir, "big.log").getPath(), 3L * 1024 * 1024 * 1024);
        assertEquals(3L * 1024 * 1024 * 1024 - 1024, file.freeSize());
        file.close();
    }

    @Test
    void corruptRowFailsScanAndReportsIt() throws Exception {
        String path = new File(dir, "c.log").getPath();
        SequenceFileImpl file = new SequenceFileImpl("t", path, 1 << 20);
        file.append(b("good"));
        file.append(b("bad!"));
        file.close();
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            // "good" fills 4 + 4 + 8 = 16 bytes, so offset 1044 is the first payload byte of
            // "bad!"; writing 'X' there makes the row differ from what was written.
            raf.seek(1024 + 16 + 4);
            raf.write('X');
        }
        SequenceFileImpl readonly = new SequenceFileImpl("t", path);
        List<String> rows = new ArrayList<>();
        boolean[] reported = {false};
        // The scan delivers the intact row, calls onException for the damaged one, and then
        // throws.
        assertThrows(RuntimeException.class, () -> readonly.scan(new SequenceFile.SequenceRowListener() {
            @Override
            public void onRow(byte[] bytes, int off, int len) {
                rows.add(new String(bytes, off, len, StandardCharsets.UTF_8));
            }

            @Override
            public void onException(java.nio.ByteBuffer mem, long pos, long size) {
                reported[0] = true;
            }
        }));
        assertEquals(Arrays.asList("good"), rows);
        assertTrue(reported[0]);
        readonly.close();
    }
}
