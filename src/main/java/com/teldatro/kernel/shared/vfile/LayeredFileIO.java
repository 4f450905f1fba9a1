/*
 * Stores key-value rows in a directory of numbered segment files, each opened through SimpleFileIO
 * and wrapped by FileIOProxy, with a JSON manifest (.iom) listing the live segments and an OS file
 * lock (.iol) held for the instance's lifetime. Puts and deletes run under the data write lock and
 * go into the one writable segment; when it runs short of space it is sealed and replaced, and a
 * FlushData task commits pending writes after walIntervalMs. Reads take the meta read lock and
 * copy the current segment list into a ReadView bounded by the version counter. The ReadView
 * resolves each key newest segment first, hiding tombstones and shadowed versions. A background
 * check merges older segments into one sorted segment and swaps the manifest and list under the
 * meta write lock; it drops tombstones only when the merge still reaches the oldest data. The
 * merging flag allows only one merge, first-segment deletion or open snapshot at a time.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;
import com.teldatro.kernel.shared.kv.KVEngine;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most public operations first reject a closed instance and then run inside one of the lock
 * helpers (dataX_lock, metaS_lock, metaX_lock, dataX_metaX_lock), waiting at most
 * LOCK_TIMEOUT_SEC. An acquire that returns null becomes a TimeoutException, rethrown as
 * DBOpeException. Where both locks are needed the order is dataX before metaX, as in segment rolls
 * and close. After construction, swaps of the segment list happen under metaX, so readers holding
 * metaS see either the old list or the new one.
 */
public final class LayeredFileIO implements ILayeredFileIO, Cloneable {

    private static final Logger log = LoggerFactory.getLogger(LayeredFileIO.class);
    /**
     * Name prefix for the writable segments this instance creates, so a new segment is named
     * prefix-index. Merge outputs draw a separate prefix per merge but keep the same dash-index
     * form, which merge0 relies on when it orders names by their second dash-separated part.
     */
    final String UUID_STR = Util.uniqueFirstPart();
    /**
     * Fixed file names inside basePath: the OS lock file, the JSON manifest listing live segments,
     * and the JSON buffer statistics rewritten every 10 seconds. diskFileStat counts these three
     * as valid whatever the manifest says.
     */
    private static final String WRITE_LOCK = ".iol";
    final static String MF_IOM = ".iom";
    private final static String MF_IOS = ".ios";


    // 按先后顺序追加
    private final List<FileIOProxy> fileIOProxyList = new CopyOnWriteArrayList<>();// 加载和merge/flush的时候可能修改
    /**
     * Current target of put0 and delete0. It is read into a local under dataX and replaced only by
     * createAndRefreshFile, which also marks it writable and every other proxy not writable.
     */
    volatile FileIOProxy writableFileIOProxy;


