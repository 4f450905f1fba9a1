/*
 * Tests DefaultLemonEngine backups. backup writes a copy into a directory and marks it with one
 * backup-*.ok file; the copy passes the Verify checks and reopens with the documents present at
 * backup time. Overwritten bytes in a data file fail the index and full checks, and a deleted data
 * file fails even the file-meta check. BackupMgr runs a backup task through a registered provider
 * that supplies the backup root and the engine storing task records, and those records can then be
 * listed and fetched.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BackupTest {

    @TempDir
    Path dir;

    /** The default wait of 0 s fails whenever a flush holds a shard's lock at that moment. */
    static LemonEngine.BackupConf conf() {
        LemonEngine.BackupConf conf = new LemonEngine.BackupConf();
        conf.setSnapshotCreatedWaitTimeSec(5);
        return conf;
    }

    /**
     * Runs the three checks from the cheapest, file metadata only, up to a full check of every
     * row.
     */
    static void verifyAll(String path) throws Exception {
        Verify.verifyOnlyFileMeta(path);
        Verify.verifyOnlyIndex(path);
        Verify.verifyFull(path);
    }

    /** The data file of the copy that holds rows (bigger than its empty 1024-byte head). */
    static File dataFile(String copy) {
        // Looks in shard folders 0 to 2, skips dot files, and returns the first file longer than
        // its 1024-byte head.
        for (int i = 0; i < 3; i++) {
            for (File f : new File(copy, String.valueOf(i)).listFiles()) {
                if (!f.getName().startsWith(".") && f.length() > 1024) return f;
            }
        }
        throw new AssertionError("no data file in " + copy);
    }

    @Test
    void backupWritesACopyThatVerifiesAndOpensWithTheSameDocuments() throws Exception {
        String copy = dir.resolve("copy").toString();
        DefaultLemonEngine e = new DefaultLemonEngine(dir.resolve("src").toString());
        try {
            for (int i = 0; i < 6; i++) e.put("k" + i, Util.mapOf("i", i));
            e.backup(copy, conf());
            // Written after the backup, so the copy must not contain it.
            e.put("late", Util.mapOf("i", 9));
            // strict mode refuses a target that is not empty
            assertThrows(RuntimeException.class, () -> e.backup(copy, conf()));
        } finally {
            e.close();
        }
        String[] marks = new File(copy).list((d, name) -> name.startsWith("backup-") && name.endsWith(".ok"));
        // A finished backup leaves exactly one marker file in the copy.
        assertEquals(1, marks.length);
        verifyAll(copy);

        DefaultLemonEngine restored = new DefaultLemonEngine(copy);
        try {
            assertEquals(6, restored.count());
            for (int i = 0; i < 6; i++) assertEquals(Util.mapOf("i", i), restored.get("k" + i).value());
            assertFalse(restored.exists("late"));
        } finally {
            restored.close();
        }
    }

    @Test
    void verifyThrowsOnADamagedCopy() throws Exception {
        String copy = dir.resolve("copy").toString();
        DefaultLemonEngine e = new DefaultLemonEngine(dir.resolve("src").toString());
        try {
            e.put("k", Util.mapOf("text", "some text to damage"));
            e.backup(copy, conf());
        } finally {
            e.close();
        }
        verifyAll(copy);
        File data = dataFile(copy);
        try (RandomAccessFile raf = new RandomAccessFile(data, "rw")) {
            // Overwrites 8 bytes that start 20 bytes before the end of the data file, inside the
            // stored row.
            raf.seek(data.length() - 20);
            raf.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        }
        // the listed files are all there, but their rows no longer pass the checks
        Verify.verifyOnlyFileMeta(copy);
        assertThrows(Throwable.class, () -> Verify.verifyOnlyIndex(copy));
        assertThrows(Throwable.class, () -> Verify.verifyFull(copy));

        // Once a listed file is gone, even the file-meta check throws.
        assertTrue(data.delete());
        assertThrows(Throwable.class, () -> Verify.verifyOnlyFileMeta(copy));
    }

    @Test
    void backupMgrRunsATaskThatListAndGetShow() throws Exception {
        String root = dir.resolve("backups").toString();
        DefaultLemonEngine e = new DefaultLemonEngine(dir.resolve("src").toString());
        DefaultLemonEngine meta = new DefaultLemonEngine(dir.resolve("meta").toString());
        try {
            e.put("k", Util.mapOf("a", 1));
            // The provider gives the root folder for backup copies and the engine where task
            // records are stored.
            e.backupMgr().registerBackupMetaStoreProvider(new BackupMgr.BackupMetaStoreProvider() {
                public String backupRootDir() {
                    return root;
                }

                public LemonEngine backupMetaEngine() {
                    return meta;
                }
            });
            // backup() returns a task that already reports LOCAL_DISK_OK, so its copy can be
            // verified right away.
            BackupMgr.BackupTask task = e.backupMgr().backup();
            assertEquals(BackupMgr.BackupStatus.LOCAL_DISK_OK, task.getStatus());
            assertEquals(e.filePath(), task.getSourceDir());
            assertTrue(task.getFileCount() > 0);
            verifyAll(task.getBackupDir());

            List<Map<String, Object>> list = e.backupMgr().list();
            assertEquals(1, list.size());
            assertEquals(task.getBackupTaskKey(), list.get(0).get("backupTaskKey"));
            Map<String, Object> stored = e.backupMgr().get(task.getBackupTaskKey());
            assertEquals(BackupMgr.BackupStatus.LOCAL_DISK_OK, stored.get("status"));
            assertEquals(task.getBackupDir(), stored.get("backupDir"));
            // An unknown task key gives null rather than an exception.
            assertNull(e.backupMgr().get("no-such-task"));
        } finally {
            e.close();
            meta.close();
        }
    }
}
