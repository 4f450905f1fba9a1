/*
 * Tests for SimpleFileIO, which stores data blobs with a meta map under a seq string and uses the
 * log config from MixedTransLogImplTest. They cover generated seqs, caller-given seqs where the
 * latest put wins, reopening, and a read-only mode that refuses writes.
 */
package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static com.teldatro.kernel.shared.sequencefile.MixedTransLogImplTest.config;
import static com.teldatro.kernel.shared.sequencefile.SequenceFileImplTest.b;
import static org.junit.jupiter.api.Assertions.*;

class SimpleFileIOTest {

    @TempDir
    File dir;

    /**
     * get returns null for an unknown seq; seq doubles as the failure message, and both meta and
     * data must match.
     */
    static void assertGet(FileIO io, String seq, Map<String, Object> meta, String data) {
        FileIO.FileGetResult result = io.get(seq);
        assertNotNull(result, seq);
        assertEquals(meta, result.meta());
        assertArrayEquals(b(data), result.data());
    }

    @Test
    void putAndGetBySeqBeforeAndAfterReopen() throws Exception {
        String path = new File(dir, "files.bin").getPath();
        SimpleFileIO io = new SimpleFileIO("files", path, config(60), false);
        // nothing written yet: an unknown seq is simply absent
        assertNull(io.get("none"));
        // put without a seq generates one; two puts get different seqs.
        String s1 = io.put(Util.mapOf("name", "a.txt"), b("hello")).seq();
        String s2 = io.put(Util.mapOf("name", "b.txt", "size", 5), b("world")).seq();
        assertNotEquals(s1, s2);
        assertGet(io, s1, Util.mapOf("name", "a.txt"), "hello");
        assertGet(io, s2, Util.mapOf("name", "b.txt", "size", 5), "world");
        assertNull(io.get("none"));
        io.close();

        // The reopened store finds the rows written before it was closed.
        SimpleFileIO reopened = new SimpleFileIO("files", path, config(60), false);
        assertGet(reopened, s1, Util.mapOf("name", "a.txt"), "hello");
        assertNull(reopened.get("none"));
        // New puts after reopening are readable next to the old ones.
        String s3 = reopened.put(Util.mapOf("name", "c.txt"), b("again")).seq();
        assertGet(reopened, s3, Util.mapOf("name", "c.txt"), "again");
        assertGet(reopened, s2, Util.mapOf("name", "b.txt", "size", 5), "world");
        reopened.close();

        // read-only, meta loaded from disk on demand
        SimpleFileIO readonly = new SimpleFileIO("files", path, null, true, false, true);
        assertGet(readonly, s3, Util.mapOf("name", "c.txt"), "again");
        assertGet(readonly, s1, Util.mapOf("name", "a.txt"), "hello");
        // The read-only store refuses put with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> readonly.put(Collections.emptyMap(), b("x")));
        readonly.close();
    }

    @Test
    void flushedRowsAreIndexedAndTheLatestPutOfASeqWins() throws Exception {
        String path = new File(dir, "keys.bin").getPath();
        // interval 0: each put flushes the rows before it, which the reader then indexes
        SimpleFileIO io = new SimpleFileIO("keys", path, config(0), false);
        io.put("k1", Util.mapOf("v", 1), b("one"));
        // Lets the clock move so the next put finds the interval passed.
        Thread.sleep(5);
        io.put("k2", Util.mapOf("v", 2), b("two"));
        Thread.sleep(5);
        // The same seq is written again; get must return the newer meta and data.
        io.put("k1", Util.mapOf("v", 3), b("three"));
        assertGet(io, "k1", Util.mapOf("v", 3), "three");
        assertGet(io, "k2", Util.mapOf("v", 2), "two");
        io.close();
        SimpleFileIO reopened = new SimpleFileIO("keys", path, config(0), false);
        // The latest put of "k1" still wins after reopening.
        assertGet(reopened, "k1", Util.mapOf("v", 3), "three");
        reopened.close();
    }
}
