/*
 * Tests for MixedTransLogImpl, which keeps appended rows in memory and writes them to a sequence
 * file on commit, on close, when the buffer cannot take the next row, or on an append after the
 * interval has passed. memory reads the buffered rows and onDisk reads what reached the file, so
 * each test can check where every row is.
 */
package com.teldatro.kernel.shared.sequencefile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.teldatro.kernel.shared.sequencefile.SequenceFileImplTest.b;
import static com.teldatro.kernel.shared.sequencefile.SequenceFileImplTest.scan;
import static org.junit.jupiter.api.Assertions.*;

class MixedTransLogImplTest {

    @TempDir
    File dir;

    /**
     * Builds a config with the given interval, a 1 MB buffer and an 8 MB disk size.
     */
    static TransLogConfig config(int intervalSec) {
        TransLogConfig config = new TransLogConfig();
        config.setWalIntervalSec(intervalSec);
        config.setWalBufferSizeMb(1);
        config.setWalDiskSizeMb(8);
        return config;
    }

    static List<String> memory(MixedTransLogImpl log) {
        List<String> rows = new ArrayList<>();
        log.scanOnMemory((bytes, off, len, start, end) -> rows.add(new String(bytes, off, len, StandardCharsets.UTF_8)));
        return rows;
    }

    List<String> onDisk(String path) throws Exception {
        // Opened read-only under the same "wal" tag and closed by try-with-resources.
        try (SequenceFileImpl file = new SequenceFileImpl("wal", path)) {
            return scan(file);
        }
    }

    @Test
    void rowsAreBufferedUntilCommitAndClose() throws Exception {
        String path = new File(dir, "wal.log").getPath();
        MixedTransLogImpl log = new MixedTransLogImpl("wal", path, config(60));
        // nothing buffered yet: no rows, no error
        assertEquals(Arrays.asList(), memory(log));
        log.append(b("r1"));
        log.append(b("r2"));
        assertEquals(Arrays.asList("r1", "r2"), memory(log));
        assertEquals(Arrays.asList(), onDisk(path));
        // 8 MiB of disk minus the 1024-byte header minus two buffered rows of 4 + 2 + 8 = 14
        // bytes: 8388608 − 1024 − 28 = 8387556, so rows count against free space before they reach
        // disk.
        assertEquals(8 * 1024 * 1024 - 1024 - 2 * 14, log.freeSize());

        log.commit();
        assertEquals(Arrays.asList(), memory(log));
        assertEquals(Arrays.asList("r1", "r2"), onDisk(path));

        log.append(b("r3"));
        log.close();
        // A second close succeeds.
        log.close();
        assertEquals(Arrays.asList("r1", "r2", "r3"), onDisk(path));
        // After close a real row is refused, yet a null append still returns 0.
        assertThrows(IllegalStateException.class, () -> log.append(b("late")));
        assertEquals(0, log.append(null));
    }

    @Test
    void fullBufferCommitsBeforeTheRowThatDoesNotFit() throws Exception {
        String path = new File(dir, "full.log").getPath();
        MixedTransLogImpl log = new MixedTransLogImpl("wal", path, config(60));
        // 500 KiB rows in a 1 MB buffer: two fit, the third does not, so the first two are
        // committed before it is buffered.
        byte[] big = new byte[500 * 1024];
        log.append(big);
        log.append(big);
        assertEquals(2, memory(log).size());
        assertEquals(0, onDisk(path).size());
        log.append(big);
        assertEquals(1, memory(log).size());
        assertEquals(2, onDisk(path).size());
        log.close();
    }

    @Test
    void emptyAppendFlushesPendingRowsOnceTheIntervalPassed() throws Exception {
        String path = new File(dir, "tick.log").getPath();
        // Interval 0: any time at all counts as the interval having passed.
        MixedTransLogImpl log = new MixedTransLogImpl("wal", path, config(0));
        log.append(b("r1"));
        // Lets the clock move on past the last write.
        Thread.sleep(5);
        // An empty append writes nothing of its own, returns 0, and flushes "r1".
        assertEquals(0, log.append(new byte[0]));
        assertEquals(Arrays.asList("r1"), onDisk(path));
        assertEquals(Arrays.asList(), memory(log));
        log.close();
    }
}
