/*
 * Checks a sharded store directory offline. Each public check first reads the shard meta file and
 * compares its shard count with the number of non-backup entries in the base directory.
 * verifyOnlyFileMeta then only confirms that every file listed in each shard's layered meta
 * exists. verifyFull0 also opens every listed file and walks its regions, either decoding whole
 * entries with their JSON data or only the index, and logs sampled entries, the first and last
 * entry of each file and a final entry total. Failed checks go through
 * DataCorruptAssert.assertTrue, and meta read failures are logged and rethrown as DBOpeException.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.ByteSize;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.DataCorruptAssert;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Verify {

    private static final Logger log = LoggerFactory.getLogger(Verify.class);

    /**
     * Full check: entries are decoded down to their data bytes, which must parse as JSON maps.
     */
    public static void verifyFull(String basePath) throws Exception {
        verifyFull0(basePath, true);
    }

    /**
     * Same walk as verifyFull, but only the region index is read, so entry data is never parsed.
     */
    public static void verifyOnlyIndex(String basePath) throws Exception {
        verifyFull0(basePath, false);
    }

    public static void verifyOnlyFileMeta(String basePath) throws Exception {
        File basedir = new File(basePath);
        SimpleShardFileIO.Meta sfm = readShardMeta(basePath);
        File[] dirs = basedir.listFiles(f -> !f.getName().startsWith("backup-"));
        // The base directory is expected to hold one directory per shard plus the .sfm file, hence
        // the minus one; the backup-*.ok/.error markers that backup writes are left out above.
        int shardCount = dirs.length - 1;
        DataCorruptAssert.assertTrue(sfm.getShardCount() == shardCount, "diff shardCount: " + sfm.getShardCount() + ", but " + shardCount);

        for (File dir : dirs) {
            // Every entry other than the .sfm file must be a shard directory; a stray file here
            // fails the assertion.
            if (!SimpleShardFileIO.MF_SFM.equals(dir.getName())) {
                DataCorruptAssert.assertTrue(dir.isDirectory(), dir.getAbsolutePath() + " is file ,but directory");
                LayeredFileIO.Meta layeredMeta = readLayeredMeta(dir.getAbsolutePath());
                // Iterates over a copy of the listed file infos; each name is resolved inside the
                // shard directory.
                for (LayeredFileIO.FileInfo info : new ArrayList<>(layeredMeta.fileInfoList)) {
                    File f = new File(dir, info.fileName);
                    DataCorruptAssert.assertTrue(f.exists(), "file not exists: " + f.getAbsolutePath());
                }
            }
        }
        log.info("verify metas , all passed: " + basePath);
    }

    /**
     * The data flag selects full entry decoding (true) or an index-only read (false).
     */
    public static void verifyFull0(String basePath, boolean data) throws Exception {
        File basedir = new File(basePath);
        SimpleShardFileIO.Meta sfm = readShardMeta(basePath);

        File[] dirs = basedir.listFiles(f -> !f.getName().startsWith("backup-"));

        // Counted as in verifyOnlyFileMeta: each shard directory plus the .sfm file, with backup
        // markers filtered out.
        int shardCount = dirs.length - 1;
        DataCorruptAssert.assertTrue(sfm.getShardCount() == shardCount, "diff shardCount: " + sfm.getShardCount() + ", but " + shardCount);

        // Shared by every file's listener, so the total and the every-10000 sampling run across
        // all shards rather than per file.
        AtomicLong entryCount = new AtomicLong();
        for (File dir : dirs) {
            // Unlike verifyOnlyFileMeta, non-directories are skipped here instead of asserted on.
            if (dir.isDirectory()) {
                LayeredFileIO.Meta layeredMeta = readLayeredMeta(dir.getAbsolutePath());
                for (LayeredFileIO.FileInfo info : new ArrayList<>(layeredMeta.fileInfoList)) {
                    File f = new File(dir, info.fileName);
                    DataCorruptAssert.assertTrue(f.exists(), "file not exists: " + f.getAbsolutePath());
                    // Written from inside the anonymous listener, hence the holders; first keeps
                    // the earliest entry of this file and last the latest.
                    AtomicReference<SimpleFileIO.RegionFormat.ReadableEntry> first = new AtomicReference<>();
                    AtomicReference<SimpleFileIO.RegionFormat.ReadableEntry> last = new AtomicReference<>();
                    // The file is opened read-only with a 1 GiB size, then scanned from 0 up to its
                    // current write position.
                    try (AppendLog.AppendLogFileImpl appendLogFile = new AppendLog.AppendLogFileImpl(info.fileName, f.getAbsolutePath(), ByteSize.gb, true)) {
                        long endPosition = appendLogFile.getWritePosition();
                        appendLogFile.advancedScan(0, endPosition, new AppendLog.AdvancedRowListener() {
                            @Override
                            public void onRow(byte[] row, int offset, int length, long startOffset, long endOffset) {
                                if (data) {
                                    // A region may be compressed; the entries are parsed from the
                                    // uncompressed buffer, and duplicate() leaves region's position
                                    // unchanged for the per-entry reads.
                                    ByteBuffer region = SimpleFileIO.RegionFormat.uncompressIf(ByteBuffer.wrap(row, offset, length));
                                    LinkedHashMap<String, SimpleFileIO.RegionFormat.ReadableEntry> entryMap = SimpleFileIO.RegionFormat.readUncompressed(region.duplicate());
                                    for (Map.Entry<String, SimpleFileIO.RegionFormat.ReadableEntry> e : entryMap.entrySet()) {
                                        String k = e.getKey();
                                        SimpleFileIO.RegionFormat.ReadableEntry v = e.getValue();
                                        // Each entry's bytes are sliced from the whole
                                        // uncompressed region by its start and end offsets within
                                        // that region.
                                        ByteBuffer entryData = SimpleFileIO.EntryFormat.readDataInWholeRegion(region.duplicate(), v.getStartOffsetInRegion(), v.getEndOffsetInRegion());
                                        Map map = null;
                                        if (v.isDeleted()) {
                                            // A deleted entry is only a marker, so any data bytes
                                            // under it count as corruption.
                                            DataCorruptAssert.assertTrue(entryData.remaining() == 0, "del mark len(==0), but: " + entryData.remaining());
                                        } else {
                                            byte[] bytes = new byte[entryData.remaining()];
                                            entryData.get(bytes);
                                            // A live entry must parse as a JSON map; a parse
                                            // failure ends the scan with that exception.
                                            map = JSONAccessor.impl().read(bytes);
                                        }
                                        // compareAndSet only succeeds while first is still null,
                                        // so it keeps the first entry seen in the file, while set
                                        // overwrites last every time.
                                        first.compareAndSet(null, v);
                                        last.set(v);
                                        // Logs one entry in every 10000 across the whole run: the
                                        // 10000th, 20000th and so on, counting deleted entries
                                        // too.
                                        if (entryCount.incrementAndGet() % 10000 == 0) {
                                            log.info("key: " + k + " , info: " + JSONAccessor.impl().format(v) + " , del: " + v.isDeleted() + " , data: " + (map == null ? "" : JSONAccessor.impl().format(map)));
                                        }
                                    }
                                } else {
                                    // The index is read straight from the raw row bytes, with no
                                    // uncompressIf step as in the data branch.
                                    LinkedHashMap<String, SimpleFileIO.RegionFormat.ReadableEntry> entryMap = SimpleFileIO.RegionFormat.readIndexOnly(ByteBuffer.wrap(row, offset, length), true);
                                    for (Map.Entry<String, SimpleFileIO.RegionFormat.ReadableEntry> e : entryMap.entrySet()) {
                                        String k = e.getKey();
                                        SimpleFileIO.RegionFormat.ReadableEntry v = e.getValue();
                                        first.compareAndSet(null, v);
                                        last.set(v);
                                        if (entryCount.incrementAndGet() % 10000 == 0) {
                                            log.info("key: " + k + " , info: " + JSONAccessor.impl().format(v));
                                        }
                                    }
                                }
                            }
                        });
                    }
                    log.info(f.getAbsolutePath() + " >>>>>>> ");
                    // A segment with no entries yet (the one rolled in at snapshot time) has no first or last.
                    if (first.get() != null) {
                        log.info("======first key: " + first.get().key + " , info: " + JSONAccessor.impl().format(first.get()));
                        log.info("======last key: " + last.get().key + " , info: " + JSONAccessor.impl().format(last.get()));
                    }
                }
            }
        }

        // Total entries scanned across all shards and files, deleted markers included.
        log.info("entryCount: " + entryCount.get());
    }

    /**
     * Reads the .sfm file under basePath as JSON into the shard meta; any read or parse failure is
     * logged and rethrown as DBOpeException.
     */
    static SimpleShardFileIO.Meta readShardMeta(String basePath) {
        try {
            File sfm = new File(basePath + "/" + SimpleShardFileIO.MF_SFM);
            byte[] sfmBytes = Util.read(sfm);
            return JSONAccessor.impl().read(sfmBytes, SimpleShardFileIO.Meta.class);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw DBOpeException.from(ex);
        }
    }

    /**
     * Same as readShardMeta, for a shard directory's layered meta file.
     */
    static LayeredFileIO.Meta readLayeredMeta(String basePath) {
        try {
            File iom = new File(basePath + "/" + LayeredFileIO.MF_IOM);
            byte[] iomBytes = Util.read(iom);
            return JSONAccessor.impl().read(iomBytes, LayeredFileIO.Meta.class);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw DBOpeException.from(ex);
        }
    }
}