    final String tag;
    final String basePath;
    final boolean compressed;
    final long maxFileSizeMb;
    private final boolean autoIncrement;
    private final boolean merged;
    /**
     * Highest segment index in use. Starting at -1 makes the first segment of a new store index 0.
     * Loading raises it to the largest listed index, so with segments 3, 5 and 7 on disk the next
     * roll creates index 8.
     */
    final AtomicInteger fileIndex = new AtomicInteger(-1);
    private final AutoIncrementKeyGenerator autoIncrementKeyGenerator;
    /**
     * Global version counter. The writable segment's VccGenerator draws new versions from it, and
     * load restores it from the rows of the newest non-empty segment. Every ReadView captures its
     * value as the upper bound on the versions it may return.
     */
    private final AtomicLong vcc = new AtomicLong();
    final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Digit count of Long.MAX_VALUE, 19. It is the Util.leftPad width for numeric keys of
     * auto-increment stores, so put(key) and put(meta, data) store their keys at the same width.
     */
    final static int LONG_LENGTH = String.valueOf(Long.MAX_VALUE).length();
    private final static String ZERO = String.join("", Collections.nCopies(LONG_LENGTH, "0"));
    /**
     * The meta lock pair separates readers (shared) from swaps of the segment list and manifest
     * (exclusive). The data lock pair serialises writers, rolls, flushes and segment retirement.
     * Reads never take the data lock, so a put blocks them only during a roll, which takes metaX
     * while holding dataX.
     */
    private final ReentrantReadWriteLock metaReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock metaSLock = new ReleasableLock(metaReadWriteLock.readLock());
    private final ReleasableLock metaXLock = new ReleasableLock(metaReadWriteLock.writeLock());
    private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
    private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());
    /**
     * Lock wait limit in seconds, read from config with a default of 30 and never below 30: a
     * configured 10 yields 30, a configured 60 yields 60. Both lookups read the same key.
     */
    public final static int LOCK_TIMEOUT_SEC = Math.max(Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec", Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec", 30)), 30);
    /**
     * These executors are static, so their single threads are shared by every instance in the JVM.
     * Merges of all stores run one after another, as do flush jobs, and a long merge of one store
     * delays the merges of the others.
     */
    final static ScheduledExecutorService checkFileCountSchedule = Executors
            .newSingleThreadScheduledExecutor(Util.newThreadFactory("checkFileCount"));
    final static ExecutorService mergeExecutor = Executors.newFixedThreadPool(1,
            Util.newThreadFactory("merge"));
    final static ScheduledExecutorService flushSchedule = Executors
            .newScheduledThreadPool(1, Util.newThreadFactory("flush-scheudle"));
    final static ExecutorService flushExecutor = Executors.newFixedThreadPool(1,
            Util.newThreadFactory("flush"));

    final static ScheduledExecutorService statSchedule = Executors
            .newScheduledThreadPool(1, Util.newThreadFactory("stat-scheudle"));
    /**
     * Insert-only stores reject put with a caller key, delete and compareAndSet. put(meta, data)
     * with generated keys is their only write path, and it also needs autoIncrement.
     */
    final boolean onlySupportInsert;
    private final int rowRegion;
    private final String mergeStrategy;
    private final int skipMergeIfMaxRowCountAtMerging;
    private final int forceMergeIfMaxSkipCountAtMerging;
    private final int keepMaxFileCountAtMerging;
    private final int sparseIfMinCount;

    /**
     * Memory buffers shared by every segment of this instance: loaded segments, newly written ones
     * and merge outputs. Sizes come from the constructor. deleteFirstSegment and merge0 remove a
     * retired file's entries from diskBuffer.
     */
    final SimpleFileIO.MemoryBuffer diskBuffer;
    final SimpleFileIO.MemoryBuffer uncompressedBuffer;
    final SimpleFileIO.MemoryBuffer writableFileBuffer;
    /**
     * Set for shard instances. With shardIfAutoIncrement the key generator is supplied from
     * outside, and put(key) treats keys as numeric exactly as for autoIncrement.
     */
    final boolean shardIf;
    final boolean shardIfAutoIncrement;
    private final int walIntervalMs;
    private final int walBufferSizeMb;
    private final long walDiskSizeMb;
    private final int delayStartMergeTimeMs;
    /**
     * putDelDeltaCount counts puts and deletes since the last flush or roll; its step from 0 to 1
     * schedules one FlushData. latestFlushTimeMs acts as a generation token: FlushData captures it
     * when scheduled and does nothing once a flush or roll has replaced it.
     */
    final AtomicLong putDelDeltaCount = new AtomicLong(0);
    final AtomicLong latestFlushTimeMs = new AtomicLong(0);
    /**
     * Shared stats object collecting flush, merge and region fsync records. stat() refreshes its
     * buffer figures and returns this same instance each time.
     */
    final ILayeredFileIO.LayeredStat layeredStat = new LayeredStat();
    final FileIO.StatCollector statCollector;
    /**
     * Static TTL map shared by all instances, holding one SnapshotInfo per open snapshot under the
     * key "snapshot:" plus id. The static block below releases the owning store's merging flag
     * when an entry expires.
     */
    final static KVEngine.TtlFunc<String> snapshotTtl = KVEngine.newTtl(LayeredFileIO.class.getName());

    /**
     * Standalone store: no external key generator and not a shard. Loading and locking the
     * directory happen inside this call.
     */
    public LayeredFileIO(String basePath, Conf conf) {
        this(basePath, conf, null, false, false);
    }

    /**
     * Copies and clamps the configuration, sizes the three buffers in bytes and loads the
     * directory. Example: memoryBufferSizeMb 512 with maxDiskBufferPercent 50 gives
     * 1024*1024*512*50/100 = 268435456 bytes for the disk buffer, and the log prints these byte
     * values. Throws when a shard asks for auto-increment without supplying a generator.
     */
    LayeredFileIO(String basePath, Conf conf, LayeredFileIO.AutoIncrementKeyGenerator autoIncrementKeyGenerator, boolean shardIf, boolean shardIfAutoIncrement) {
        if (shardIfAutoIncrement && autoIncrementKeyGenerator == null) {
            throw DBOpeException.from("a shard, the autoincrement implementation is provided by " + SimpleShardFileIO.class.getSimpleName());
        }
        this.tag = Util.uniqueFirstPart();
        this.basePath = basePath;
        this.compressed = conf.isCompressed();
        this.onlySupportInsert = conf.isOnlySupportInsert();
        this.autoIncrement = conf.isAutoIncrement();
        // The segment size limit for writable segments comes from walDiskSizeMb, the same value
        // kept in walDiskSizeMb below; createAndRefreshFile passes it as each new segment's limit.
        this.maxFileSizeMb = conf.getWalDiskSizeMb();
        this.rowRegion = conf.getRowRegion();
        this.merged = conf.merged;
        this.mergeStrategy = conf.mergeStrategy;
        this.walBufferSizeMb = conf.getWalBufferSizeMb();
        this.walDiskSizeMb = conf.getWalDiskSizeMb();
        this.walIntervalMs = conf.getWalIntervalMs();
        this.skipMergeIfMaxRowCountAtMerging = conf.getSkipMergeIfMaxRowCountAtMerging();
        // Values above 2 are logged and capped at 2, so 5 becomes 2; values at or below 2 pass
        // through unchanged.
        if (conf.getForceMergeIfMaxSkipCountAtMerging() > 2) {
            log.info("ignore forceMergeIfMaxSkipCount: " + conf.getForceMergeIfMaxSkipCountAtMerging() + " , <= 2 & >=0");
        }
        this.forceMergeIfMaxSkipCountAtMerging = Math.min(2, conf.getForceMergeIfMaxSkipCountAtMerging());
        // At least two segments are kept: a configured 0 or 1 becomes 2. The FromFirst selectors
        // use this number to decide how many segments stay unmerged on top.
        this.keepMaxFileCountAtMerging = Math.max(conf.getKeepMaxFileCountAtMerging(), 2);
        log.info("mergeStrategy: " + mergeStrategy + ",used forceMergeIfMaxSkipCount: " + forceMergeIfMaxSkipCountAtMerging + " , keepMaxFileCount: " + keepMaxFileCountAtMerging);
        // The sparse layout applies only above this row count, with a floor of 1000: a configured
        // 200 becomes 1000.
        this.sparseIfMinCount = Math.max(conf.getSparseIfMinCount(), 1000);
        long maxDiskBufferSize = 1024L * 1024 * conf.getMemoryBufferSizeMb() * conf.getMaxDiskBufferPercent() / 100;
        long maxUncompressedBufferSize = 1024L * 1024 * conf.getMemoryBufferSizeMb() * conf.getMaxUncompressedBufferPercent() / 100;
        log.info(basePath + ", disk buffer mb: " + maxDiskBufferSize + ", uncompressed buffer mb: " + maxUncompressedBufferSize);
        this.diskBuffer = new SimpleFileIO.MemoryBufferImpl(maxDiskBufferSize, "disk");
        this.uncompressedBuffer = new SimpleFileIO.MemoryBufferImpl(maxUncompressedBufferSize, "uncompressed");
        // The writable-file buffer is capped at 32 MB. walDiskSizeMb 64 gives 1024*1024*32 =
        // 33554432 bytes, and walDiskSizeMb 8 gives 8388608.
        this.writableFileBuffer = new SimpleFileIO.MemoryBufferImpl(1024L * 1024 * Math.min(32, walDiskSizeMb), "writableFileBuffer");
        // The default generator starts at 0, so the first put(meta, data) on a new store uses key
        // 1 unless load raises the counter.
        this.autoIncrementKeyGenerator = autoIncrementKeyGenerator == null ? new AutoIncrementKeyGeneratorImpl(new AtomicLong()) : autoIncrementKeyGenerator;
        this.shardIf = shardIf;
        this.shardIfAutoIncrement = shardIfAutoIncrement;
        this.delayStartMergeTimeMs = conf.getDelayStartMergeTimeMs();
        this.statCollector = new LayeredFileIO.StatCollectorImpl();
        // Runs last because it reads almost every field set above and starts the background tasks.
        this.loadBeforeAvailable();
    }

    /**
     * Opens the store in a fixed order. It creates the directory and seeds a manifest when the
     * directory is empty. It rejects a stored flag that differs from the configuration, then takes
     * the OS lock. It opens every listed segment, discards empty ones, and restores the version
     * counter and key generator. Finally it creates a fresh writable segment and starts the merge
     * check and the stats writer. Loaded segments are never appended to again.
     */
    private void loadBeforeAvailable() {
        java.io.File baseDir = new java.io.File(basePath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        // An empty directory is a new store: the manifest is written with the configured flags, so
        // the checks below pass for it. A directory holding any file at all skips this step and
        // needs a readable manifest.
        if (baseDir.listFiles().length == 0) {
            Meta meta = new Meta();
            meta.setCompressed(compressed);
            meta.setOnlySupportInsert(onlySupportInsert);
            meta.setAutoIncrement(autoIncrement);
            writeMeta(meta);
        }
        Meta meta = readMeta();
        // Each stored flag must match the configuration. Reopening a store created with
        // compressed=true using compressed=false fails here, before the lock is taken or any
        // segment is opened.
        if (meta.compressed != compressed) {
            throw DBOpeException.from("diff compressed: " + meta.compressed + ", but " + compressed);
        }
        if (meta.onlySupportInsert != onlySupportInsert) {
            throw DBOpeException.from("diff onlySupportInsert: " + meta.onlySupportInsert + ", but " + onlySupportInsert);
        }
        if (meta.autoIncrement != autoIncrement) {
            throw DBOpeException.from("diff autoIncrement: " + meta.autoIncrement + ", but " + autoIncrement);
        }
        try {
            // Taken before any segment is opened or removed, so a second instance on the same
            // directory fails before touching segment files.
            this.ensureWriteLock();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
        // Iterates a copy because the loop removes entries for empty segments from
        // meta.fileInfoList.
        for (FileInfo fileInfo : new ArrayList<>(meta.fileInfoList)) {
            String fPath = basePath + "/" + fileInfo.fileName;
            String name = fileInfo.fileName;
            int fi = fileInfo.fileIndex;
            SimpleFileIO.Conf conf = new SimpleFileIO.Conf();
            conf.setCompressed(compressed);
            conf.setWalBufferSizeMb(walBufferSizeMb);
            conf.setWalDiskSizeMb(walDiskSizeMb);
            conf.setWalIntervalMs(walIntervalMs);
            conf.setSorted(fileInfo.isSorted());
            // Sparse only for sorted, merged segments with more rows than sparseIfMinCount, for
            // example a merged segment of 5000 rows with the floor of 1000.
            conf.setSparse(fileInfo.isSorted() && fileInfo.isMerged() && fileInfo.getRowCountIncludeInvalidData() > this.sparseIfMinCount);
            // Loaded segments get a generator that throws, since only the segment created by
            // createAndRefreshFile draws new versions.
            SimpleFileIO simpleFileIO = new SimpleFileIO(name, fPath, conf,
                    true,
                    true,
                    true, new SimpleFileIO.VccGenerator() {
                @Override
                public long next() {
                    throw new UnsupportedOperationException();
                }
            }, this.diskBuffer, this.uncompressedBuffer, this.writableFileBuffer, this.statCollector, false);
            log.info("load " + fPath + ", row region: " + fileInfo.getRowRegion());
            LayeredFileIO.FileIOProxy fileIOProxy = new LayeredFileIO.FileIOProxy(simpleFileIO, fi);
            fileIOProxy.refreshFileInfo(fileInfo);
            // A segment with no rows at all is dropped. It is removed from the manifest first,
            // then closed, renamed with a .deleted suffix and deleted. If the process stops
            // midway, the file is at worst left on disk unlisted rather than listed but missing.
            if (fileIOProxy.rowCountIncludeInvalidData() == 0) {
                meta.fileInfoList.removeIf(f -> f.fileIndex == fileIOProxy.fileIndex);
                meta.fileInfoList.sort(Comparator.comparing(FileInfo::getFileIndex));
                writeMeta(meta);
                try {
                    fileIOProxy.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw DBOpeException.from(e);
                }
                try {
                    Path path = Files.move(new java.io.File(fileIOProxy.filePath()).toPath(),
                            new java.io.File(fileIOProxy.filePath() + ".deleted").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    boolean deleted = Files.deleteIfExists(path);
                    log.info("empty, " + fileIOProxy.filePath() + " move to : " + path + " ( deleted: " + deleted + ")");
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    throw DBOpeException.from(e);
                }
            }
            this.fileIOProxyList.add(fileIOProxy);
            this.fileIndex.updateAndGet(operand -> Math.max(operand, fi));
        }
        log.info("max file index: " + fileIndex.get());
        AtomicLong maxKey = new AtomicLong(0);
        if (Util.isNotEmpty(this.fileIOProxyList)) {
            // Sorted by index so position 0 is the oldest segment and the scan below can walk down
            // from the newest.
            this.fileIOProxyList.sort(Comparator.comparingInt(o -> o.fileIndex));
            // Only the newest non-empty segment is scanned; the loop breaks after it. The restored
            // version counter and maximum key therefore come from that segment's rows alone.
            for (int j = fileIOProxyList.size() - 1; j >= 0; j--) {
                LayeredFileIO.FileIOProxy fileIOProxy = fileIOProxyList.get(j);
                if (fileIOProxy.rowCountIncludeInvalidData() != 0) {
                    log.info("get max vcc , key from file: " + fileIOProxy.filePath());
                    SimpleFileIO.SearchContextImpl sc = new SimpleFileIO.SearchContextImpl();
                    fileIOProxy.search0((fileGetResult, searchContext) -> {
                        long v = fileGetResult.vcc();
                        vcc.updateAndGet(operand -> Math.max(v, operand));
                        // Keys of auto-increment stores are parsed as longs here; a key that does
                        // not parse throws NumberFormatException and load fails.
                        if (autoIncrement || shardIfAutoIncrement) {
                            maxKey.updateAndGet(operand -> Math.max(Long.parseLong(fileGetResult.key()), operand));
                        }
                    }, sc, false, false);
                    break;
                }
            }
            if (autoIncrement || shardIfAutoIncrement) {
                // The generator becomes the largest of its current value, the largest scanned key
                // and the manifest's mayMaxKey, which the last roll or segment deletion recorded.
                // Example: generator 0, scanned 120 and mayMaxKey 150 give 150, so the next
                // generated key is 151.
                autoIncrementKeyGenerator.updateAndGet(l -> Math.max(l, Math.max(maxKey.get(), meta.mayMaxKey)));
            }
            log.info("(shard?: " + shardIf + ", shardIfAutoIncrement?:" + shardIfAutoIncrement + "), max vcc: " + vcc.get() + ", max key autoIncrement?(" + autoIncrement + "): " + autoIncrementKeyGenerator.get());
        }
        // Every open starts a new writable segment. Nothing is sealed here since there is no
        // previous writable segment in this run.
        this.createAndRefreshFile(null);
        this.checkFileCountAndMerge();
        this.writeStatView0();
    }


    /**
     * Every 10 seconds, with !closed as the run condition, rewrites .ios with the disk,
     * uncompressed and writable-file buffer statistics as JSON through Util.writeAtomic. A write
     * failure is wrapped and handed to the error handler, which logs it and returns true.
     */
    private void writeStatView0() {
        Util.schedule(statSchedule, new Util.CatchRunnable() {
            @Override
            public void run() throws Exception {
                Map<String, Object> stat = new LinkedHashMap<>();
                ILayeredFileIO.BufferStat diskStat = bufferStat((SimpleFileIO.MemoryBufferImpl) diskBuffer, fileIOProxy -> fileIOProxy.diskBufferStat());
                BufferStat uncompressedStat = bufferStat((SimpleFileIO.MemoryBufferImpl) uncompressedBuffer, fileIOProxy -> fileIOProxy.uncompressedBufferStat());
                BufferStat writableFileStat = bufferStat((SimpleFileIO.MemoryBufferImpl) writableFileBuffer, fileIOProxy -> fileIOProxy.uncompressedBufferStat());
                stat.put("disk", diskStat);
                stat.put("uncompressed", uncompressedStat);
                stat.put("writableFile", writableFileStat);
                try {
                    Util.writeAtomic(new java.io.File(basePath + "/" + MF_IOS), JSONAccessor.impl().formatAsBytes(stat));
                } catch (IOException e) {
                    throw DBOpeException.from(e);
                }

            }
        }, 10, TimeUnit.SECONDS, t -> {
                    log.error(t.getMessage(), t);
                    return true;
                }, () -> !closed.get()
        );
    }

    /**
     * Deferred commit of the writable segment, scheduled walIntervalMs after the first put or
     * delete since the last flush. It runs in two steps. First, the schedule thread checks the
     * token and the pending count under dataX and queues a job on flushExecutor. That job then
     * takes dataX again, rechecks both, commits without closing the segment, clears the count and
     * stores a new token.
     */
    class FlushData implements Util.CatchRunnable {

        private final long latestTimeMs;
        private final long scheduleTimeMs = System.currentTimeMillis();

        public FlushData(long latestTimeMs) {
            this.latestTimeMs = latestTimeMs;
        }

        @Override
        public void run() throws Exception {
            // Cheap check without the lock: if a flush or roll since scheduling replaced the
            // token, this task is stale.
            if (latestFlushTimeMs.get() != latestTimeMs) {
                return;
            }
            LayeredFileIO.this.dataX_lock(() -> {
                // A closed writable segment, as after close(), has nothing left to commit.
                if (writableFileIOProxy.isClosed()) {
                    return null;
                }
                if (putDelDeltaCount.get() == 0) {
                    return null;
                }
                ILayeredFileIO.Flushing flushing = new ILayeredFileIO.Flushing();
                flushing.setStartTimeMs(System.currentTimeMillis());
                flushing.setStatus("QUEUE");
                // The outer lock is released before the queued job runs, so the job must take
                // dataX again and recheck the count and token; another flush or a roll may have
                // happened in between.
                flushExecutor.execute(Util.catchRunnable(new Util.CatchRunnable() {
                    @Override
                    public void run() throws Exception {
                        LayeredFileIO.this.dataX_lock(() -> {
                            flushing.setStatus("FLUSHING");
                            if (putDelDeltaCount.get() == 0) {
                                flushing.setStatus("COMPLETED");
                                return null;
                            }
                            if (latestFlushTimeMs.get() != latestTimeMs) {
                                flushing.setStatus("COMPLETED");
                                return null;
                            }
                            // closeWrite false keeps the segment open for further writes; the
                            // returned length is only logged.
                            long flushedLen = writableFileIOProxy.commitAndFsync(false, false,false);
                            long flushTimeMs = System.currentTimeMillis();
                            if (flushedLen > 0) {
                                log.debug(writableFileIOProxy.filePath() + ", flush data len: " + flushedLen + ", kv ops count: " + putDelDeltaCount.get() + ", latest time: " + Util.formatTime(Util.dateTime(latestTimeMs)) + ", schedule time: " + Util.formatTime(Util.dateTime(scheduleTimeMs)) + ", flush time: " + Util
                                                .formatTime(Util.dateTime(flushTimeMs))
                                );
                            }
                            // Clearing the count lets the next put schedule a new FlushData. The
                            // new token makes any other queued FlushData that still carries the
                            // old one exit.
                            putDelDeltaCount.set(0);
                            latestFlushTimeMs.set(flushTimeMs);
                            flushing.setStatus("COMPLETED");
                            flushing.setEndTimeMs(flushTimeMs);
                            return null;
                        }, Integer.MAX_VALUE, TimeUnit.SECONDS);// get dataX lock
                    }
                }));
                // Registered while still queued; the worker later moves the same object through
                // FLUSHING to COMPLETED.
                layeredStat.put(flushing);
                return null;
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);// get dataX lock
        }

    }

    /**
     * Summarises one shared buffer: each shard's size (null for a null slot), the size limits,
     * bytes used, the clear count, and the figures statFunction gives for each segment. The miss
     * rate is miss / (1 + hits + misses), rounded HALF_UP to 5 places. The added 1 keeps the
     * divisor positive: 3 hits and 1 miss give 1/5 = 0.2, and no traffic gives 0. Each segment's
     * rate is also written back into that segment's stat object.
     */
    private BufferStat bufferStat(SimpleFileIO.MemoryBufferImpl mb, Function<LayeredFileIO.FileIOProxy, SimpleFileIO.MemoryBufferStat> statFunction) {
        BufferStat bufferStat = new BufferStat();
        List<Integer> shardSizeList = new ArrayList<>();
        for (SimpleFileIO.MemoryBufferImpl.ShardMap shardMap : mb.shards) {
            if (shardMap == null) {
                shardSizeList.add(null);
            } else {
                shardSizeList.add(shardMap.size());
            }
        }
        bufferStat.setShardList(shardSizeList);
        bufferStat.setMaxBufferSize(mb.maxBufferSize);
        bufferStat.setSplitBufferSize(mb.splitBufferSize);
        bufferStat.setUsedByteSize(mb.usedByteSize.get());
        bufferStat.setClearCount(mb.memoryBufferStat.getClearCount());
        List<ILayeredFileIO.FileBufferStat> fileBufferStatList = new ArrayList<>();
        long hint = 0;
        long miss = 0;
        for (LayeredFileIO.FileIOProxy fileIOProxy : cloneFileRefAsLocal()) {
            ILayeredFileIO.FileBufferStat fileBufferStat = new ILayeredFileIO.FileBufferStat();
            fileBufferStat.setPath(fileIOProxy.filePath());
            SimpleFileIO.MemoryBufferStat memoryBufferStat = statFunction.apply(fileIOProxy);
            hint = hint + memoryBufferStat.getHint().get();
            miss = miss + memoryBufferStat.getMiss().get();
            memoryBufferStat.setMissRate(
                    new BigDecimal(memoryBufferStat.getMiss().get()).divide(
                            new BigDecimal(1 + memoryBufferStat.getHint().get() + memoryBufferStat.getMiss().get()), 5, RoundingMode.HALF_UP).doubleValue()
            );
            fileBufferStat.setMaxBufferSize(memoryBufferStat.getMaxBufferSize());
            fileBufferStat.setSplitBufferSize(memoryBufferStat.getSplitBufferSize());
            fileBufferStat.setUsedByteSize(memoryBufferStat.getUsedByteSize());
            fileBufferStat.setClearCount(memoryBufferStat.getClearCount());
            fileBufferStat.setHint(memoryBufferStat.getHint().get());
            fileBufferStat.setMiss(memoryBufferStat.getMiss().get());
            fileBufferStat.setMissRate(memoryBufferStat.getMissRate());
            fileBufferStatList.add(fileBufferStat);

        }
        bufferStat.setFileBufferStatList(fileBufferStatList);
        // Totals over all segments use the same formula: 90 hits and 9 misses give 9/100 = 0.09.
        double missRate = new BigDecimal(miss).divide(
                new BigDecimal(1 + miss + hint), 5, RoundingMode.HALF_UP).doubleValue();
        bufferStat.setMissRate(missRate);
        return bufferStat;
    }


    /**
     * Returns at once when merging is disabled. Otherwise it waits delayStartMergeTimeMs, then
     * every 15 seconds while open it submits a merge if the live segment count exceeds
     * keepMaxFileCountAtMerging. The merge runs only if it wins the merging flag. When a snapshot,
     * a first-segment deletion or another merge holds the flag, that round does nothing and the
     * next tick tries again.
     */
    private void checkFileCountAndMerge() {
        log.info("merged supported ( merged ): " + this.merged + ", merged: " + merged);
        if (!this.merged) {
            return;
        }
        Util.schedule(checkFileCountSchedule, () -> {
            List<LayeredFileIO.FileIOProxy> ioProxyList = cloneFileRefAsLocal();
            int size = ioProxyList.size();
            if (size > this.keepMaxFileCountAtMerging) {
                mergeExecutor.submit(Util.catchRunnable(() -> {
                    if (merging.compareAndSet(false, true)) {
                        log.debug("ready merging: " + basePath);
                        try {
                            merge0(mergeStrategy);
                        } finally {
                            log.debug("reset merging flag > false : " + basePath);
                            merging.set(false);
                        }
                    }
                }));
            }
        }, 15, TimeUnit.SECONDS, t -> {
                    log.error(t.getMessage(), t);
                    return true;
                }, () -> !closed.get(),
                delayStartMergeTimeMs, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Rolls the writable segment. A new SimpleFileIO is opened at the next index with a generator
     * drawing from vcc. Under metaX, the previous segment's manifest entry is sealed with its row
     * count and version range, an entry for the new segment is added, mayMaxKey is stored and the
     * manifest is written. The in-memory list is then rebuilt in manifest order, with only the new
     * proxy writable. Callers other than the constructor path hold dataX, so no put or delete
     * reaches the old segment during the swap.
     */
    private LayeredFileIO.FileIOProxy createAndRefreshFile(LayeredFileIO.FileIOProxy beforeWritableFileIOProxy) {
        SimpleFileIO.Conf conf = new SimpleFileIO.Conf();
        conf.setCompressed(compressed);
        conf.setWalBufferSizeMb(walBufferSizeMb);
        conf.setWalDiskSizeMb(maxFileSizeMb);
        conf.setWalIntervalMs(walIntervalMs);
        conf.setRowRegion(rowRegion);
        // With fileIndex at 7, the new segment gets index 8 and the name prefix-8.
        int fi = fileIndex.incrementAndGet();
        String fileName = UUID_STR + "-" + fi;
        String filePath = basePath + "/" + fileName;
        SimpleFileIO simpleFileIO = new SimpleFileIO(fileName, filePath, conf,
                false,
                true,
                true, new SimpleFileIO.VccGenerator() {
            @Override
            public long next() {
                return vcc.incrementAndGet();
            }
        }, this.diskBuffer, this.uncompressedBuffer, this.writableFileBuffer, this.statCollector, true);
        LayeredFileIO.FileIOProxy fileIOProxy = new LayeredFileIO.FileIOProxy(simpleFileIO, fi);
        LayeredFileIO.Meta meta = this.metaX_lock(new LayeredFileIO.DoInLock<LayeredFileIO.Meta>() {

            @Override
            public Meta doInLock() {
                Meta meta = readMeta();
                if (beforeWritableFileIOProxy != null) {
                    // The sealed entry is found by file-name suffix; Optional.get throws
                    // NoSuchElementException when no entry matches.
                    FileInfo sealedFileInfo = meta.fileInfoList.stream().filter(fileInfo -> new java.io.File(beforeWritableFileIOProxy.filePath()).getName().endsWith(fileInfo.fileName)).findFirst().get();
                    sealedFileInfo.setRowCountIncludeInvalidData(beforeWritableFileIOProxy.rowCountIncludeInvalidData());
                    sealedFileInfo.setMinVcc(beforeWritableFileIOProxy.fileIO.minVccInReadableFile());
                    sealedFileInfo.setMaxVcc(beforeWritableFileIOProxy.fileIO.maxVccInReadableFile());
                    sealedFileInfo.setWritable(false);
                }
                LayeredFileIO.FileInfo fileInfo = new LayeredFileIO.FileInfo();
                fileInfo.setFileIndex(fileIOProxy.fileIndex);
                fileInfo.setFileName(new java.io.File(fileIOProxy.filePath()).getName());
                fileInfo.setWritable(true);
                meta.fileInfoList.add(fileInfo);
                meta.fileInfoList.sort(Comparator.comparing(FileInfo::getFileIndex));
                // Records the generator's current value, so a reopen does not hand out a key at or
                // below it.
                meta.setMayMaxKey(autoIncrementKeyGenerator.get());
                writeMeta(meta);
                fileIOProxy.refreshFileInfo(fileInfo);
                List<LayeredFileIO.FileIOProxy> loadedFileIOProxyList = cloneFileRefAsLocal();
                // The list is rebuilt from the manifest rather than patched, so its order and
                // membership follow the file just written. Every listed segment except the new one
                // must already be loaded, or the roll throws.
                List<LayeredFileIO.FileIOProxy> fpList = new ArrayList<>(meta.fileInfoList.size());
                for (FileInfo f : meta.fileInfoList) {
                    if (fileInfo.fileIndex == f.fileIndex) {
                        continue;
                    }
                    FileIOProxy found = null;
                    for (FileIOProxy loadedProxy : loadedFileIOProxyList) {
                        if (f.fileIndex == loadedProxy.fileIndex) {
                            found = loadedProxy;
                            break;
                        }
                    }
                    if (found == null) {
                        throw DBOpeException.from("file(" + f.fileIndex + ") not loaded, ???");
                    }
                    fpList.add(found);
                }
                fpList.add(fileIOProxy);
                fpList.sort(Comparator.comparing(FileIOProxy::getFileIndex));
                // Every swap holds this monitor on the list object, and metaX keeps readers from
                // copying the list between the clear and the refill.
                synchronized (fileIOProxyList) {
                    fileIOProxyList.clear();
                    fileIOProxyList.addAll(fpList);
                    // Clearing every writable flag first and then setting the new proxy's leaves
                    // the new segment as the only one whose searches take its per-file read lock.
                    for (FileIOProxy fileIOProxy1 : fileIOProxyList) {
                        fileIOProxy1.writable.set(false);
                    }
                    fileIOProxy.writable.set(true);
                    writableFileIOProxy = fileIOProxy;
                }
                return meta;
            }
        }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        log.info("created new file: " + filePath);
        StringBuilder stringBuilder = new StringBuilder();
        for (FileInfo fileInfo : meta.fileInfoList) {
            stringBuilder.append(fileInfo.fileName + ",");
        }
        log.debug("loaded file: " + stringBuilder.toString());
        // A new segment starts with no pending operations and a fresh token, so any FlushData
        // queued for the previous segment finds a changed token and exits.
        this.putDelDeltaCount.set(0);
        this.latestFlushTimeMs.set(System.currentTimeMillis());
        return fileIOProxy;
    }

    /**
     * Writes under a caller key. Plain stores use the key as given. Auto-increment and shard
     * auto-increment stores need a numeric key, which they store at width LONG_LENGTH. After a
     * write with a positive vcc, they raise the generator to at least that number: with the
     * generator at 10, put("50") makes the next generated key 51.
     */
    @Override
    public FileIO.FilePutResult put(String key, Map<String, Object> meta, byte[] data) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        if (onlySupportInsert) {
            throw DBOpeException.from("custom PK is not supported");
        }
        if (!autoIncrement && !shardIfAutoIncrement) {
            return put0(key, meta, data);
        }
        long numericKey = Long.parseLong(key);
        FileIO.FilePutResult filePutResult = this.put0(Util.leftPad(numericKey, LONG_LENGTH), meta, data);
        if (filePutResult.vcc() > 0) {
            this.autoIncrementKeyGenerator.updateAndGet(operand -> Math.max(operand, numericKey));
        }
        return filePutResult;
    }

    @Override
    public FileIO.FilePutResult put(Map<String, Object> meta, byte[] data) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        if (autoIncrement) {
            return put0(Util.leftPad(this.autoIncrementKeyGenerator.next(), LayeredFileIO.LONG_LENGTH), meta, data);
        }
        throw DBOpeException.from("autoIncrement must be true");
    }

    /**
     * Read-modify-write under dataX, so no put, delete or roll can come between the read and the
     * write. The current value is read through a ReadView, and a missing or deleted key throws.
     * The callback's setter decides the outcome: a no-op returns nothing or a fresh read, a Delete
     * writes a tombstone, and a Put writes the new value and may return it. Any other setter
     * throws.
     */
    @Override
    public FileIO.CompareAndSetResult compareAndSet(String key, FileIO.CompareAndSet compareAndSet) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        if (onlySupportInsert) {
            throw DBOpeException.from("custom PK is not supported");
        }
        return dataX_lock(() -> {
            ReadView readView = new ReadView(cloneFileRefAsLocal(), this.vcc.get());
            SimpleFileIO.FileGetResultImpl fileGetResult = readView.get0(key);
            if (fileGetResult == null) {
                throw DBOpeException.from("key does not exist: " + key);
            }
            // Loads the value data before the callback sees the row.
            fileGetResult.fetchDataAndReleaseBufferRef();
            FileIO.Operator operator = new SimpleFileIO.OperatorImpl();
            FileIO.Setter setter = compareAndSet.test(fileGetResult, operator);
            if (setter instanceof SimpleFileIO.NoopImpl) {
                if (((SimpleFileIO.NoopImpl) setter).isThenGet()) {
                    // Re-reading with the same view is valid here since nothing was written.
                    return new SimpleFileIO.CompareAndSetResultImpl(null, null, readView.get0(key).fetchDataAndReleaseBufferRef());
                }
                return new SimpleFileIO.CompareAndSetResultImpl(null, null, null);
            }
            if (setter instanceof FileIO.Delete) {
                // Calls the internal write path directly because dataX is already held.
                SimpleFileIO.FileDeleteResultImpl fileDeleteResult = delete0(key);
                return new SimpleFileIO.CompareAndSetResultImpl(null, fileDeleteResult, null);
            }
            if (setter instanceof FileIO.Put) {
                SimpleFileIO.PutImpl put = (SimpleFileIO.PutImpl) setter;
                FileIO.FilePutResult filePutResult = this.put0(key, put.getMeta(), put.getData());
                if (put.isThenGet()) {
                    // A fresh view, since the put may have rolled a segment that readView lacks.
                    return new SimpleFileIO.CompareAndSetResultImpl(filePutResult, null, new ReadView(cloneFileRefAsLocal(), this.vcc.get()).get0(key).fetchDataAndReleaseBufferRef());
                }
                return new SimpleFileIO.CompareAndSetResultImpl(filePutResult, null, null);
            }
            throw DBOpeException.from("setter is not supported");
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Writes one row into the writable segment under dataX. If the segment's free space is below
     * the payload length, the segment is first sealed with a final commit and replaced: free space
     * 100 with a 200-byte payload rolls to a new segment. Only the payload size is compared, not
     * the key or the meta. The first write after a flush or roll schedules a FlushData carrying
     * the current token.
     */
    private FileIO.FilePutResult put0(String key, Map<String, Object> meta, byte[] data) {
        return dataX_lock(() -> {
            FileIOProxy writableFileProxy = writableFileIOProxy;
            long freeSize = writableFileProxy.freeSize();
            if (freeSize < data.length) {
                writableFileProxy.commitAndFsync(true, true,false);
                writableFileProxy = this.createAndRefreshFile(writableFileProxy);
            }
            FileIO.FilePutResult filePutResult = writableFileProxy.put0(false, key, meta, data, -1);
            // incrementAndGet returns 1 only for the first operation after the count was cleared,
            // so each flush window schedules one flush.
            if (putDelDeltaCount.incrementAndGet() == 1) {
                flushSchedule.schedule(Util.catchRunnable(new FlushData(latestFlushTimeMs.get())), walIntervalMs, TimeUnit.MILLISECONDS);
            }
            return filePutResult;
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public FileIO.FileGetResult get(String key) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        // Builds a view of the current list under metaS and returns the newest version of the key
        // with its data. Returns null when the key is absent or its newest version is a tombstone.
        return metaS_lock(() -> new ReadView(cloneFileRefAsLocal(), this.vcc.get()).get(key, true), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public FileIO.FileGetResult get(String key, boolean fetchData) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        // Same lookup as get(key), but the caller chooses whether the value data is loaded.
        return metaS_lock(() -> new ReadView(cloneFileRefAsLocal(), this.vcc.get()).get(key, fetchData), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public FileIO.FileDeleteResult delete(String key) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        if (onlySupportInsert) {
            throw DBOpeException.from("custom PK is not supported");
        }
        return dataX_lock(() -> LayeredFileIO.this.delete0(key), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Caller holds dataX. Rolls the segment when fewer than 1024 bytes remain, a fixed reserve for
     * the tombstone row. It then writes the tombstone and schedules a flush the same way put0
     * does.
     */
    private SimpleFileIO.FileDeleteResultImpl delete0(String key) {
        LayeredFileIO.FileIOProxy writableFileProxy = writableFileIOProxy;
        long freeSize = writableFileProxy.freeSize();
        if (freeSize < 1024 * 1) {// 1k
            writableFileProxy.commitAndFsync(true, true,false);
            writableFileProxy = this.createAndRefreshFile(writableFileProxy);
        }
        SimpleFileIO.FileDeleteResultImpl fileDeleteResult = writableFileProxy.delete0(key);
        if (putDelDeltaCount.incrementAndGet() == 1) {
            flushSchedule.schedule(Util.catchRunnable(new FlushData(latestFlushTimeMs.get())), walIntervalMs, TimeUnit.MILLISECONDS);
        }
        return fileDeleteResult;
    }

    /**
     * Returns false when any segment in topLayList holds an index entry for the same key with a
     * strictly higher version. Example: a row at vcc 5 in segment 2 is shadowed if segment 3 has
     * the key at vcc 9. An equal version counts as newest, which is what lets the last segment be
     * checked against itself.
     */
    private static boolean dataIsNewest(FileIO.FileGetResult fileGetResult, List<LayeredFileIO.FileIOProxy> topLayList, boolean fetchMemory) {
        for (int i = 0; i < topLayList.size(); i++) {
            FileIOProxy fileIOProxy = topLayList.get(i);
            SimpleFileIO.EntryReader.EntryGet entryGet = fileIOProxy.getIndexNotData(fileGetResult.key(), fetchMemory,false);
            if (entryGet != null && entryGet.vcc() > fileGetResult.vcc()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams every visible row to the listener. Rows with a version above the counter's value at
     * the start of the call are skipped, so rows written during the scan are not reported.
     */
    @Override
    public void search(FileIO.SearchListener searchListener) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        metaS_lock(() -> {
            long maxSearchVcc = vcc.get();
            new ReadView(cloneFileRefAsLocal(), maxSearchVcc).search(searchListener);
            return null;
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            long maxSearchVcc = vcc.get();
            return new ReadView(cloneFileRefAsLocal(), maxSearchVcc).searchAfter(key, inclusive, n, predicate);
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n) {
        return searchAfter(key, inclusive, n, k -> true);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            long maxSearchVcc = vcc.get();
            return new ReadView(cloneFileRefAsLocal(), maxSearchVcc).searchBefore(key, inclusive, n, predicate);
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }


    /**
     * Copies the references, so a later swap of the live list does not change the segments a
     * running read walks; the proxies themselves are shared.
     */
    private ArrayList<LayeredFileIO.FileIOProxy> cloneFileRefAsLocal() {
        return new ArrayList<>(this.fileIOProxyList);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n) {
        return searchBefore(key, inclusive, n, k -> true);
    }

    @Override
    public List<FileIO.FileGetResult> top(int n) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return this.searchAfter(null, true, n);
    }

    @Override
    public List<FileIO.FileGetResult> tail(int n) {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return this.searchBefore(null, true, n);
    }

    /**
     * Sums the raw rows of every segment, counting overwritten versions and tombstones, so the
     * result is an upper bound on live keys.
     */
    @Override
    public int rowCountIncludeInvalidData() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).rowCountIncludeInvalidData();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public int entrySumCount() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).entrySumCount();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public int entryDelCount() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).entryDelCount();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public int entryCountExcludeDel() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).entryCountExcludeDel();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Exact count from a full scan over all segments. It skips tombstones, rows above the view's
     * version and rows shadowed by a newer segment.
     */
    @Override
    public int count() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).count();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Sums each segment's entryCountExcludeDel without a scan and without checking whether a newer
     * segment shadows an entry, so it is cheaper and looser than count().
     */
    @Override
    public int estimatedCount() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        return metaS_lock(() -> {
            return new ReadView(cloneFileRefAsLocal(), this.vcc.get()).estimatedCount();
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Takes dataX then metaX with no practical time limit and sets closed, so new calls fail and
     * the scheduled tasks see their stop condition. It then closes every segment, the OS lock and
     * its channel. Each step runs even if an earlier one failed; after all were tried, the last
     * failure is rethrown as a runtime exception.
     */
    @Override
    public void close() throws Exception {
        dataX_metaX_lock(() -> {
            this.closed.set(true);
            Exception exception = null;
            for (LayeredFileIO.FileIOProxy fileIOProxy : fileIOProxyList) {
                try {
                    fileIOProxy.close();
                } catch (Exception e) {
                    exception = e;
                    log.error(e.getMessage(), e);
                }
            }
            try {
                writeLockFileLock.close();
            } catch (IOException e) {
                exception = e;
                log.error(e.getMessage(), e);
            }
            try {
                writeLockFileChannel.close();
            } catch (IOException e) {
                exception = e;
                log.error(e.getMessage(), e);
            }
            if (exception != null) {
                throw Util.convert2RuntimeException(exception);
            }
            return null;
        }, Integer.MAX_VALUE, TimeUnit.SECONDS);
    }

    /**
     * Lists every file in basePath. The lock, manifest and stats files count as valid. Any other
     * file counts as a data file and is valid only when the manifest lists its name, so leftover
     * or orphaned files show as invalid. Only the current writable segment is reported as not
     * read-only.
     */
    @Override
    public FileIO.DiskFileStat diskFileStat() {
        return new FileIO.DiskFileStat() {
            @Override
            public FileIO.FileStat fileStat() {
                FileIOProxy writableFileIOProxyRef = writableFileIOProxy;
                FileIO.FileStat fileStat = new FileIO.FileStat();
                java.io.File baseF = new java.io.File(basePath);
                long sumByteSize = 0;
                long sumValidByteSize = 0;
                LayeredFileIO.Meta meta = readMeta();
                for (java.io.File f : baseF.listFiles()) {
                    FileIO.FileStat.File file = new FileIO.FileStat.File();
                    file.setName(f.getName());
                    file.setLastModifiedTimeMs(f.lastModified());
                    file.setReadonly(true);
                    boolean valid = WRITE_LOCK.equals(f.getName()) || MF_IOM.equals(f.getName()) || MF_IOS.equals(f.getName());
                    if (WRITE_LOCK.equals(f.getName())) {
                        file.setLock(true);
                    } else if (MF_IOM.equals(f.getName())) {
                        file.setManifest(true);
                    } else if (MF_IOS.equals(f.getName())) {
                        file.setStat(true);
                    } else {
                        file.setData(true);
                    }
                    if (!valid) {
                        boolean found = false;
                        for (FileInfo fileInfo : meta.getFileInfoList()) {
                            if (!fileInfo.getFileName().equals(f.getName())) {
                                continue;
                            }
                            found = true;
                            file.setMerged(fileInfo.isMerged());
                            file.setCreatedTimeMs(fileInfo.getCreatedTimeMs());
                            file.setCreatedTimeStr(Util.formatTime(Util.dateTime(fileInfo.getCreatedTimeMs())));
                            break;
                        }
                        if (found) {
                            valid = true;
                        }
                    }
                    file.setValid(valid);
                    file.setByteSize(f.length());
                    if (file.isData() && writableFileIOProxyRef != null && writableFileIOProxyRef.fileIO.fileName.equals(f.getName())) {
                        file.setReadonly(false);
                    }
                    if (file.isValid()) {
                        sumValidByteSize = sumValidByteSize + file.getByteSize();
                    }
                    sumByteSize = sumByteSize + file.getByteSize();
                    fileStat.fileList.add(file);
                }
                fileStat.setSumByteSize(sumByteSize);
                fileStat.setSumValidByteSize(sumValidByteSize);
                return fileStat;
            }

            @Override
            public void pretty(OutputStreamWriter outputStreamWriter) {
                try {
                    FileIO.FileStat fileStat = fileStat();
                    outputStreamWriter.write("basePath: " + basePath);
                    // Prints valid over total bytes and their difference, which is zero or
                    // negative: 800 valid bytes out of 1000 prints 800/1000 (-200).
                    outputStreamWriter.write("\r\nsumByteSize: " + fileStat.getSumValidByteSize() + "/" + fileStat.getSumByteSize() + " (" + (fileStat.getSumValidByteSize() - fileStat.getSumByteSize()) + ")");
                    for (FileIO.FileStat.File file : fileStat.fileList) {
                        outputStreamWriter.write(
                                "\r\n\t" + (file.isValid() ? " - " : " x ") + file.getName() + ",len?: " + file.getByteSize() + ",lastModified?: " + file.getLastModifiedTimeMs() + "(" + Util.formatTime(Util.dateTime(file.getLastModifiedTimeMs())) + "),live?: " + file
                                        .isValid() + ",merged?: " + file.isMerged()
                        );
                    }
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
            }
        };
    }

    /**
     * Per-instance flag shared by automatic merges, merge(), forceMerge2One, deleteFirstSegment
     * and snapshots. A snapshot keeps it until the snapshot is released or expires, and merging
     * stays blocked for that whole time.
     */
    private final AtomicBoolean merging = new AtomicBoolean(false);

    /**
     * Test-only manual merge of all but the newest segment. It tries the flag once and returns
     * without merging when the flag is held.
     */
    @Override
    @OnlyTest
    @OnlyPrivate
    public void merge() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        log.warn("should not call this function , are you sure???");
        if (merging.compareAndSet(false, true)) {
            try {
                log.info("merge2One, ready merging");
                merge0("Force2One");
            } finally {
                log.info("merge2One, reset merging flag > false");
                merging.set(false);
            }
        }
    }

    /**
     * Same merge, but it spins on the flag without pausing until the flag is free. While a
     * snapshot holds the flag, this call waits until the snapshot's TTL entry expires.
     */
    @Override
    public void forceMerge2One() {
        if (closed.get()) {
            throw DBOpeException.from("closed");
        }
        log.warn("forceMerge2One(), should not call this function , are you sure???");
        while (!merging.compareAndSet(false, true)) {

        }
        try {
            log.info("merge2One, ready merging");
            merge0("Force2One");
        } finally {
            log.info("merge2One, reset merging flag > false");
            merging.set(false);
        }
    }

    /**
     * Seals the current writable segment with a final commit and starts a new one, even when the
     * current segment is empty. Unlike most operations, it does not check closed first.
     */
    @Override
    public void fsyncWritableSegment() {
        dataX_lock(() -> {
            FileIOProxy writableFileProxy = writableFileIOProxy;
            long freeSize = writableFileProxy.freeSize();
            log.info("fsyncWritableSegment, freeSize: " + freeSize);
            writableFileProxy.commitAndFsync(true, true,false);
            writableFileProxy = this.createAndRefreshFile(writableFileProxy);
            return null;
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public boolean deleteFirstSegment(Predicate<FileIO.SegmentSeek> predicate) {
        // Retires the oldest segment if the predicate accepts it. It is a no-op while there are 3
        // or fewer segments, or while a merge or an open snapshot holds the merging flag, since
        // they still read the oldest segment. The predicate sees the first and last rows of that
        // segment with data already fetched.
        if (!merging.compareAndSet(false, true)) {
            return false;
        }
        try {
            return dataX_lock(() -> {
                if (fileIOProxyList.size() <= 3) {
                    return false;
                }
                FileIOProxy firstFileIOProxy = fileIOProxyList.get(0);
                // Reads the oldest segment on its own, not through a view, so the first and last
                // rows handed to the predicate may be versions that newer segments overwrite or
                // delete.
                List<FileIO.FileGetResult> top = firstFileIOProxy.fileIO.top(1);
                List<FileIO.FileGetResult> tail = firstFileIOProxy.fileIO.tail(1);
                FileIO.FileGetResult first = top.stream().findFirst().orElse(null);
                if (first != null) {
                    ((SimpleFileIO.FileGetResultImpl) first).fetchDataAndReleaseBufferRef();
                }
                FileIO.FileGetResult last = tail.stream().findFirst().orElse(null);
                if (last != null) {
                    ((SimpleFileIO.FileGetResultImpl) last).fetchDataAndReleaseBufferRef();
                }
                FileIO.SegmentSeek segmentSeek = new LayeredFileIO.SegmentSeekImpl(firstFileIOProxy, first, last);
                boolean accepted = predicate.test(segmentSeek);
                if (accepted) {
                    log.info("ok , to delete first segment: " + firstFileIOProxy.fileIO.filePath + ",  num (" + firstFileIOProxy.fileIndex + ")");
                    // Manifest update under metaX. The entry moves to deletedWALList with its
                    // deletion time, mayMaxKey is recorded, and the file is written and the list
                    // rebuilt from it. Only after this commit is the segment closed and its file
                    // removed.
                    boolean deleted = metaX_lock(new DoInLock<Boolean>() {
                        @Override
                        public Boolean doInLock() {
                            LayeredFileIO.Meta meta = readMeta();
                            int beforeCount = meta.fileInfoList.size();
                            FileInfo deletedFileInfo = meta.getFileInfoList().stream().filter(fileInfo -> fileInfo.fileIndex == firstFileIOProxy.fileIndex).findFirst().orElse(null);
                            deletedFileInfo.setDeletedTimeMs(System.currentTimeMillis());
                            meta.getDeletedWALList().add(deletedFileInfo);
                            meta.fileInfoList.removeIf(fileInfo -> fileInfo.fileIndex == firstFileIOProxy.fileIndex);
                            meta.fileInfoList.sort(Comparator.comparing(FileInfo::getFileIndex));
                            int afterCount = meta.fileInfoList.size();
                            // Recording the generator here keeps a reopen from issuing a key at or
                            // below one that lived in the removed segment, since load scans only
                            // the newest segment.
                            meta.setMayMaxKey(autoIncrementKeyGenerator.get());
                            writeMeta(meta);
                            log.info("deleteFirstSegment, ok write meta successfully, deleted segment:" + firstFileIOProxy.fileIndex + ", segment count : " + beforeCount + " > " + afterCount);
                            List<LayeredFileIO.FileIOProxy> loadedFileIOProxyList = cloneFileRefAsLocal();
                            List<LayeredFileIO.FileIOProxy> fpList = new ArrayList<>(meta.fileInfoList.size());
                            for (FileInfo f : meta.fileInfoList) {
                                FileIOProxy found = null;
                                for (FileIOProxy loadedProxy : loadedFileIOProxyList) {
                                    if (f.fileIndex == loadedProxy.fileIndex) {
                                        found = loadedProxy;
                                        break;
                                    }
                                }
                                if (found == null) {
                                    throw DBOpeException.from("file(" + f.fileIndex + ") not loaded, ???");
                                }
                                fpList.add(found);
                            }
                            fpList.sort(Comparator.comparing(FileIOProxy::getFileIndex));
                            synchronized (fileIOProxyList) {
                                fileIOProxyList.clear();
                                fileIOProxyList.addAll(fpList);
                            }
                            log.info("deleteFirstSegment, reload all segments successfully, rest segment:" + fileIOProxyList.stream().map(fileIOProxy -> String.valueOf(fileIOProxy.fileIndex)).collect(Collectors.joining(",")));
                            return true;
                        }
                    }, Integer.MAX_VALUE, TimeUnit.SECONDS);
                    log.info("ok , deleted?(" + deleted + ") first segment: " + firstFileIOProxy.fileIO.filePath + ",  num (" + firstFileIOProxy.fileIndex + ")");
                    if (deleted) {
                        // Runs nested inside the outer dataX hold, which the reentrant lock
                        // allows. Failures while closing or clearing buffers are logged, not
                        // thrown.
                        dataX_lock(new DoInLock<Void>() {
                            @Override
                            public Void doInLock() {
                                try {
                                    firstFileIOProxy.close();
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                try {
                                    LayeredFileIO.this.diskBuffer.removeAllBuffer(firstFileIOProxy.filePath());
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                return null;
                            }
                        }, Integer.MAX_VALUE, TimeUnit.SECONDS);
                        // The file is renamed with a .deleted suffix and then deleted. Failures
                        // here are only logged, since the segment has already left the manifest
                        // either way.
                        try {
                            Path path = Files.move(new java.io.File(firstFileIOProxy.filePath()).toPath(),
                                    new java.io.File(firstFileIOProxy.filePath() + ".deleted").toPath(), StandardCopyOption.REPLACE_EXISTING);
                            boolean fileDeleted = Files.deleteIfExists(path);
                            log.info(firstFileIOProxy.filePath() + " move to : " + path + " ( deleted: " + fileDeleted + ")");
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    return deleted;
                }
                return false;
            }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
        } finally {
            merging.set(false);
        }
    }


    /**
     * Recomputes the three buffer summaries, stores them on the shared stats object and returns
     * that object.
     */
    @Override
    public LayeredStat stat() {
        BufferStat diskStat = bufferStat((SimpleFileIO.MemoryBufferImpl) diskBuffer, fileIOProxy -> fileIOProxy.diskBufferStat());
        BufferStat uncompressedStat = this.bufferStat((SimpleFileIO.MemoryBufferImpl) uncompressedBuffer, fileIOProxy -> fileIOProxy.uncompressedBufferStat());
        BufferStat writableFileStat = this.bufferStat((SimpleFileIO.MemoryBufferImpl) writableFileBuffer, fileIOProxy -> fileIOProxy.uncompressedBufferStat());
        this.layeredStat.setDiskBufferStat(diskStat);
        this.layeredStat.setUncompressedBufferStat(uncompressedStat);
        this.layeredStat.setWritableFileBufferStat(writableFileStat);
        return layeredStat;
    }

    @OnlyTest
    @OnlyPrivate
    public void mergeOnly4Test(String mergeStrategy) {
        merge0(mergeStrategy);
    }

    /**
     * Picks the segments to merge by strategy name, builds the merged file, commits it to the
     * manifest and list under metaX, then closes and deletes the replaced files. FromFirst,
     * FromFirstAndLessThanRow and Force2One are matched by suffix in that order, so the strategy
     * "Row" selects FromFirstAndLessThanRow. SegmentIndex and OnlyMergeNoMerged are matched by
     * prefix; SegmentIndex takes the form SegmentIndex:a:b, and SegmentIndex:0:1 merges positions
     * 0 and 1. An unknown name, or a selector returning null, ends the call without merging.
     */
    private void merge0(String mergeStrategy) {
        MergeFileSelected fileSelected = null;
        if (FromFirstFileSelect.name.endsWith(mergeStrategy)) {
            fileSelected = new FromFirstFileSelect().select();
        } else if (FromFirstAndLessThanRowSelect.name.endsWith(mergeStrategy)) {
            fileSelected = new FromFirstAndLessThanRowSelect().select();
        } else if (Force2OneSelect.name.endsWith(mergeStrategy)) {
            fileSelected = new Force2OneSelect().select();
        } else if (mergeStrategy.startsWith(SegmentIndexSelect.name)) {
            String[] split = mergeStrategy.split(":");
            fileSelected = new SegmentIndexSelect(Integer.parseInt(split[1]), Integer.parseInt(split[2])).select();
        } else if (mergeStrategy.startsWith(OnlyMergeNoMergedSelect.name)) {
            fileSelected = new OnlyMergeNoMergedSelect().select();
        }
        if (fileSelected == null) {
            return;
        }
        ILayeredFileIO.Merging merging = new ILayeredFileIO.Merging();
        boolean bottommost = fileSelected.isBottomMost();
        List<LayeredFileIO.FileIOProxy> mergedFileList = fileSelected.getMergedFileList();
        List<LayeredFileIO.FileIOProxy> topLayFileList = fileSelected.getTopLayFileList();
        FileIOProxy mergedFileIOProxy = doMerge(mergedFileList, topLayFileList, bottommost, merging);
        merging.setStatus("COMMITING");
        final Meta meta = metaX_lock(new DoInLock<Meta>() {
            @Override
            public Meta doInLock() {
                // If a close began while the merged file was being written, the commit aborts here
                // by throwing and the new file stays out of the manifest.
                if (closed.get()) {
                    throw DBOpeException.from("ignore the error,normal closed,break merge flow");
                }
                Meta meta = readMeta();
                List<String> mergedFileNameList = new ArrayList<>();
                List<String> mergedFileNameHistory = new ArrayList<>();
                // Removes the entries of the merged segments and collects their names. An entry
                // that was already merged also contributes its own merged list and history, so the
                // new segment keeps the lineage of every file folded into it.
                meta.fileInfoList.removeIf(new Predicate<FileInfo>() {
                    @Override
                    public boolean test(FileInfo fileInfo) {
                        for (FileIOProxy mergedFileIOProxy : mergedFileList) {
                            if (mergedFileIOProxy.getFileIndex() == fileInfo.fileIndex) {
                                if (fileInfo.merged) {
                                    mergedFileNameHistory.addAll(Arrays.asList(fileInfo.mergedFileHistory.split(",")));
                                    mergedFileNameHistory.addAll(Arrays.asList(fileInfo.mergedFileList.split(",")));
                                }
                                mergedFileNameList.add(fileInfo.fileName);
                                return true;
                            }
                        }
                        return false;
                    }
                });
                LayeredFileIO.FileInfo fileInfo = new LayeredFileIO.FileInfo();
                fileInfo.setFileIndex(mergedFileIOProxy.fileIndex);
                fileInfo.setFileName(new java.io.File(mergedFileIOProxy.filePath()).getName());
                fileInfo.setRowCountIncludeInvalidData(mergedFileIOProxy.rowCountIncludeInvalidData());
                fileInfo.setMerged(true);
                fileInfo.setSorted(true);
                fileInfo.setRowRegion(mergedFileIOProxy.rowRegion());
                FileIO.FileGetResult firstIncludeInvalidData = mergedFileIOProxy.firstIncludeInvalidData();
                fileInfo.setFirstKeyIncludeInvalidData(firstIncludeInvalidData == null ? null : firstIncludeInvalidData.key());
                FileIO.FileGetResult lastIncludeInvalidData = mergedFileIOProxy.lastIncludeInvalidData();
                fileInfo.setLastKeyIncludeInvalidData(lastIncludeInvalidData == null ? null : lastIncludeInvalidData.key());
                // Names are deduplicated and ordered numerically by the part after the dash, so
                // prefix-3 sorts before prefix-12.
                fileInfo.setMergedFileList(mergedFileNameList.stream().distinct().filter(Util::isNotEmpty).sorted(Comparator.comparing(o -> Integer.valueOf(o.split("-")[1]))).collect(Collectors.joining(",")));
                List<String> list = mergedFileNameHistory.stream().distinct().filter(Util::isNotEmpty).sorted(Comparator.comparing(o -> Integer.valueOf(o.split("-")[1]))).collect(Collectors.toList());
                // The history keeps only the last 100 names: out of 130 names, the entries at
                // positions 30 to 129 are kept.
                fileInfo.setMergedFileHistory(String.join(",", list.subList(Math.max(0, list.size() - 100), list.size())));
                fileInfo.setWritable(false);
                fileInfo.setMinVcc(mergedFileIOProxy.fileIO.minVccInReadableFile());
                fileInfo.setMaxVcc(mergedFileIOProxy.fileIO.maxVccInReadableFile());
                // Carries the bottommost result of the recheck in doMerge into the manifest.
                fileInfo.setBottommost(mergedFileIOProxy.bottommost);
                meta.fileInfoList.add(fileInfo);
                meta.fileInfoList.sort(Comparator.comparing(FileInfo::getFileIndex));
                writeMeta(meta);
                mergedFileIOProxy.refreshFileInfo(fileInfo);
                List<FileIOProxy> loadedFileIOProxyList = cloneFileRefAsLocal();
                List<LayeredFileIO.FileIOProxy> fpList = new ArrayList<>(meta.fileInfoList.size());
                for (FileInfo f : meta.fileInfoList) {
                    if (fileInfo.fileIndex == f.fileIndex) {
                        continue;
                    }
                    FileIOProxy found = null;
                    for (FileIOProxy loadedProxy : loadedFileIOProxyList) {
                        if (f.fileIndex == loadedProxy.fileIndex) {
                            found = loadedProxy;
                            break;
                        }
                    }
                    if (found == null) {
                        throw DBOpeException.from("file(" + f.fileIndex + ") not loaded, ???");
                    }
                    fpList.add(found);
                }
                fpList.add(mergedFileIOProxy);
                fpList.sort(Comparator.comparing(FileIOProxy::getFileIndex));
                synchronized (fileIOProxyList) {
                    fileIOProxyList.clear();
                    fileIOProxyList.addAll(fpList);
                }
                return meta;
            }
        }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        merging.setStatus("COMMITTED");
        merging.setEndTimeMs(System.currentTimeMillis());
        // After the commit, the old files are closed under dataX one at a time, then renamed and
        // deleted. A rename or delete failure stops the loop with an exception.
        for (LayeredFileIO.FileIOProxy merged : mergedFileList) {
            dataX_lock(new DoInLock<Void>() {
                @Override
                public Void doInLock() {
                    try {
                        merged.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    try {
                        LayeredFileIO.this.diskBuffer.removeAllBuffer(merged.filePath());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    return null;
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
            try {
                Path path = Files.move(new java.io.File(merged.filePath()).toPath(),
                        new java.io.File(merged.filePath() + ".deleted").toPath(), StandardCopyOption.REPLACE_EXISTING);
                boolean deleted = Files.deleteIfExists(path);
                log.info(merged.filePath() + " move to : " + path + " ( deleted: " + deleted + ")");
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw DBOpeException.from(e);
            }

        }
        log.debug("print loaded file, start > ");
        StringBuilder stringBuilder = new StringBuilder();
        for (FileInfo fileInfo : meta.fileInfoList) {
            stringBuilder.append(fileInfo.fileName + ",");
        }
        log.debug("loaded file: " + stringBuilder.toString());
        log.info("merged completely , fm: " + JSONAccessor.impl().format(meta));
    }

    /**
     * Builds the merged segment in four phases. First it scans the merged segments oldest first,
     * keeping for each key the reference with the highest version. Next it rechecks under dataX
     * whether tombstones may be dropped, and drops them if so. Finally it writes the winners in
     * key order into a new sorted segment, named with a fresh prefix and the newest merged
     * segment's index. The map is presized with the merged segments' total row count.
     */
    private FileIOProxy doMerge(List<LayeredFileIO.FileIOProxy> mergedFileList, List<LayeredFileIO.FileIOProxy> topLayFileList,
            boolean bottommost, ILayeredFileIO.Merging merging) {
        // Sorting by index puts the oldest first. The scan order and the topLay lists below depend
        // on that order, and it makes the last entry supply the output index.
        mergedFileList.sort(Comparator.comparing(LayeredFileIO.FileIOProxy::getFileIndex));
        merging.setStartTimeMs(System.currentTimeMillis());
        List<String> fileList = new ArrayList<>();
        for (LayeredFileIO.FileIOProxy fileIOProxy : mergedFileList) {
            log.info("merge file: " + fileIOProxy.filePath() + ": " + fileIOProxy.rowCountIncludeInvalidData());
            fileList.add(fileIOProxy.filePath());
        }
        merging.setFileList(fileList);
        merging.setStatus("GETTING");
        layeredStat.put(merging);
        int sum = mergedFileList.stream().mapToInt(FileIOProxy::rowCountIncludeInvalidData).sum();
        Map<String, MergingRef> mergingRefMap = new HashMap<>(sum);
        for (int i = 0; i < mergedFileList.size(); i++) {
            LayeredFileIO.FileIOProxy fileIOProxy = mergedFileList.get(i);
            long start = System.currentTimeMillis();
            // For segment i, the layers above it are the segments outside the merge plus the
            // merged segments after i, handed to the search context.
            List<LayeredFileIO.FileIOProxy> mergedTopLay = mergedFileList.subList(i + 1, mergedFileList.size());
            List<LayeredFileIO.FileIOProxy> topLayList = new ArrayList<>(mergedTopLay.size() + topLayFileList.size());
            topLayList.addAll(topLayFileList);
            topLayList.addAll(mergedTopLay);
            SimpleFileIO.SearchContextImpl sc = new SimpleFileIO.SearchContextImpl();
            sc.setTopLayList(topLayList);
            AtomicInteger foundDeletedCount = new AtomicInteger(0);
            fileIOProxy.search0(new FileIO.SearchListener() {
                @Override
                public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                    SimpleFileIO.FileGetResultImpl result = ((SimpleFileIO.FileGetResultImpl) fileGetResult);
                    if (result.deleted()) {
                        foundDeletedCount.incrementAndGet();
                    }
                    MergingRef mergingRef = new MergingRef(fileGetResult.key(), fileGetResult.vcc(), result.deleted(), fileIOProxy);
                    MergingRef mr = mergingRefMap.get(fileGetResult.key());
                    // The highest version wins, and on equal versions the first one seen stays.
                    // Example: key k at vcc 4 in the oldest segment and at vcc 9 in the next keeps
                    // the vcc 9 reference.
                    if (mr == null || mr.vcc < mergingRef.vcc) {
                        mergingRefMap.put(fileGetResult.key(), mergingRef);
                    }
                }
            }, sc, false, true);
            log.info("merge, scan merged file(" + (i + 1) + "/" + mergedFileList.size() + ":" + fileIOProxy.rowCountIncludeInvalidData() + "): " + fileIOProxy.filePath() + ", foundDeletedCount: " + foundDeletedCount.get() + ", cost: " + Util.costTime(start));
        }
        // Dropping tombstones is sound only if nothing outside the merge holds a version they
        // would otherwise hide. Under dataX, the merged segments must still be the first entries
        // of the live list, in the same order. Every other segment must either be writable with no
        // rows or start above the merged maximum version. Otherwise tombstones are kept. Example:
        // with a merged maximum of 100, a remaining segment starting at 101 keeps bottommost,
        // while one starting at 90 cancels it.
        if (bottommost) {
            final boolean finalBottommost = bottommost;
            boolean rebottomMost = dataX_lock(new DoInLock<Boolean>() {
                @Override
                public Boolean doInLock() {
                    boolean rebottomMost = true;
                    for (int i = 0; i < mergedFileList.size(); i++) {
                        FileIOProxy mergedFile = mergedFileList.get(i);
                        // Compares position i of the merged run with position i of the current
                        // list by path and index, so any change at the front of the list since
                        // selection cancels tombstone dropping.
                        FileIOProxy sourceProxy = fileIOProxyList.get(i);
                        if (mergedFile.fileIO.filePath != sourceProxy.fileIO.filePath || mergedFile.fileIndex != sourceProxy.fileIndex) {
                            rebottomMost = false;
                            break;
                        }
                    }
                    log.info("check file index，to recheck bootommost , before value:" + finalBottommost + ", after value: " + rebottomMost);
                    if (rebottomMost) {
                        List<LayeredFileIO.FileIOProxy> restFileIOProxyList = new ArrayList<>();
                        for (LayeredFileIO.FileIOProxy fileIOProxy : fileIOProxyList) {
                            boolean found = false;
                            for (LayeredFileIO.FileIOProxy mergedFile : mergedFileList) {
                                if (fileIOProxy.fileIndex == mergedFile.fileIndex) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                continue;
                            }
                            restFileIOProxyList.add(fileIOProxy);
                        }
                        rebottomMost = true;
                        long mergedMaxVcc = 0;
                        for (LayeredFileIO.FileIOProxy mergedFile : mergedFileList) {
                            // The merged maximum version comes from each merged segment's manifest
                            // entry, set when that segment was sealed or merged.
                            mergedMaxVcc = Math.max(mergedMaxVcc, mergedFile.fileInfo.getMaxVcc());
                        }
                        for (LayeredFileIO.FileIOProxy restFileIOProxy : restFileIOProxyList) {
                            if (restFileIOProxy.fileInfo.isWritable()) {
                                if (restFileIOProxy.fileIO.rowCountIncludeInvalidData() == 0) {
                                    continue;
                                }
                                // A writable segment with rows is judged by the lowest version in
                                // its readable part, read live, since its manifest entry carries
                                // no version range yet.
                                if (mergedMaxVcc < restFileIOProxy.fileIO.minVccInReadableFile()) {
                                    continue;
                                }
                            } else {
                                if (mergedMaxVcc < restFileIOProxy.fileInfo.getMinVcc()) {
                                    continue;
                                }
                            }
                            rebottomMost = false;
                            break;
                        }
                        log.info("check vcc，to recheck bootommost , before value:" + finalBottommost + ", after value: " + rebottomMost);
                    }
                    if (!rebottomMost) {
                        log.info("rollback , set bootommost false ,  keep del tombstone in out file ,important !!!!!!!!!");
                    }
                    return rebottomMost;
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
            if (!rebottomMost) {
                log.info("rollback , set bootommost false ,  keep del tombstone in out file ,important !!!!!!!!!");
                bottommost = false;
            }
            if (bottommost) {
                log.info("keep bootommost true , later to delete del tombstone in out file ,important !!!!!!!!!");
            }
        }
        int tombstoneDelCount = 0;
        // With bottommost confirmed, tombstone winners are removed so the output holds live rows
        // only; a key whose newest version is a delete disappears entirely.
        if (bottommost) {
            Iterator<Map.Entry<String, MergingRef>> mergingRefIterator = mergingRefMap.entrySet().iterator();
            while (mergingRefIterator.hasNext()) {
                Map.Entry<String, MergingRef> mergingRefEntry = mergingRefIterator.next();
                if (mergingRefEntry.getValue().deleted) {
                    mergingRefIterator.remove();
                    ++tombstoneDelCount;
                }
            }
            log.info("bootommost is true, delete 'del tombstone' , tombstoneDelCount: " + tombstoneDelCount);
        }
        // The output reuses the newest merged segment's index, so after sorting it sits where the
        // merged run was, below the segments kept on top: merging 0, 1 and 2 under 3 and 4 yields
        // 2, 3, 4.
        int fi = mergedFileList.get(mergedFileList.size() - 1).getFileIndex();
        String fileName = Util.uniqueFirstPart() + "-" + fi;
        String filePath = basePath + "/" + fileName;
        merging.setStatus("WRITING");
        merging.setFile(filePath);
        List<MergingRef> mergingRefList = new ArrayList<>(mergingRefMap.values());
        SimpleFileIO.Conf sortedConf = new SimpleFileIO.Conf();
        sortedConf.setCompressed(compressed);
        // The output settings are fixed rather than taken from the store: a 4096 MB size limit, a
        // 10 MB write buffer, a 3000 ms interval and a row region of 100. The output is sorted,
        // and sparse above sparseIfMinCount rows.
        sortedConf.setWalDiskSizeMb(1024L * 4);
        sortedConf.setWalBufferSizeMb(10);
        sortedConf.setSorted(true);
        sortedConf.setSparse(mergingRefList.size() > this.sparseIfMinCount);
        sortedConf.setWalIntervalMs(1000 * 3);
        sortedConf.setRowRegion(100);
        SimpleFileIO sortedSimpleFileIO = new SimpleFileIO(fileName, filePath, sortedConf,
                false,
                true,
                true, new SimpleFileIO.VccGenerator() {
            @Override
            public long next() {
                throw new UnsupportedOperationException();
            }
        }, this.diskBuffer, this.uncompressedBuffer, this.writableFileBuffer, this.statCollector, false);
        log.info("merge, create new sorted file: " + sortedSimpleFileIO.filePath);
        // Nothing is left to write, as when every winner was a tombstone. The empty file is
        // committed and returned through the two-argument constructor, so its proxy is not flagged
        // merged or bottommost, though merge0 still records it as merged in the manifest.
        if (Util.isEmpty(mergingRefList)) {
            sortedSimpleFileIO.commitAndFsync(true, true,true);
            log.info("merge, empty, new file merged: " + filePath + ": " + sortedSimpleFileIO.rowCountIncludeInvalidData());
            return new FileIOProxy(sortedSimpleFileIO, fi);
        }
        SimpleFileIO.FileGetResultImpl lastFileGetResult = null;
        long start = System.currentTimeMillis();
        log.info("merge , to sort key list: " + mergingRefList.size());
        // Sorted by key string because a sorted segment is written in ascending key order.
        mergingRefList.sort(Comparator.comparing(o -> o.key));
        log.info("merge , sort key list completed,cost: " + Util.costTime(start));
        start = System.currentTimeMillis();
        for (int i = 0, size = mergingRefList.size(); i < size; i++) {
            MergingRef mergingRef = mergingRefList.get(i);
            // Each winner is re-read from its source segment. A missing row or a different version
            // means the source no longer matches the scan, and the merge aborts with an exception
            // before anything is committed.
            SimpleFileIO.FileGetResultImpl fileGetResult = mergingRef.fileIOProxy.get0(mergingRef.key, false);
            if (fileGetResult == null || fileGetResult.vcc() != mergingRef.vcc) {
                throw DBOpeException.from("error vcc: " + mergingRef.vcc + " <> " + (fileGetResult == null ? -1 : fileGetResult.vcc));
            }
            // All rows but the last are written and then committed without closing. The last row
            // is written alone, and the final commit closes the file with postSparse set.
            if (i < size - 1) {
                sortedSimpleFileIO.put0(fileGetResult.deleted(), fileGetResult.key(), fileGetResult.meta(), fileGetResult.dataBufferGet.get(), fileGetResult.vcc());
            } else {
                lastFileGetResult = fileGetResult;
            }
        }
        sortedSimpleFileIO.commitAndFsync(false, true,false);
        sortedSimpleFileIO.put0(lastFileGetResult.deleted(), lastFileGetResult.key(), lastFileGetResult.meta(), lastFileGetResult.dataBufferGet.get(), lastFileGetResult.vcc());
        sortedSimpleFileIO.commitAndFsync(true, true,true);
        merging.setStatus("WRITTEN");
        log.info("merge, new file merged: " + filePath + ": " + sortedSimpleFileIO.rowCountIncludeInvalidData() + ",cost: " + Util.costTime(start));
        // The proxy carries the merged flag and the bottommost result left after the recheck.
        return new FileIOProxy(sortedSimpleFileIO, fi, true, bottommost);
    }


    /**
     * Layered configuration on top of SimpleFileIO.Conf. Defaults: merging on, strategy
     * FromFirstAndLessThanRow, and segments of 1,000,000 rows or more skipped. At most 2 segments
     * are skipped before the fallback, 2 segments are kept, sparse applies above 1000 rows, and
     * merging starts with no delay. equals, hashCode and toString cover only the fields declared
     * here, not the inherited ones.
     */
    public static class Conf extends SimpleFileIO.Conf implements Model {

        private boolean autoIncrement;
        private boolean onlySupportInsert;
        private boolean merged = true;
        private String mergeStrategy = FromFirstAndLessThanRowSelect.name;
        private int skipMergeIfMaxRowCountAtMerging = 1000_000;
        private int forceMergeIfMaxSkipCountAtMerging = 2;
        private int keepMaxFileCountAtMerging = 2;
        private int sparseIfMinCount = 1000;
        private int delayStartMergeTimeMs;

        /**
         * Default configuration with compression turned on.
         */
        public static LayeredFileIO.Conf defaultConf() {
            LayeredFileIO.Conf conf = new LayeredFileIO.Conf();
            conf.setCompressed(true);
            return conf;
        }

        public boolean isAutoIncrement() {
            return autoIncrement;
        }

        public boolean isOnlySupportInsert() {
            return onlySupportInsert;
        }

        public boolean isMerged() {
            return merged;
        }

        public String getMergeStrategy() {
            return mergeStrategy;
        }

        public int getSkipMergeIfMaxRowCountAtMerging() {
            return skipMergeIfMaxRowCountAtMerging;
        }

        public int getForceMergeIfMaxSkipCountAtMerging() {
            return forceMergeIfMaxSkipCountAtMerging;
        }

        public int getKeepMaxFileCountAtMerging() {
            return keepMaxFileCountAtMerging;
        }

        public int getSparseIfMinCount() {
            return sparseIfMinCount;
        }

        public int getDelayStartMergeTimeMs() {
            return delayStartMergeTimeMs;
        }

        public void setAutoIncrement(boolean autoIncrement) {
            this.autoIncrement = autoIncrement;
        }

        public void setOnlySupportInsert(boolean onlySupportInsert) {
            this.onlySupportInsert = onlySupportInsert;
        }

        public void setMerged(boolean merged) {
            this.merged = merged;
        }

        public void setMergeStrategy(String mergeStrategy) {
            this.mergeStrategy = mergeStrategy;
        }

        public void setSkipMergeIfMaxRowCountAtMerging(int skipMergeIfMaxRowCountAtMerging) {
            this.skipMergeIfMaxRowCountAtMerging = skipMergeIfMaxRowCountAtMerging;
        }

        public void setForceMergeIfMaxSkipCountAtMerging(int forceMergeIfMaxSkipCountAtMerging) {
            this.forceMergeIfMaxSkipCountAtMerging = forceMergeIfMaxSkipCountAtMerging;
        }

        public void setKeepMaxFileCountAtMerging(int keepMaxFileCountAtMerging) {
            this.keepMaxFileCountAtMerging = keepMaxFileCountAtMerging;
        }

        public void setSparseIfMinCount(int sparseIfMinCount) {
            this.sparseIfMinCount = sparseIfMinCount;
        }

        public void setDelayStartMergeTimeMs(int delayStartMergeTimeMs) {
            this.delayStartMergeTimeMs = delayStartMergeTimeMs;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LayeredFileIO.Conf)) return false;
            final LayeredFileIO.Conf other = (LayeredFileIO.Conf) o;
            // canEqual lets a subclass refuse equality, keeping the comparison symmetric.
            if (!other.canEqual(this)) return false;
            if (this.isAutoIncrement() != other.isAutoIncrement()) return false;
            if (this.isOnlySupportInsert() != other.isOnlySupportInsert()) return false;
            if (this.isMerged() != other.isMerged()) return false;
            if (this.getSkipMergeIfMaxRowCountAtMerging() != other.getSkipMergeIfMaxRowCountAtMerging())
                return false;
            if (this.getForceMergeIfMaxSkipCountAtMerging() != other.getForceMergeIfMaxSkipCountAtMerging())
                return false;
            if (this.getKeepMaxFileCountAtMerging() != other.getKeepMaxFileCountAtMerging()) return false;
            if (this.getSparseIfMinCount() != other.getSparseIfMinCount()) return false;
            if (this.getDelayStartMergeTimeMs() != other.getDelayStartMergeTimeMs()) return false;
            final java.lang.Object this$mergeStrategy = this.getMergeStrategy();
            final java.lang.Object other$mergeStrategy = other.getMergeStrategy();
            if (this$mergeStrategy == null ? other$mergeStrategy != null : !this$mergeStrategy.equals(other$mergeStrategy))
                return false;
            return true;
        }

        @Override
        protected boolean canEqual(Object other) {
            return other instanceof LayeredFileIO.Conf;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isAutoIncrement() ? 79 : 97);
            result = result * PRIME + (this.isOnlySupportInsert() ? 79 : 97);
            result = result * PRIME + (this.isMerged() ? 79 : 97);
            result = result * PRIME + this.getSkipMergeIfMaxRowCountAtMerging();
            result = result * PRIME + this.getForceMergeIfMaxSkipCountAtMerging();
            result = result * PRIME + this.getKeepMaxFileCountAtMerging();
            result = result * PRIME + this.getSparseIfMinCount();
            result = result * PRIME + this.getDelayStartMergeTimeMs();
            final java.lang.Object $mergeStrategy = this.getMergeStrategy();
            result = result * PRIME + ($mergeStrategy == null ? 43 : $mergeStrategy.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LayeredFileIO.Conf(autoIncrement=" + this.isAutoIncrement() + ", onlySupportInsert=" + this.isOnlySupportInsert() + ", merged=" + this.isMerged() + ", mergeStrategy=" + this.getMergeStrategy() + ", skipMergeIfMaxRowCountAtMerging=" + this.getSkipMergeIfMaxRowCountAtMerging() + ", forceMergeIfMaxSkipCountAtMerging=" + this.getForceMergeIfMaxSkipCountAtMerging() + ", keepMaxFileCountAtMerging=" + this.getKeepMaxFileCountAtMerging() + ", sparseIfMinCount=" + this.getSparseIfMinCount() + ", delayStartMergeTimeMs=" + this.getDelayStartMergeTimeMs() + ")";
        }
    }

    /**
     * Manifest model serialised as JSON into .iom. The three flags are fixed at creation and
     * checked on every load, and mayMaxKey carries the key generator's value. fileInfoList lists
     * the live segments, sorted by index at each write. deletedWALList keeps the entries of
     * segments retired by deleteFirstSegment, with their deletion time.
     */
    static class Meta implements Model {

        private String ver = "1";
        private boolean compressed;
        private boolean onlySupportInsert;
        private boolean autoIncrement;
        private long mayMaxKey;
        List<FileInfo> deletedWALList = new ArrayList<>();

        public Meta() {
        }

        public String getVer() {
            return ver;
        }

        public boolean isCompressed() {
            return compressed;
        }

        public boolean isOnlySupportInsert() {
            return onlySupportInsert;
        }

        public boolean isAutoIncrement() {
            return autoIncrement;
        }

        public long getMayMaxKey() {
            return mayMaxKey;
        }

        public List<FileInfo> getDeletedWALList() {
            return deletedWALList;
        }

        public List<FileInfo> getFileInfoList() {
            return fileInfoList;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public void setCompressed(boolean compressed) {
            this.compressed = compressed;
        }

        public void setOnlySupportInsert(boolean onlySupportInsert) {
            this.onlySupportInsert = onlySupportInsert;
        }

        public void setAutoIncrement(boolean autoIncrement) {
            this.autoIncrement = autoIncrement;
        }

        public void setMayMaxKey(long mayMaxKey) {
            this.mayMaxKey = mayMaxKey;
        }

        public void setDeletedWALList(List<FileInfo> deletedWALList) {
            this.deletedWALList = deletedWALList;
        }

        public void setFileInfoList(List<FileInfo> fileInfoList) {
            this.fileInfoList = fileInfoList;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LayeredFileIO.Meta)) return false;
            final LayeredFileIO.Meta other = (LayeredFileIO.Meta) o;
            if (!other.canEqual(this)) return false;
            if (this.isCompressed() != other.isCompressed()) return false;
            if (this.isOnlySupportInsert() != other.isOnlySupportInsert()) return false;
            if (this.isAutoIncrement() != other.isAutoIncrement()) return false;
            if (this.getMayMaxKey() != other.getMayMaxKey()) return false;
            final java.lang.Object this$ver = this.getVer();
            final java.lang.Object other$ver = other.getVer();
            if (this$ver == null ? other$ver != null : !this$ver.equals(other$ver)) return false;
            final java.lang.Object this$deletedWALList = this.getDeletedWALList();
            final java.lang.Object other$deletedWALList = other.getDeletedWALList();
            if (this$deletedWALList == null ? other$deletedWALList != null : !this$deletedWALList
                    .equals(other$deletedWALList)) return false;
            final java.lang.Object this$fileInfoList = this.getFileInfoList();
            final java.lang.Object other$fileInfoList = other.getFileInfoList();
            if (this$fileInfoList == null ? other$fileInfoList != null : !this$fileInfoList
                    .equals(other$fileInfoList)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LayeredFileIO.Meta;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isCompressed() ? 79 : 97);
            result = result * PRIME + (this.isOnlySupportInsert() ? 79 : 97);
            result = result * PRIME + (this.isAutoIncrement() ? 79 : 97);
            final long $mayMaxKey = this.getMayMaxKey();
            result = result * PRIME + (int) ($mayMaxKey >>> 32 ^ $mayMaxKey);
            final java.lang.Object $ver = this.getVer();
            result = result * PRIME + ($ver == null ? 43 : $ver.hashCode());
            final java.lang.Object $deletedWALList = this.getDeletedWALList();
            result = result * PRIME + ($deletedWALList == null ? 43 : $deletedWALList.hashCode());
            final java.lang.Object $fileInfoList = this.getFileInfoList();
            result = result * PRIME + ($fileInfoList == null ? 43 : $fileInfoList.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LayeredFileIO.Meta(ver=" + this.getVer() + ", compressed=" + this.isCompressed() + ", onlySupportInsert=" + this.isOnlySupportInsert() + ", autoIncrement=" + this.isAutoIncrement() + ", mayMaxKey=" + this.getMayMaxKey() + ", deletedWALList=" + this.getDeletedWALList() + ", fileInfoList=" + this.getFileInfoList() + ")";
        }

        List<FileInfo> fileInfoList = new ArrayList<>();
    }

    /**
     * Manifest entry for one segment: its index and file name, and flags for sorted, merged,
     * bottommost and writable. The row count and version range are filled when it is sealed or
     * merged, the first and last keys only by a merge. It also holds comma-separated names of the
     * files it was merged from.
     */
    static class FileInfo implements Model {

        int fileIndex;
        private long minVcc;
        private long maxVcc;
        String fileName;
        int rowCountIncludeInvalidData;
        String firstKeyIncludeInvalidData;
        String lastKeyIncludeInvalidData;
        boolean sorted;
        boolean merged;
        private boolean bottommost;
        private String mergedFileHistory;
        private String mergedFileList;
        private int rowRegion;
        private final long createdTimeMs = System.currentTimeMillis();
        private long deletedTimeMs;
        private boolean writable;

        public FileInfo() {
        }

        public int getFileIndex() {
            return fileIndex;
        }

        public long getMinVcc() {
            return minVcc;
        }

        public long getMaxVcc() {
            return maxVcc;
        }

        public String getFileName() {
            return fileName;
        }

        public int getRowCountIncludeInvalidData() {
            return rowCountIncludeInvalidData;
        }

        public String getFirstKeyIncludeInvalidData() {
            return firstKeyIncludeInvalidData;
        }

        public String getLastKeyIncludeInvalidData() {
            return lastKeyIncludeInvalidData;
        }

        public boolean isSorted() {
            return sorted;
        }

        public boolean isMerged() {
            return merged;
        }

        public boolean isBottommost() {
            return bottommost;
        }

        public String getMergedFileHistory() {
            return mergedFileHistory;
        }

        public String getMergedFileList() {
            return mergedFileList;
        }

        public int getRowRegion() {
            return rowRegion;
        }

        public long getCreatedTimeMs() {
            return createdTimeMs;
        }

        public long getDeletedTimeMs() {
            return deletedTimeMs;
        }

        public boolean isWritable() {
            return writable;
        }

        public void setFileIndex(int fileIndex) {
            this.fileIndex = fileIndex;
        }

        public void setMinVcc(long minVcc) {
            this.minVcc = minVcc;
        }

        public void setMaxVcc(long maxVcc) {
            this.maxVcc = maxVcc;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setRowCountIncludeInvalidData(int rowCountIncludeInvalidData) {
            this.rowCountIncludeInvalidData = rowCountIncludeInvalidData;
        }

        public void setFirstKeyIncludeInvalidData(String firstKeyIncludeInvalidData) {
            this.firstKeyIncludeInvalidData = firstKeyIncludeInvalidData;
        }

        public void setLastKeyIncludeInvalidData(String lastKeyIncludeInvalidData) {
            this.lastKeyIncludeInvalidData = lastKeyIncludeInvalidData;
        }

        public void setSorted(boolean sorted) {
            this.sorted = sorted;
        }

        public void setMerged(boolean merged) {
            this.merged = merged;
        }

        public void setBottommost(boolean bottommost) {
            this.bottommost = bottommost;
        }

        public void setMergedFileHistory(String mergedFileHistory) {
            this.mergedFileHistory = mergedFileHistory;
        }

        public void setMergedFileList(String mergedFileList) {
            this.mergedFileList = mergedFileList;
        }

        public void setRowRegion(int rowRegion) {
            this.rowRegion = rowRegion;
        }

        public void setDeletedTimeMs(long deletedTimeMs) {
            this.deletedTimeMs = deletedTimeMs;
        }

        public void setWritable(boolean writable) {
            this.writable = writable;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LayeredFileIO.FileInfo)) return false;
            final LayeredFileIO.FileInfo other = (LayeredFileIO.FileInfo) o;
            if (!other.canEqual(this)) return false;
            if (this.getFileIndex() != other.getFileIndex()) return false;
            if (this.getMinVcc() != other.getMinVcc()) return false;
            if (this.getMaxVcc() != other.getMaxVcc()) return false;
            if (this.getRowCountIncludeInvalidData() != other.getRowCountIncludeInvalidData()) return false;
            if (this.isSorted() != other.isSorted()) return false;
            if (this.isMerged() != other.isMerged()) return false;
            if (this.isBottommost() != other.isBottommost()) return false;
            if (this.getRowRegion() != other.getRowRegion()) return false;
            if (this.getCreatedTimeMs() != other.getCreatedTimeMs()) return false;
            if (this.getDeletedTimeMs() != other.getDeletedTimeMs()) return false;
            if (this.isWritable() != other.isWritable()) return false;
            final java.lang.Object this$fileName = this.getFileName();
            final java.lang.Object other$fileName = other.getFileName();
            if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) return false;
            final java.lang.Object this$firstKeyIncludeInvalidData = this.getFirstKeyIncludeInvalidData();
            final java.lang.Object other$firstKeyIncludeInvalidData = other.getFirstKeyIncludeInvalidData();
            if (this$firstKeyIncludeInvalidData == null ? other$firstKeyIncludeInvalidData != null : !this$firstKeyIncludeInvalidData
                    .equals(other$firstKeyIncludeInvalidData)) return false;
            final java.lang.Object this$lastKeyIncludeInvalidData = this.getLastKeyIncludeInvalidData();
            final java.lang.Object other$lastKeyIncludeInvalidData = other.getLastKeyIncludeInvalidData();
            if (this$lastKeyIncludeInvalidData == null ? other$lastKeyIncludeInvalidData != null : !this$lastKeyIncludeInvalidData
                    .equals(other$lastKeyIncludeInvalidData)) return false;
            final java.lang.Object this$mergedFileHistory = this.getMergedFileHistory();
            final java.lang.Object other$mergedFileHistory = other.getMergedFileHistory();
            if (this$mergedFileHistory == null ? other$mergedFileHistory != null : !this$mergedFileHistory
                    .equals(other$mergedFileHistory)) return false;
            final java.lang.Object this$mergedFileList = this.getMergedFileList();
            final java.lang.Object other$mergedFileList = other.getMergedFileList();
            if (this$mergedFileList == null ? other$mergedFileList != null : !this$mergedFileList
                    .equals(other$mergedFileList)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LayeredFileIO.FileInfo;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getFileIndex();
            final long $minVcc = this.getMinVcc();
            result = result * PRIME + (int) ($minVcc >>> 32 ^ $minVcc);
            final long $maxVcc = this.getMaxVcc();
            result = result * PRIME + (int) ($maxVcc >>> 32 ^ $maxVcc);
            result = result * PRIME + this.getRowCountIncludeInvalidData();
            result = result * PRIME + (this.isSorted() ? 79 : 97);
            result = result * PRIME + (this.isMerged() ? 79 : 97);
            result = result * PRIME + (this.isBottommost() ? 79 : 97);
            result = result * PRIME + this.getRowRegion();
            final long $createdTimeMs = this.getCreatedTimeMs();
            result = result * PRIME + (int) ($createdTimeMs >>> 32 ^ $createdTimeMs);
            final long $deletedTimeMs = this.getDeletedTimeMs();
            result = result * PRIME + (int) ($deletedTimeMs >>> 32 ^ $deletedTimeMs);
            result = result * PRIME + (this.isWritable() ? 79 : 97);
            final java.lang.Object $fileName = this.getFileName();
            result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
            final java.lang.Object $firstKeyIncludeInvalidData = this.getFirstKeyIncludeInvalidData();
            result = result * PRIME + ($firstKeyIncludeInvalidData == null ? 43 : $firstKeyIncludeInvalidData.hashCode());
            final java.lang.Object $lastKeyIncludeInvalidData = this.getLastKeyIncludeInvalidData();
            result = result * PRIME + ($lastKeyIncludeInvalidData == null ? 43 : $lastKeyIncludeInvalidData.hashCode());
            final java.lang.Object $mergedFileHistory = this.getMergedFileHistory();
            result = result * PRIME + ($mergedFileHistory == null ? 43 : $mergedFileHistory.hashCode());
            final java.lang.Object $mergedFileList = this.getMergedFileList();
            result = result * PRIME + ($mergedFileList == null ? 43 : $mergedFileList.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LayeredFileIO.FileInfo(fileIndex=" + this.getFileIndex() + ", minVcc=" + this.getMinVcc() + ", maxVcc=" + this.getMaxVcc() + ", fileName=" + this.getFileName() + ", rowCountIncludeInvalidData=" + this.getRowCountIncludeInvalidData() + ", firstKeyIncludeInvalidData=" + this.getFirstKeyIncludeInvalidData() + ", lastKeyIncludeInvalidData=" + this.getLastKeyIncludeInvalidData() + ", sorted=" + this.isSorted() + ", merged=" + this.isMerged() + ", bottommost=" + this.isBottommost() + ", mergedFileHistory=" + this.getMergedFileHistory() + ", mergedFileList=" + this.getMergedFileList() + ", rowRegion=" + this.getRowRegion() + ", createdTimeMs=" + this.getCreatedTimeMs() + ", deletedTimeMs=" + this.getDeletedTimeMs() + ", writable=" + this.isWritable() + ")";
        }
    }

    /**
     * Guards the manifest file itself, separately from the meta locks, so readMeta and writeMeta
     * can run inside metaX as well as from unlocked paths such as diskFileStat and
     * SegmentSeekImpl.
     */
    private final ReentrantReadWriteLock metaFileReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock metaFileSLock = new ReleasableLock(metaFileReadWriteLock.readLock());
    private final ReleasableLock metaFileXLock = new ReleasableLock(metaFileReadWriteLock.writeLock());

    // when a snapshot expires, it is marked closed and the merge lock it holds is released
    static {
        // When a snapshot entry expires, 60 minutes after creation or 3 seconds after
        // releaseSnapshot, the snapshot is marked closed and its store's merging flag is cleared.
        // The compare-and-set clears the flag only if it is still set.
        snapshotTtl.subscribeTtl(k -> true, (getResult, startMillis, expiredMillis) -> {
            Object value = getResult.value();
            if (value instanceof SnapshotInfo) {
                SnapshotInfo snapshotInfo = (SnapshotInfo) value;
                LayeredFileIO.SnapshotImpl snapshot = snapshotInfo.snapshot;
                snapshot.closed = true;
                boolean released = snapshot.source.merging.compareAndSet(true, false);
                log.info(getResult.key() + ", release merge lock: " + released + ", " + snapshot.snapshot.basePath());
            }
            log.info("expired: " + getResult.key());
        });
    }

    /**
     * Reads and parses .iom under the shared file lock; a missing or unreadable manifest surfaces
     * as DBOpeException.
     */
    LayeredFileIO.Meta readMeta() {
        this.metaFileSLock.acquire();
        try {
            java.io.File file = new java.io.File(basePath + "/" + MF_IOM);
            byte[] bytes = Util.read(file);
            return JSONAccessor.impl().read(bytes, LayeredFileIO.Meta.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        } finally {
            this.metaFileSLock.unlock();
        }
    }

    /**
     * Serialises the manifest and replaces .iom through Util.writeAtomic under the exclusive file
     * lock; failures surface as DBOpeException.
     */
    void writeMeta(LayeredFileIO.Meta meta) {
        this.metaFileXLock.acquire();
        try {
            java.io.File file = new java.io.File(basePath + "/" + MF_IOM);
            String s = JSONAccessor.impl().format(meta);
            Util.writeAtomic(file, Util.utf8(s));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        } finally {
            this.metaFileXLock.unlock();
        }
    }

    /**
     * Binds one SimpleFileIO to its segment index and manifest entry. Writes and commits take the
     * per-file write lock, while searches take the read lock only while the writable flag is set,
     * since sealed segments receive no writes. Point reads through get0 and getIndexNotData take
     * no lock here.
     */
    static class FileIOProxy implements Cloneable {

        private final SimpleFileIO fileIO;
        final int fileIndex;
        final AtomicBoolean writable = new AtomicBoolean(false);
        private final ReentrantReadWriteLock writableFileLock = new ReentrantReadWriteLock();
        private final ReleasableLock writableFileSLock = new ReleasableLock(writableFileLock.readLock());
        private final ReleasableLock writableFileXLock = new ReleasableLock(writableFileLock.writeLock());
        FileInfo fileInfo;
        /**
         * Set only by the four-argument constructor, which doMerge uses for its output.
         */
        final transient boolean bottommost;
        final transient boolean merged;

        public FileIOProxy(SimpleFileIO fileIO, int fileIndex) {
            this.fileIO = fileIO;
            this.fileIndex = fileIndex;
            this.bottommost = false;
            this.merged = false;
        }

        public FileIOProxy(SimpleFileIO fileIO, int fileIndex, boolean merged, boolean bottommost) {
            this.fileIO = fileIO;
            this.fileIndex = fileIndex;
            this.merged = merged;
            this.bottommost = bottommost;
        }


        /**
         * doMerge's bottommost recheck reads this entry for version ranges and the writable flag.
         * It is replaced whenever the owner writes a new manifest entry for the segment.
         */
        void refreshFileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        public void releaseSnapshot() {
            if (fileIO != null) {
                this.fileIO.releaseSnapshot();
            }
        }

        SimpleFileIO.FileGetResultImpl get0(String key) {
            return fileIO.get0(key);
        }

        SimpleFileIO.FileGetResultImpl get0(String key, boolean checkDeletedByHighLayer) {
            return fileIO.get0(key, checkDeletedByHighLayer);
        }


        SimpleFileIO.EntryReader.EntryGet getIndexNotData(String key, boolean fetchMemory,boolean checkDeletedByHighLayer) {
            return fileIO.getIndexNotData0(key, fetchMemory,checkDeletedByHighLayer);
        }

        void search0(FileIO.SearchListener searchListener, SimpleFileIO.SearchContextImpl searchContext, boolean checkDiskAtMemory, boolean fetchData) {
            if (writable.get()) {
                try (ReleasableLock fileSLock = writableFileSLock.acquire()) {
                    fileIO.search0(searchListener, searchContext, checkDiskAtMemory, fetchData);
                } catch (Exception e) {
                    throw DBOpeException.from(e);
                }
            } else {
                fileIO.search0(searchListener, searchContext, checkDiskAtMemory, fetchData);
            }
        }

        List<FileIO.FileGetResult> searchAfter0(String key, boolean inclusive, int n, boolean checkMemory, SimpleFileIO.DataValidChecker dataValidChecker) {
            if (writable.get()) {
                try {
                    try (ReleasableLock fileSLock = writableFileSLock.acquire()) {
                        return fileIO.searchAfter0(key, inclusive, n, checkMemory, dataValidChecker);
                    }
                } catch (Exception e) {
                    throw DBOpeException.from(e);
                }
            } else {
                return fileIO.searchAfter0(key, inclusive, n, checkMemory, dataValidChecker);
            }
        }

        List<FileIO.FileGetResult> searchBefore0(String key, boolean inclusive, int n, boolean checkMemory, SimpleFileIO.DataValidChecker dataValidChecker) {
            if (writable.get()) {
                try {
                    try (ReleasableLock fileSLock = writableFileSLock.acquire()) {
                        return fileIO.searchBefore0(key, inclusive, n, checkMemory, dataValidChecker);
                    }
                } catch (Exception e) {
                    throw DBOpeException.from(e);
                }
            } else {
                return fileIO.searchBefore0(key, inclusive, n, checkMemory, dataValidChecker);
            }
        }

        FileIO.FilePutResult put0(boolean deleted, String key, Map<String, Object> meta,
                byte[] data, long vccPreDef) {
            try {
                try (ReleasableLock fileXLock = writableFileXLock.acquire()) {
                    return fileIO.put0(deleted, key, meta, data, vccPreDef);
                }
            } catch (Exception e) {
                throw DBOpeException.from(e);
            }
        }

        SimpleFileIO.FileDeleteResultImpl delete0(String key) {
            try {
                try (ReleasableLock fileXLock = writableFileXLock.acquire()) {
                    return fileIO.delete0(key);
                }
            } catch (Exception e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Runs under the per-file write lock, so no put into this segment overlaps the commit.
         */
        long commitAndFsync(boolean closeWrite, boolean disableSharedByteBuffer,boolean postSparse) {
            try {
                try (ReleasableLock fileXLock = writableFileXLock.acquire()) {
                    return fileIO.commitAndFsync(closeWrite, disableSharedByteBuffer,postSparse);
                }
            } catch (Exception e) {
                throw DBOpeException.from(e);
            }
        }

        boolean isClosed() {
            return fileIO.isClosed();
        }

        long freeSize() {
            return fileIO.freeSize();
        }


        String filePath() {
            return fileIO.getFilePath();
        }

        String fileName() {
            return fileIO.fileName;
        }

        FileIO.FileGetResult firstIncludeInvalidData() {
            return fileIO.firstIncludeInvalidData();
        }

        int rowRegion() {
            return fileIO.getRowRegion();
        }

        FileIO.FileGetResult lastIncludeInvalidData() {
            return fileIO.lastIncludeInvalidData();
        }

        SimpleFileIO.MemoryBufferStat diskBufferStat() {
            return this.fileIO.diskBufferStat();
        }

        SimpleFileIO.MemoryBufferStat uncompressedBufferStat() {
            return this.fileIO.uncompressedBufferStat();
        }

        public int rowCountIncludeInvalidData() {
            return fileIO.rowCountIncludeInvalidData();
        }

        public int entrySumCount() {
            return fileIO.entrySumCount();
        }

        public int entryDelCount() {
            return fileIO.entryDelCount();
        }

        public int entryCountExcludeDel() {
            return fileIO.entryCountExcludeDel();
        }

        public void close() throws Exception {
            fileIO.close();
        }


        public int getFileIndex() {
            return fileIndex;
        }

    }

    /**
     * Winning version of one key during a merge: the segment holding it, its version and whether
     * it is a tombstone, used later to re-read and copy the row.
     */
    static class MergingRef {

        final String key;
        final long vcc;
        final FileIOProxy fileIOProxy;
        final boolean deleted;

        public MergingRef(String key, long vcc, boolean deleted, FileIOProxy fileIOProxy) {
            this.key = key;
            this.vcc = vcc;
            this.deleted = deleted;
            this.fileIOProxy = fileIOProxy;
        }

    }

    /**
     * The OS lock and its channel from ensureWriteLock, held open until close().
     */
    private FileLock writeLockFileLock;

    private FileChannel writeLockFileChannel;

    private interface DoInLock<T> {

        T doInLock();

    }

    /**
     * Acquires dataX then metaX, each with the same limit, and runs the action; a null from either
     * acquire becomes a TimeoutException. Any exception, including one thrown by the action, is
     * logged and rethrown as DBOpeException. Callers that pass Integer.MAX_VALUE seconds wait with
     * no practical limit.
     */
    private <T> T dataX_metaX_lock(LayeredFileIO.DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock dataXLock = this.dataXLock.acquire(time, unit)) {
                if (dataXLock == null) {
                    throw new TimeoutException("dataXLock timeout: " + unit.toSeconds(time));
                }
                try (ReleasableLock metaXLock = this.metaXLock.acquire(time, unit)) {
                    if (metaXLock == null) {
                        throw new TimeoutException("metaXLock timeout: " + unit.toSeconds(time));
                    }
                    return doInLock.doInLock();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    /**
     * Exclusive meta lock for manifest and list swaps, with the same timeout and error handling as
     * above.
     */
    private <T> T metaX_lock(LayeredFileIO.DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock metaXLock = this.metaXLock.acquire(time, unit)) {
                if (metaXLock == null) {
                    throw new TimeoutException("metaXLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    /**
     * Shared meta lock taken by reads; several readers hold it together while swaps wait.
     */
    private <T> T metaS_lock(LayeredFileIO.DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock metaSLock = this.metaSLock.acquire(time, unit)) {
                if (metaSLock == null) {
                    throw new TimeoutException("metaSLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    /**
     * Exclusive data lock for writes, rolls and flushes. It is reentrant, so nested calls from the
     * same thread succeed, as in compareAndSet calling put0 and in deleteFirstSegment.
     */
    private <T> T dataX_lock(LayeredFileIO.DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock dataXLock = this.dataXLock.acquire(time, unit)) {
                if (dataXLock == null) {
                    throw new TimeoutException("dataXLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    interface MergeFileSelect {

        MergeFileSelected select();

    }

    /**
     * Forwards region fsync records from every segment into this store's stats.
     */
    class StatCollectorImpl implements FileIO.StatCollector {

        @Override
        public void collect(FileIO.RegionFsyncing regionFsyncing) {
            LayeredFileIO.this.layeredStat.put(regionFsyncing);
        }
    }

    /**
     * Fixed read view over a copied segment list and a version bound. Point reads go newest
     * segment first. Scans visit segments oldest first and check each row of segment i against the
     * segments after i, so only the newest version of a key is reported. snapshot() keeps one of
     * these as a long-lived view.
     */
    class ReadView implements Snapshot {


        final List<FileIOProxy> localIOProxyList;
        final long maxSearchVcc;

        public ReadView(List<FileIOProxy> localIOProxyList, long maxSearchVcc) {
            this.localIOProxyList = localIOProxyList;
            this.maxSearchVcc = maxSearchVcc;
        }

        String basePath() {
            return LayeredFileIO.this.basePath;
        }

        private SimpleFileIO.FileGetResultImpl getIfFetch(String key, boolean fetchData) {
            SimpleFileIO.FileGetResultImpl fileGetResult = get0(key);
            if (fileGetResult == null) {
                return null;
            }
            if (fetchData) {
                fileGetResult.fetchDataAndReleaseBufferRef();
            } else {
                fileGetResult.releaseBufferRef();
            }
            return fileGetResult;
        }

        // newest segment first
        private SimpleFileIO.FileGetResultImpl get0(String key) {
            for (int i = localIOProxyList.size() - 1; i > -1; i--) {
                FileIOProxy fileIOProxy = localIOProxyList.get(i);
                SimpleFileIO.FileGetResultImpl getResult = fileIOProxy.get0(key);
                if (getResult != null) {
                    // The first segment holding the key decides. A tombstone in a newer segment
                    // hides any older value: if segment 2 deleted k, k is absent even though
                    // segment 1 still has it.
                    if (getResult.deleted()) {
                        return null;
                    } else {
                        return getResult;
                    }
                }
            }
            return null;
        }

        public FileIO.FileGetResult get(String key) {
            return this.get(key, true);
        }

        public FileIO.FileGetResult get(String key, boolean fetchData) {
            return getIfFetch(key, fetchData);
        }


        private void search0(FileIO.SearchListener proxy, boolean fetchData) {
            SimpleFileIO.SearchContextImpl searchContext = new SimpleFileIO.SearchContextImpl();
            int size = localIOProxyList.size();
            // The list must not be empty, as get(size - 1) requires; views of the live store
            // always hold at least the writable segment.
            FileIOProxy lastFileIOProxy = localIOProxyList.get(size - 1);
            for (int i = 0; i < size; i++) {
                FileIOProxy fileIOProxy = localIOProxyList.get(i);
                // the last segment is checked against itself
                searchContext.topLayList = i == size - 1 ? Collections.singletonList(lastFileIOProxy) : localIOProxyList.subList(i + 1, size);
                fileIOProxy.search0(proxy, searchContext, true, fetchData);
                if (searchContext.isCancelled()) {
                    break;
                }
            }
        }

        public void search(FileIO.SearchListener searchListener) {
            FileIO.SearchListener proxy = (fileGetResult, searchContext) -> {
                // Rows above the view's version, tombstones and rows shadowed by a newer segment
                // are dropped before their data is loaded.
                if (maxSearchVcc >= fileGetResult.vcc() && !((SimpleFileIO.FileGetResultImpl) fileGetResult).deleted()) {
                    SimpleFileIO.SearchContextImpl searchContextImpl = (SimpleFileIO.SearchContextImpl) searchContext;
                    boolean newest = dataIsNewest(fileGetResult, searchContextImpl.topLayList, true);
                    if (newest) {
                        ((SimpleFileIO.FileGetResultImpl) fileGetResult).fetchDataAndReleaseBufferRef();
                        searchListener.onRow(fileGetResult, searchContext);
                    }
                } else {
                    return;
                }
            };
            this.search0(proxy, true);
        }

        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n) {
            return searchAfter(key, inclusive, n, k -> true);
        }

        /**
         * Each segment returns up to n rows after key that pass the checker: not deleted, within
         * the version bound, newest, and accepted by the predicate. The candidates are merged and
         * sorted by key, the first n are kept, and only those have their data loaded. With 3
         * segments and n 10, up to 30 candidates are gathered and 10 returned.
         */
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
            List<FileIO.FileGetResult> fileGetResultList;
            int size = localIOProxyList.size();
            FileIOProxy lastFileIOProxy = localIOProxyList.get(size - 1);
            fileGetResultList = new ArrayList<>(n * size);
            for (int i = 0; i < size; i++) {
                FileIOProxy fileIOProxy = localIOProxyList.get(i);
                final List<FileIOProxy> topLayList = i == size - 1 ? Collections.singletonList(lastFileIOProxy) : localIOProxyList.subList(i + 1, size);
                Supplier<List<FileIO.FileGetResult>> supplier = () -> fileIOProxy.searchAfter0(key, inclusive, n, false,
                        new SimpleFileIO.DataValidChecker() {
                            @Override
                            public boolean dataIsValid(FileIO.FileGetResult fileGetResult) {
                                if (((SimpleFileIO.FileGetResultImpl) fileGetResult).deleted()) {
                                    return false;
                                }
                                if (maxSearchVcc < fileGetResult.vcc()) {
                                    return false;
                                }
                                if (!dataIsNewest(fileGetResult, topLayList, true)) {
                                    return false;
                                }
                                if (!predicate.test(fileGetResult.key())) {
                                    return false;
                                }
                                return true;
                            }
                        });
                List<FileIO.FileGetResult> list = supplier.get();
                fileGetResultList.addAll(list);
            }
            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key));
            List<FileIO.FileGetResult> resultList = fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
            resultList.stream().forEach(new Consumer<FileIO.FileGetResult>() {
                @Override
                public void accept(FileIO.FileGetResult fileGetResult) {
                    ((SimpleFileIO.FileGetResultImpl) fileGetResult).fetchDataAndReleaseBufferRef();
                }
            });
            return resultList;
        }

        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n) {
            return searchBefore(key, inclusive, n, k -> true);
        }

        /**
         * Mirror of searchAfter: candidates are sorted by key in descending order, so the n rows
         * returned carry the largest keys among them.
         */
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
            List<FileIO.FileGetResult> fileGetResultList;
            int size = localIOProxyList.size();
            FileIOProxy lastFileIOProxy = localIOProxyList.get(size - 1);
            fileGetResultList = new ArrayList<>(n * size);
            for (int i = 0; i < size; i++) {
                FileIOProxy fileIOProxy = localIOProxyList.get(i);
                final List<FileIOProxy> topLayList = i == size - 1 ? Collections.singletonList(lastFileIOProxy) : localIOProxyList.subList(i + 1, size);
                Supplier<List<FileIO.FileGetResult>> supplier = () -> fileIOProxy.searchBefore0(key, inclusive, n, false,
                        new SimpleFileIO.DataValidChecker() {
                            @Override
                            public boolean dataIsValid(FileIO.FileGetResult fileGetResult) {
                                if (((SimpleFileIO.FileGetResultImpl) fileGetResult).deleted()) {
                                    return false;
                                }
                                if (maxSearchVcc < fileGetResult.vcc()) {
                                    return false;
                                }
                                if (!dataIsNewest(fileGetResult, topLayList, true)) {
                                    return false;
                                }
                                if (!predicate.test(fileGetResult.key())) {
                                    return false;
                                }
                                return true;
                            }
                        });
                List<FileIO.FileGetResult> list = supplier.get();
                fileGetResultList.addAll(list);
            }
            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key).reversed());
            List<FileIO.FileGetResult> resultList = fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
            resultList.stream().forEach(new Consumer<FileIO.FileGetResult>() {
                @Override
                public void accept(FileIO.FileGetResult fileGetResult) {
                    ((SimpleFileIO.FileGetResultImpl) fileGetResult).fetchDataAndReleaseBufferRef();
                }
            });
            return resultList;
        }


        public List<FileIO.FileGetResult> top(int n) {
            return this.searchAfter(null, true, n);
        }

        public List<FileIO.FileGetResult> tail(int n) {
            return this.searchBefore(null, true, n);
        }


        public int rowCountIncludeInvalidData() {
            int sum = 0;
            for (int i = 0, size = localIOProxyList.size(); i < size; i++) {
                sum = sum + localIOProxyList.get(i).rowCountIncludeInvalidData();
            }
            return sum;
        }

        /**
         * Full scan without loading data, counting the rows the search filter accepts.
         */
        public int count() {
            AtomicInteger counter = new AtomicInteger();
            FileIO.SearchListener proxy = (fileGetResult, searchContext) -> {
                if (maxSearchVcc >= fileGetResult.vcc() && !((SimpleFileIO.FileGetResultImpl) fileGetResult).deleted()) {
                    SimpleFileIO.SearchContextImpl searchContextImpl = (SimpleFileIO.SearchContextImpl) searchContext;
                    boolean newest = dataIsNewest(fileGetResult, searchContextImpl.topLayList, true);
                    if (newest) {
                        counter.incrementAndGet();
                    }
                } else {
                    return;
                }

            };
            this.search0(proxy, false);
            return counter.get();
        }

        public int entrySumCount() {
            int sum = 0;
            for (int i = 0, size = localIOProxyList.size(); i < size; i++) {
                sum = sum + localIOProxyList.get(i).entrySumCount();
            }
            return sum;
        }

        public int entryDelCount() {
            int sum = 0;
            for (int i = 0, size = localIOProxyList.size(); i < size; i++) {
                sum = sum + localIOProxyList.get(i).entryDelCount();
            }
            return sum;
        }

        public int entryCountExcludeDel() {
            int sum = 0;
            for (int i = 0, size = localIOProxyList.size(); i < size; i++) {
                sum = sum + localIOProxyList.get(i).entryCountExcludeDel();
            }
            return sum;
        }

        /**
         * Same sum as entryCountExcludeDel, computed with a stream.
         */
        public int estimatedCount() {
            return localIOProxyList.stream().mapToInt(FileIOProxy::entryCountExcludeDel).sum();
        }

    }

    /**
     * Selector result: the segments to fold together, the live segments left above them for shadow
     * checks, and whether the merge may drop tombstones.
     */
    class MergeFileSelected {

        @Override
        public String toString() {
            return "LayeredFileIO.MergeFileSelected(mergedFileList=" + this.getMergedFileList() + ", topLayFileList=" + this.getTopLayFileList() + ", bottomMost=" + this.isBottomMost() + ")";
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isBottomMost() ? 79 : 97);
            final Object $mergedFileList = this.getMergedFileList();
            result = result * PRIME + ($mergedFileList == null ? 43 : $mergedFileList.hashCode());
            final Object $topLayFileList = this.getTopLayFileList();
            result = result * PRIME + ($topLayFileList == null ? 43 : $topLayFileList.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LayeredFileIO.MergeFileSelected)) return false;
            final LayeredFileIO.MergeFileSelected other = (LayeredFileIO.MergeFileSelected) o;
            if (!other.canEqual(this)) return false;
            if (this.isBottomMost() != other.isBottomMost()) return false;
            final Object this$mergedFileList = this.getMergedFileList();
            final Object other$mergedFileList = other.getMergedFileList();
            if (this$mergedFileList == null ? other$mergedFileList != null : !this$mergedFileList
                    .equals(other$mergedFileList)) return false;
            final Object this$topLayFileList = this.getTopLayFileList();
            final Object other$topLayFileList = other.getTopLayFileList();
            if (this$topLayFileList == null ? other$topLayFileList != null : !this$topLayFileList
                    .equals(other$topLayFileList)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LayeredFileIO.MergeFileSelected;
        }

        public MergeFileSelected() {
        }

        public List<FileIOProxy> getMergedFileList() {
            return this.mergedFileList;
        }

        public List<FileIOProxy> getTopLayFileList() {
            return this.topLayFileList;
        }

        public boolean isBottomMost() {
            return this.bottomMost;
        }

        public void setMergedFileList(List<FileIOProxy> mergedFileList) {
            this.mergedFileList = mergedFileList;
        }

        public void setTopLayFileList(List<FileIOProxy> topLayFileList) {
            this.topLayFileList = topLayFileList;
        }

        public void setBottomMost(boolean bottomMost) {
            this.bottomMost = bottomMost;
        }

        List<LayeredFileIO.FileIOProxy> mergedFileList;
        List<LayeredFileIO.FileIOProxy> topLayFileList;
        boolean bottomMost;
    }

    /**
     * Merges the oldest size - keep + 1 segments, leaving keep - 1 on top, and allows tombstone
     * dropping since the run starts at the oldest segment. Example: with 6 segments and keep 2,
     * indexes 0 to 4 are merged and 5 stays on top. At or below keep it returns null.
     */
    class FromFirstFileSelect implements MergeFileSelect {

        public final static String name = "FromFirst";

        @Override
        public MergeFileSelected select() {
            MergeFileSelected mergeFileSelected = new MergeFileSelected();
            List<FileIOProxy> ioProxyList = cloneFileRefAsLocal();
            int size = ioProxyList.size();
            if (size > keepMaxFileCountAtMerging) {
                log.info("FromFirstFileSelect to merge file: " + size + " > " + keepMaxFileCountAtMerging);
                int toIndex = size - keepMaxFileCountAtMerging + 1;
                List<FileIOProxy> mergedFileList = new ArrayList<>(ioProxyList.subList(0, toIndex));
                mergeFileSelected.setMergedFileList(mergedFileList);
                mergeFileSelected.setTopLayFileList(new ArrayList<>(ioProxyList.subList(toIndex, size)));
                mergeFileSelected.setBottomMost(true);
                return mergeFileSelected;
            }
            return null;
        }

    }

    /**
     * Skips leading segments with at least skipMergeIfMaxRowCountAtMerging rows and applies the
     * FromFirst rule to the rest. Example with threshold 1,000,000, limit 2 and keep 2: rows of
     * 2M, 1.5M, 300k, 200k and 10k start at position 2, leaving 3 segments. Positions 2 and 3 are
     * merged under 4, and tombstones are kept because the oldest segment is outside the merge.
     * With more than the limit skipped it falls back to FromFirst, and when no segment is small it
     * returns null.
     */
    class FromFirstAndLessThanRowSelect implements MergeFileSelect {

        public final static String name = "FromFirstAndLessThanRow";

        @Override
        public MergeFileSelected select() {
            MergeFileSelected mergeFileSelected = new MergeFileSelected();
            List<FileIOProxy> allIOProxyList = cloneFileRefAsLocal();
            int startFile = -1;
            for (int i = 0; i < allIOProxyList.size(); i++) {
                if (allIOProxyList.get(i).rowCountIncludeInvalidData() < skipMergeIfMaxRowCountAtMerging) {
                    startFile = i;
                    break;
                }
            }
            if (startFile > forceMergeIfMaxSkipCountAtMerging) {
                log.info("forceMergeIfMaxSkipCountAtMerging: " + forceMergeIfMaxSkipCountAtMerging + ", but startFile:" + startFile + ", too many files, switch to " + FromFirstFileSelect.name + " type, merge from begin: " + JSONAccessor
                        .impl()
                        .format(
                                allIOProxyList.subList(0, startFile).stream().map(FileIOProxy::filePath).collect(Collectors.toSet())
                        ));
                return new FromFirstFileSelect().select();
            }
            if (startFile == -1) {
                return null;
            }
            List<FileIOProxy> subFileIOProxyList = new ArrayList<>(allIOProxyList.subList(startFile, allIOProxyList.size()));
            int size = subFileIOProxyList.size();
            if (size > keepMaxFileCountAtMerging) {
                log.info("FromFirstAndLessThanRowSelect to merge file: " + size + " > " + keepMaxFileCountAtMerging);
                int toIndex = size - keepMaxFileCountAtMerging + 1;
                List<FileIOProxy> mergedFileList = new ArrayList<>(subFileIOProxyList.subList(0, toIndex));
                mergeFileSelected.setMergedFileList(mergedFileList);
                mergeFileSelected.setTopLayFileList(new ArrayList<>(subFileIOProxyList.subList(toIndex, size)));
                mergeFileSelected.setBottomMost(startFile == 0);
                return mergeFileSelected;
            }
            return null;
        }

    }

    /**
     * Merges exactly the segments at two list positions, with everything after the second on top
     * and tombstones kept. It needs more than 2 segments, and a position outside the list throws
     * from List.get.
     */
    class SegmentIndexSelect implements MergeFileSelect {

        public final static String name = "SegmentIndex:";
        private final int first;
        private final int second;


        public SegmentIndexSelect(int first, int second) {
            this.first = first;
            this.second = second;
        }


        @Override
        public MergeFileSelected select() {
            MergeFileSelected mergeFileSelected = new MergeFileSelected();
            List<FileIOProxy> ioProxyList = cloneFileRefAsLocal();
            int size = ioProxyList.size();
            if (size > 2) {
                log.info("SegmentIndexSelect to merge file: " + size + " > first: " + first + ",second: " + second);
                List<FileIOProxy> mergedFileList = Arrays.asList(ioProxyList.get(first), ioProxyList.get(second));
                mergeFileSelected.setMergedFileList(mergedFileList);
                mergeFileSelected.setTopLayFileList(new ArrayList<>(ioProxyList.subList(second + 1, size)));
                mergeFileSelected.setBottomMost(false);
                return mergeFileSelected;
            }
            return null;
        }

    }

    /**
     * Considers only segments whose manifest entry is not merged, in list order, including the
     * writable one. With more than 3 such segments it merges the first 3 and puts the rest of them
     * on top; merged segments appear in neither list. Tombstones are kept.
     */
    class OnlyMergeNoMergedSelect implements MergeFileSelect {

        public final static String name = "OnlyMergeNoMerged";

        @Override
        public MergeFileSelected select() {
            MergeFileSelected mergeFileSelected = new MergeFileSelected();
            List<FileIOProxy> ioProxyList = cloneFileRefAsLocal();
            Meta meta = readMeta();
            List<FileIOProxy> noMergedProxyList = new ArrayList<>();
            for (FileIOProxy fileIOProxy : ioProxyList) {
                for (FileInfo fileInfo : meta.getFileInfoList()) {
                    if (fileInfo.fileIndex != fileIOProxy.fileIndex) {
                        continue;
                    }
                    if (!fileInfo.merged) {
                        noMergedProxyList.add(fileIOProxy);
                    }
                }
            }
            int size = noMergedProxyList.size();
            int toIndex = 3;
            if (size > toIndex) {
                log.info("OnlyMergeNoMergedSelect to merge file, select " + toIndex + " file to merge , then: " + size + " > " + (size - toIndex + 1));
                List<FileIOProxy> mergedFileList = new ArrayList<>(noMergedProxyList.subList(0, toIndex));
                mergeFileSelected.setMergedFileList(mergedFileList);
                mergeFileSelected.setTopLayFileList(new ArrayList<>(noMergedProxyList.subList(toIndex, size)));
                mergeFileSelected.setBottomMost(false);
                return mergeFileSelected;
            }
            return null;
        }

    }

    /**
     * Folds every segment but the newest into one and allows tombstone dropping; it needs more
     * than 2 segments.
     */
    class Force2OneSelect implements MergeFileSelect {

        public final static String name = "Force2One";

        @Override
        public MergeFileSelected select() {
            MergeFileSelected mergeFileSelected = new MergeFileSelected();
            List<FileIOProxy> ioProxyList = cloneFileRefAsLocal();
            int size = ioProxyList.size();
            if (size > 2) {
                log.info("Force2OneSelect to merge file: " + size + " > 2");
                int toIndex = size - 1;
                List<FileIOProxy> mergedFileList = new ArrayList<>(ioProxyList.subList(0, toIndex));
                mergeFileSelected.setMergedFileList(mergedFileList);
                mergeFileSelected.setTopLayFileList(new ArrayList<>(ioProxyList.subList(toIndex, size)));
                mergeFileSelected.setBottomMost(true);
                return mergeFileSelected;
            }
            return null;
        }

    }

    /**
     * Opens or creates .iol, takes a non-blocking OS lock on it, and keeps the lock and channel in
     * fields for close(). A null from tryLock means another program holds the lock, so the channel
     * is closed and loading fails.
     */
    private void ensureWriteLock() throws Exception {
        FileLock lock = null;
        try {
            FileChannel channel = FileChannel.open(Paths.get(basePath + "/" + WRITE_LOCK), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            lock = channel.tryLock();
            if (lock == null) {
                log.error("Lock held by another program: " + basePath + "/" + WRITE_LOCK);
                // Closed only here: where tryLock throws as this JVM holds the lock through another
                // channel, closing this one would drop that lock for other processes.
                channel.close();
                throw DBOpeException.from("Lock held by another program: " + basePath + "/" + WRITE_LOCK);
            } else {
                log.debug("got lock: " + basePath + "/" + WRITE_LOCK);
            }
            writeLockFileLock = lock;
            writeLockFileChannel = channel;
        } finally {
            if (lock == null) {
                throw DBOpeException.from("cannot obtain lock , " + basePath + ",path: " + basePath);
            }
        }
    }

    /**
     * AtomicLong-backed generator. next() increments before returning, so a counter at 0 yields 1.
     */
    static final class AutoIncrementKeyGeneratorImpl implements AutoIncrementKeyGenerator {

        private final AtomicLong key;

        public AutoIncrementKeyGeneratorImpl(AtomicLong key) {
            this.key = key;
        }

        @Override
        public long next() {
            return key.incrementAndGet();
        }

        @Override
        public long get() {
            return key.get();
        }

        @Override
        public long updateAndGet(LongUnaryOperator updateFunction) {
            return key.updateAndGet(updateFunction);
        }

    }

    static class UnsupportedAutoIncrementKeyGenerator implements AutoIncrementKeyGenerator {

        @Override
        public long next() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long get() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long updateAndGet(LongUnaryOperator updateFunction) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Source of auto-increment keys: next issues a new key and get reads the current value.
     * updateAndGet applies a function, to which callers here pass max functions that raise the
     * value when explicit or recovered keys exceed it.
     */
    interface AutoIncrementKeyGenerator {

        long next();

        long get();

        long updateAndGet(LongUnaryOperator updateFunction);

    }

    /**
     * Value stored in the snapshot TTL map: the snapshot id, its segment file names and the
     * snapshot itself, which the expiry handler uses to release the store's merging flag.
     */
    static class SnapshotInfo implements Model {

        private final String id;
        private final List<String> fileNameList;
        final LayeredFileIO.SnapshotImpl snapshot;

        public SnapshotInfo(String id, List<String> fileNameList, LayeredFileIO.SnapshotImpl snapshot) {
            this.id = id;
            this.fileNameList = fileNameList;
            this.snapshot = snapshot;
        }

        public String getId() {
            return id;
        }

        public List<String> getFileNameList() {
            return fileNameList;
        }

        public LayeredFileIO.SnapshotImpl getSnapshot() {
            return snapshot;
        }


        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LayeredFileIO.SnapshotInfo)) return false;
            final LayeredFileIO.SnapshotInfo other = (LayeredFileIO.SnapshotInfo) o;
            if (!other.canEqual(this)) return false;
            final java.lang.Object this$id = this.getId();
            final java.lang.Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
            final java.lang.Object this$fileNameList = this.getFileNameList();
            final java.lang.Object other$fileNameList = other.getFileNameList();
            if (this$fileNameList == null ? other$fileNameList != null : !this$fileNameList
                    .equals(other$fileNameList)) return false;
            final java.lang.Object this$snapshot = this.getSnapshot();
            final java.lang.Object other$snapshot = other.getSnapshot();
            if (this$snapshot == null ? other$snapshot != null : !this$snapshot.equals(other$snapshot)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LayeredFileIO.SnapshotInfo;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            final java.lang.Object $fileNameList = this.getFileNameList();
            result = result * PRIME + ($fileNameList == null ? 43 : $fileNameList.hashCode());
            final java.lang.Object $snapshot = this.getSnapshot();
            result = result * PRIME + ($snapshot == null ? 43 : $snapshot.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LayeredFileIO.SnapshotInfo(id=" + this.getId() + ", fileNameList=" + this.getFileNameList() + ", snapshot=" + this.getSnapshot() + ")";
        }
    }

    /**
     * Read-only store facade over a ReadView taken by snapshot(). Writes, merge, diskFileStat and
     * stat throw, while fsyncWritableSegment and close do nothing. Its meta is the manifest read
     * at snapshot time, which backup writes out.
     */
    static class SnapshotImpl implements ILayeredFileIO {

        final LayeredFileIO.ReadView snapshot;
        final String id;
        final long startTime = System.currentTimeMillis();
        private boolean closed;
        final LayeredFileIO source;
        final Meta meta;
        final boolean checkpoint;

        /**
         * Shortens the TTL entry to 3 seconds, after which the expiry handler releases merging.
         * Until then, merges, first-segment deletions and new snapshots of the store stay blocked.
         */
        @Override
        public void releaseSnapshot() {
            log.info("releaseSnapshot: " + id + ", " + snapshot.basePath());
            KVEngine.GetResult<String, Object> getResult = snapshotTtl.ttlAndGet("snapshot:" + id, 3, TimeUnit.SECONDS);
            log.info("set ttl: " + getResult.exists() + " , releaseSnapshot: " + id + ", " + snapshot.basePath());
        }

        public SnapshotImpl(String id, LayeredFileIO.ReadView snapshot, LayeredFileIO source, Meta meta, boolean checkpoint) {
            this.id = id;
            this.snapshot = snapshot;
            this.source = source;
            this.meta = meta;
            this.checkpoint = checkpoint;
        }

        @Override
        public FileIO.FileGetResult get(String key) {
            return this.snapshot.get(key);
        }

        @Override
        public FileIO.FileGetResult get(String key, boolean fetchData) {
            return this.snapshot.get(key, fetchData);
        }

        @Override
        public FileIO.FilePutResult put(String key, Map<String, Object> meta, byte[] data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileIO.FilePutResult put(Map<String, Object> meta, byte[] data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileIO.CompareAndSetResult compareAndSet(String key, FileIO.CompareAndSet compareAndSet) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileIO.FileDeleteResult delete(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void search(FileIO.SearchListener searchListener) {
            this.snapshot.search(searchListener);
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n) {
            return this.snapshot.searchAfter(key, inclusive, n);
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
            return this.snapshot.searchAfter(key, inclusive, n, predicate);
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n) {
            return this.snapshot.searchBefore(key, inclusive, n);
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
            return this.snapshot.searchBefore(key, inclusive, n, predicate);
        }

        @Override
        public List<FileIO.FileGetResult> top(int n) {
            return this.snapshot.top(n);
        }

        @Override
        public List<FileIO.FileGetResult> tail(int n) {
            return this.snapshot.tail(n);
        }

        @Override
        public int rowCountIncludeInvalidData() {
            return this.snapshot.rowCountIncludeInvalidData();
        }

        @Override
        public int count() {
            return this.snapshot.count();
        }

        @Override
        public int estimatedCount() {
            return this.snapshot.estimatedCount();
        }

        @Override
        public int entrySumCount() {
            return this.snapshot.entrySumCount();
        }

        @Override
        public int entryDelCount() {
            return this.snapshot.entryDelCount();
        }

        @Override
        public int entryCountExcludeDel() {
            return this.snapshot.entryCountExcludeDel();
        }

        @Override
        public FileIO.DiskFileStat diskFileStat() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void merge() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void fsyncWritableSegment() {
        }

        @Override
        public LayeredStat stat() {
            throw new UnsupportedOperationException();
        }

        /**
         * Copies each segment file of the view into dataPath, then writes the manifest captured at
         * snapshot time as .iom in targetPath. A target file with the same byte size is treated as
         * already copied and skipped, so repeated backups copy only files that changed size. Each
         * copy goes to a uniquely named temporary sibling first and is moved into place
         * atomically; removing the temporary file is attempted in every case.
         */
        void backup(String targetPath, String dataPath, LemonEngine.BackupCollector backupCollector) throws IOException {
            Path targetRoot = Paths.get(targetPath);
            Path targetDataDir = Paths.get(dataPath);
            Files.createDirectories(targetRoot);
            Files.createDirectories(targetDataDir);
            for (LayeredFileIO.FileIOProxy fileIOProxy : this.snapshot.localIOProxyList) {
                Path srcDataPath = new java.io.File(fileIOProxy.filePath()).toPath();
                Path targetDataFilePath = targetDataDir.resolve(fileIOProxy.fileName());
                if (Files.exists(targetDataFilePath)) {
                    long targetSize = Files.size(targetDataFilePath);
                    long srcSize = Files.size(srcDataPath);
                    if (targetSize == srcSize) {
                        continue;
                    }
                }
                Path tmp = targetDataFilePath.resolveSibling(targetDataFilePath.getFileName().toString() + ".tmp-" + Util.uniqueFirstPart());
                try {
                    Files.copy(srcDataPath, tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, targetDataFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    backupCollector.file(targetDataFilePath.toFile().getAbsolutePath() + " , " + targetDataFilePath.toFile().length());
                } finally {
                    try {
                        Files.deleteIfExists(tmp);
                    } catch (IOException ignored) {
                    }
                }

            }
            try {
                java.io.File file = new java.io.File(targetPath + "/" + LayeredFileIO.MF_IOM);
                Util.writeAtomic(file, JSONAccessor.impl().formatAsBytes(meta));
                backupCollector.file(file.getAbsolutePath() + " , " + file.length());
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public void close() throws Exception {
        }

    }

    /**
     * Creates a point-in-time read view and holds the merging flag until the snapshot is released
     * or expires. The flag is polled once a second for up to waitTimeSec, and the call returns
     * null on timeout. Under dataX the writable segment is sealed and replaced, the manifest is
     * read, and with checkpoint a second roll follows. Example without checkpoint: with segments 0
     * to 4, segment 4 is sealed, 5 is created, and the view covers 0 to 4. Any failure releases
     * the flag before rethrowing.
     */
    SnapshotImpl snapshot(long waitTimeSec, boolean checkpoint) {
        long startTime = System.currentTimeMillis();
        while (!merging.compareAndSet(false, true)) {
            if (System.currentTimeMillis() - startTime > waitTimeSec * 1000) {
                return null;
            }
            // 1,000,000,000 nanoseconds, one second between attempts.
            LockSupport.parkNanos(1000L * 1000L * 1000L);
        }
        try {
            log.info("got merge lock , to create snapshot: " + basePath);
            final LayeredFileIO.SnapshotImpl snapshot = dataX_lock(() -> {
                log.info("get dataX lock, to create snapshot");
                LayeredFileIO.FileIOProxy writableFileProxy = writableFileIOProxy;
                writableFileProxy.commitAndFsync(true, true,false);
                writableFileProxy = this.createAndRefreshFile(writableFileProxy);
                LayeredFileIO.Meta meta = readMeta();
                if (checkpoint) {
                    // The checkpoint roll happens after the manifest was read, so the captured
                    // manifest still lists the segment made by the first roll as writable.
                    this.createAndRefreshFile(writableFileProxy);
                }
                // Dropping the last entry leaves the newly created writable segment out; with
                // checkpoint, the view also covers the segment made by the first roll.
                List<LayeredFileIO.FileIOProxy> ioProxyList = new ArrayList<>(fileIOProxyList.subList(0, fileIOProxyList.size() - 1));
                LayeredFileIO.ReadView readView = new LayeredFileIO.ReadView(ioProxyList, vcc.get());
                final String id = Util.uniqueFirstPart();
                LayeredFileIO.SnapshotImpl sp = new LayeredFileIO.SnapshotImpl(id, readView, this, meta, checkpoint);
                SnapshotInfo snapshotInfo = new SnapshotInfo(id, ioProxyList.stream().map(fileIOProxy -> fileIOProxy.fileName()).collect(Collectors.toList()), sp);
                // Registered under the fresh id with a 60-minute TTL. Only expiry, early through
                // releaseSnapshot or at the deadline, gives the merging flag back.
                snapshotTtl.putIfAbsentAndGet("snapshot:" + id, s -> snapshotInfo, 60, TimeUnit.MINUTES);
                return sp;
            }, waitTimeSec, TimeUnit.SECONDS);
            log.info(snapshot.id + ", created snapshot: " + this.basePath);
            return snapshot;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            merging.compareAndSet(true, false);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Details of the oldest segment handed to deleteFirstSegment's predicate. Index, name and
     * flags come from its manifest entry, read when this object is built, together with the
     * segment's first and last rows.
     */
    private class SegmentSeekImpl implements FileIO.SegmentSeek {

        private final FileIO.FileGetResult first;
        private final FileIO.FileGetResult last;
        final Meta meta;
        final FileInfo firstFileInfo;


        public SegmentSeekImpl(FileIOProxy firstFileIOProxy, FileIO.FileGetResult first, FileIO.FileGetResult last) {
            this.first = first;
            this.last = last;
            this.meta = readMeta();
            this.firstFileInfo = this.meta.getFileInfoList().stream().filter(fileInfo -> fileInfo.fileIndex == firstFileIOProxy.fileIndex).findFirst().orElse(null);
        }

        @Override
        public int segmentNum() {
            return this.firstFileInfo.fileIndex;
        }

        @Override
        public String name() {
            return this.firstFileInfo.fileName;
        }

        @Override
        public boolean sorted() {
            return this.firstFileInfo.sorted;
        }

        @Override
        public boolean merged() {
            return this.firstFileInfo.merged;
        }

        @Override
        public FileIO.FileGetResult first() {
            return this.first;
        }

        @Override
        public FileIO.FileGetResult last() {
            return this.last;
        }

    }

}
