/*
 * Spreads a key-value file store over a fixed number of shard directories under basePath, each
 * backed by its own LayeredFileIO. Every write, delete and point read goes to one shard, picked by
 * Util.shard from a route, which is either the key or an option route. Construction first checks
 * the .sfm meta file against the configured shard count and auto-increment flag, then opens all
 * shards in parallel. Reads that span shards go through ReadView, which queries each shard and
 * then either merges the rows by key and trims them, or sums the counts; the same class serves
 * snapshots and backups. One AtomicLong, shared by all shards through
 * AutoIncrementKeyGeneratorImpl, issues auto-increment keys, and a closed flag set by close makes
 * most operations throw.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.kernel.shared.Util;
import lombok.Data;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleShardFileIO implements FileIO.ShardFileIO, Cloneable {
    private static final Logger log = LoggerFactory.getLogger(SimpleShardFileIO.class);
    /**
     * Name of the JSON meta file, kept directly in basePath and written into the target directory
     * by backups.
     */
    final static String MF_SFM = ".sfm"; //ex, xx.sfm
    /**
     * Root directory: shard i lives in basePath/i and the meta file in basePath/.sfm.
     */
    final String basePath;
    /**
     * Fixed for the life of the directory; loadBeforeAvailable rejects a value that differs from
     * the stored meta.
     */
    private final int shardCount;
    private final boolean autoIncrement;
    /**
     * Filled once, at the end of loadBeforeAvailable, in shard index order, so position i is shard
     * i and routing can index into it directly.
     */
    final List<ILayeredFileIO> layeredFileIOList;
    /**
     * Set by close and checked at the start of most public operations; diskFileStat, stat,
     * releaseSnapshot and the package-level helpers do not check it.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);

    //auto increment key counter, shared by all shards
    private final AtomicLong keyNum = new AtomicLong();

    /**
     * Auto-increment is off and every other setting comes from Conf defaults; only the shard count
     * is set.
     */
    public SimpleShardFileIO(String basePath, int shardCount) {
        this.basePath = basePath;
        this.shardCount = shardCount;
        this.autoIncrement = false;
        this.layeredFileIOList = new ArrayList<>(shardCount);

        Conf conf = new Conf();
        conf.setShardCount(shardCount);
        loadBeforeAvailable(conf);
    }

    /**
     * Simple sharding composite ShardFileIO.
     * @param basePath file base path
     * @param conf Conf
     */
    public SimpleShardFileIO(String basePath, Conf conf) {
        // Shard count and auto-increment come from conf and must match any meta already stored in
        // basePath.
        this.basePath = basePath;
        this.shardCount = conf.getShardCount();
        this.autoIncrement = conf.isAutoIncrement();
        this.layeredFileIOList = new ArrayList<>(shardCount);
        loadBeforeAvailable(conf);
    }

    /**
     * Prepares the directory, then creates or validates the meta, then opens all shards
     * concurrently. If any shard fails, every shard opened so far is closed and the error is
     * rethrown as a runtime exception, so construction never returns a half-opened instance.
     */
    private void loadBeforeAvailable(Conf conf) {
        long startTimeMs = System.currentTimeMillis();
        java.io.File baseDir = new java.io.File(basePath);
        // Creates basePath together with any missing parent directories.
        if (!baseDir.exists()) baseDir.mkdirs();

        // An empty directory is treated as a new store: the meta is written from this instance's
        // settings, so the check below always passes for it.
        if (baseDir.listFiles().length == 0) {//init
            Meta meta = new Meta();
            meta.setShardCount(shardCount);
            meta.setAutoIncrement(autoIncrement);
            writeMeta(meta);
        }
        //check meta
        {//file: .sfm
            // A non-empty directory without a readable .sfm makes readMeta throw DBOpeException.
            Meta meta = readMeta();
            // Util.shard maps a route using shardCount, so opening with another count would send
            // existing keys to other shard directories; a mismatch is therefore refused. For
            // example, a store created with 4 shards cannot be reopened with 8.
            if (meta.getShardCount() != shardCount) throw DBOpeException.from("diff shardCount: "+meta.shardCount+", but "+shardCount);
            if (meta.autoIncrement != autoIncrement) throw DBOpeException.from("diff autoIncrement: "+meta.autoIncrement+", but "+autoIncrement);
        }

        // Concurrent map because the shard tasks insert from pool threads in whatever order they
        // finish; the ordered list is rebuilt by index afterwards.
        Map<Integer, ILayeredFileIO> layeredFileIOMap = new ConcurrentHashMap<>();
        List<Util.CatchRunnable> initShardTaskList = new ArrayList<>();
        // One thread per shard so every shard loads at the same time; the thread names start with
        // basePath + ":init:".
        ExecutorService exec = Executors.newFixedThreadPool(shardCount, Util.newThreadFactory(basePath+":init:"));
        try {
            for (int i=0; i<shardCount; i++) {
                String shardBasePath = basePath+"/"+i;
                // Each shard starts from the LayeredFileIO defaults and copies the WAL, buffer and
                // merge settings from conf. At this config level it always uses compression, a row
                // region of 100 and no auto-increment of its own.
                LayeredFileIO.Conf layeredConf = LayeredFileIO.Conf.defaultConf();
                layeredConf.setWalBufferSizeMb(conf.getWalBufferSizeMb());
                layeredConf.setWalDiskSizeMb(conf.getWalDiskSizeMb());
                layeredConf.setWalIntervalMs(conf.getWalIntervalMs());
                layeredConf.setCompressed(true);
                layeredConf.setRowRegion(100);
                layeredConf.setMemoryBufferSizeMb(conf.getMemoryBufferSizeMb());
                layeredConf.setAutoIncrement(false);
                layeredConf.setSparseIfMinCount(conf.getSparseIfMinCount());
                layeredConf.setForceMergeIfMaxSkipCountAtMerging(conf.getForceMergeIfMaxSkipCountAtMerging());
                layeredConf.setKeepMaxFileCountAtMerging(conf.getKeepMaxFileCountAtMerging());
                layeredConf.setDelayStartMergeTimeMs(conf.getDelayStartMergeTimeMs());
                layeredConf.setMergeStrategy(conf.getMergeStrategy());
                layeredConf.setMaxDiskBufferPercent(conf.getMaxDiskBufferPercent());
                layeredConf.setMaxUncompressedBufferPercent(conf.getMaxUncompressedBufferPercent());

                // Effectively-final copy of the loop index, so the anonymous task can capture it.
                int finalI = i;
                initShardTaskList.add(new Util.CatchRunnable() {
                    @Override
                    public void run() throws Exception {
                        long shardStartTimeMs = System.currentTimeMillis();
                        // Each shard gets a new generator instance, but every instance reads and
                        // updates the shared keyNum; the store's autoIncrement flag is passed as
                        // the last argument.
                        LayeredFileIO layeredFileIO = new LayeredFileIO(shardBasePath, layeredConf, new AutoIncrementKeyGeneratorImpl(), true, autoIncrement);
                        layeredFileIOMap.put(finalI, layeredFileIO);
                        log.info("load shard("+finalI+"): "+layeredFileIO.basePath+", sparseIfMinCount: "+conf.getSparseIfMinCount()+", cost time: "+ Util.costTime(shardStartTimeMs));
                    }}
                );
            }//for-end(init)
            // join blocks until every task has finished; if any task failed it throws a
            // CompletionException, which the catch below handles.
            runAllSuccess(initShardTaskList, exec, true).thenRun(()-> log.info(basePath+" , all shards init completed")).join();
        } catch (Exception e){//If not all successful, close partially created instances
            log.error(e.getMessage(), e);
            // Only shards that finished opening are in the map, so only those are closed; a failed
            // close is logged and the next shard is still closed.
            for (ILayeredFileIO layeredFileIO: layeredFileIOMap.values()) {
                try {
                    layeredFileIO.close();
                }catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
            throw Util.convert2RuntimeException(e);
        }finally {
            // By this point join has returned or thrown, so every task has completed and shutting
            // down without awaiting only releases the idle threads.
            exec.shutdown();//do not WAIT_TERMINATED
        }

        // Logs the shared counter after all shards have loaded, reflecting whatever the shards did
        // to it through their generators.
        log.info("max key num: "+keyNum.get());
        // Rebuilding by index makes list position i hold shard i, whichever shard finished first.
        for (int i=0; i<shardCount; i++) layeredFileIOList.add(layeredFileIOMap.get(i));

        log.info("ok , "+basePath+" , all shard ("+shardCount+") init, cost time: "+Util.costTime(startTimeMs));
    }

    /**
     * Maps a route to a shard index with Util.shard over shardCount and returns that shard; a
     * route that Util.isEmpty reports as empty throws instead.
     */
    private ILayeredFileIO layeredFile(String route) {
        if (Util.isEmpty(route)) throw DBOpeException.from("route is empty");
        int shard = Util.shard(route, shardCount);
        return layeredFileIOList.get(shard);
    }

    @Override
    public FileIO.FilePutResult put(String key, Map<String, Object> meta, byte[] data) {
        // The key itself is the route, so the same key always reaches the same shard while
        // shardCount is unchanged.
        if (closed.get()) throw DBOpeException.from("closed");
        return layeredFile(key).put(key, meta, data);
    }

    @Override
    public FileIO.FilePutResult put(Map<String, Object> meta, byte[] data) {
        if (closed.get()) throw DBOpeException.from("closed");
        // A keyless write requires the store to have been created with autoIncrement on.
        if (!autoIncrement) throw DBOpeException.from("key is missing, autoIncrement is closed.");

        // Takes the next value of the shared counter, left-pads it to LayeredFileIO.LONG_LENGTH
        // characters and stores through the keyed put, so the generated key also chooses the
        // shard.
        return put(Util.leftPad(keyNum.incrementAndGet(), LayeredFileIO.LONG_LENGTH), meta, data);
    }

    @Override
    public FileIO.CompareAndSetResult compareAndSet(String key, FileIO.CompareAndSet compareAndSet) {
        if (closed.get()) throw DBOpeException.from("closed");
        // The conditional update runs entirely inside the shard picked by the key.
        return layeredFile(key).compareAndSet(key, compareAndSet);
    }

    @Override
    public FileIO.FileGetResult get(String key) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Each call builds a fresh non-checkpoint ReadView over the live shard list, which reads
        // no meta; the key picks the shard.
        return new ReadView(layeredFileIOList).get(key);
    }

    @Override
    public FileIO.FileGetResult get(String key, boolean fetchData) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).get(key, fetchData);
    }

    @Override
    public FileIO.FileDeleteResult delete(String key) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Deletes are routed by the key, like the keyed put, so they reach the shard that holds
        // the row.
        return layeredFile(key).delete(key);
    }

    @Override
    public void search(FileIO.SearchListener searchListener) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Shards are visited in index order, and a cancel from the listener also skips the shards
        // not yet searched.
        new ReadView(layeredFileIOList).search(searchListener);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n) {
        // Delegates with a predicate that accepts every key.
        return searchAfter(key, inclusive, n, (k)-> true);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Each shard contributes up to n rows; ReadView merges them by key and keeps the first n.
        return new ReadView(layeredFileIOList).searchAfter(key, inclusive, n, predicate);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n) {
        return searchBefore(key, inclusive, n, (k)-> true);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).searchBefore(key, inclusive, n, predicate);
    }

    @Override
    public List<FileIO.FileGetResult> top(int n) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Returns the n smallest keys across all shards, in ascending order; see ReadView.top.
        return new ReadView(layeredFileIOList).top(n);
    }

    @Override
    public List<FileIO.FileGetResult> tail(int n) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Returns the n largest keys across all shards, in descending order; see ReadView.tail.
        return new ReadView(layeredFileIOList).tail(n);
    }

    @Override
    public int rowCountIncludeInvalidData() {
        if (closed.get()) throw DBOpeException.from("closed");
        // This and the counts below are sums of the same count taken over every shard.
        return new ReadView(layeredFileIOList).rowCountIncludeInvalidData();
    }

    @Override
    public int count() {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).count();
    }

    @Override
    public int estimatedCount() {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).estimatedCount();
    }

    /**
     * Sets the flag first so new calls fail, then closes every shard; a shard that fails to close
     * is logged so the rest are still closed.
     */
    @Override
    public void close() throws Exception {
        closed.set(true);
        for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
            try {
                layeredFileIO.close();
            }catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The returned view queries each shard's disk stat every time it is used, and it does not
     * check the closed flag.
     */
    @Override
    public FileIO.DiskFileStat diskFileStat() {
        return new FileIO.DiskFileStat() {
            @Override
            public FileIO.FileStat fileStat() {
                // Merges every shard's file list into one FileStat, tagging each file with its
                // shard index, and adds up the shard totals.
                long sumByteSize = 0, sumValidByteSize = 0;
                FileIO.FileStat fileStat = new FileIO.FileStat();
                for (int i = 0; i<layeredFileIOList.size(); i++) {
                    FileIO.FileStat layered = layeredFileIOList.get(i).diskFileStat().fileStat();
                    for (FileIO.FileStat.File file : layered.fileList) {
                        file.setShard(i);
                        fileStat.fileList.add(file);
                    }
                    sumByteSize += layered.getSumByteSize();
                    sumValidByteSize += layered.getSumValidByteSize();
                }
                fileStat.setSumByteSize(sumByteSize);
                fileStat.setSumValidByteSize(sumValidByteSize);
                return fileStat;
            }

            @Override
            public void pretty(OutputStreamWriter outputStreamWriter) {
                // Builds the per-shard text first. It then writes a header with the base path,
                // print time, disk space and top-level directory entries, followed by that text.
                long sumByteSize = 0, sumValidByteSize = 0;
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i<layeredFileIOList.size(); i++) {
                    FileIO.FileStat layered = layeredFileIOList.get(i).diskFileStat().fileStat();
                    // Each shard header shows valid bytes / total bytes, then valid minus total in
                    // parentheses.
                    stringBuilder.append("\r\n"+i+" - "+layered.getSumValidByteSize()+"/"+layered.getSumByteSize()+" ("+(layered.getSumValidByteSize()-layered.getSumByteSize())+"):");
                    for (FileIO.FileStat.File file : layered.fileList) {
                        // One line per file: " - " if the file is valid, " x " otherwise, then
                        // name, size, modification time (raw and formatted) and validity. Last
                        // comes one type flag, tested in the order lock, manifest, stat, with
                        // merged as the fallback.
                        stringBuilder.append("\r\n\t"
                                + (file.isValid()? " - " : " x ")
                                +file.getName()+",len?: "+file.getByteSize()
                                +",lastModified?: "+file.getLastModifiedTimeMs()+"("+Util.formatTime(Util.dateTime(file.getLastModifiedTimeMs()))+")"
                                +",live?: "+file.isValid()
                                +(file.isLock()? " ,lock?: "+file.isLock():
                                file.isManifest()? " ,manifest?: "+file.isManifest():
                                file.isStat()? " ,stat?: "+file.isStat():
                                  " ,merged?: "+file.isMerged()));
                        // The overall valid sum is built from the sizes of valid files, while the
                        // overall total below adds each shard's reported sum.
                        if (file.isValid()) sumValidByteSize += file.getByteSize();
                    }
                    sumByteSize += layered.getSumByteSize();
                }
                try {
                    outputStreamWriter.write("basePath: "+basePath);
                    outputStreamWriter.write("\r\nprintAt: "+Util.formatTime(LocalDateTime.now()));
                    // Disk figures come from the FileStore that holds basePath: total space,
                    // unallocated space printed as free, and the space usable by this JVM.
                    FileStore fs = Files.getFileStore(new java.io.File(basePath).toPath());
                    long total = fs.getTotalSpace();
                    long free = fs.getUnallocatedSpace();
                    long usable = fs.getUsableSpace();
                    outputStreamWriter.write("\r\ndisk usable(available bytes)/total bytes: "+usable+"/"+total+", free: "+free);
                    outputStreamWriter.write("\r\nfile type: LOCK(.iol) / MANIFEST(.iom) / STAT(.ios) ");
                    outputStreamWriter.write("\r\nsumByteSize: "+sumValidByteSize+"/"+sumByteSize+" ("+(sumValidByteSize-sumByteSize)+")");
                    java.io.File file = new java.io.File(basePath);
                    // Lists the top-level entries of basePath, such as the shard directories and
                    // the .sfm file.
                    for (java.io.File listFile : file.listFiles()) {
                        outputStreamWriter.write("\r\n- "+listFile.getName());
                    }
                    outputStreamWriter.write(stringBuilder.toString());
                }catch (IOException e) {
                    // An IOException from the writer or the FileStore is rethrown unchecked.
                    throw Util.convert2RuntimeException(e);
                }
            }
        };
    }

    @Override
    public int entrySumCount() {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).entrySumCount();
    }

    @Override
    public int entryDelCount() {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).entryDelCount();
    }

    @Override
    public int entryCountExcludeDel() {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).entryCountExcludeDel();
    }

    @Override
    public FileIO.FilePutResult put(String key, Map<String, Object> meta, byte[] data, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        // The shard is chosen by Util.convert2Self applied to the option route and the key, but
        // the stored key is unchanged. Plain get(key) routes by the key, so a row put under a
        // different route has to be read with the same options.
        return layeredFile(Util.convert2Self(options.getRoute(), key)).put(key, meta, data);
    }

    @Override
    public FileIO.FilePutResult put(Map<String, Object> meta, byte[] data, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        if (!autoIncrement) throw DBOpeException.from("key is missing, autoIncrement is closed.");

        // Same counter and padding as the keyless put above, but the shard comes from the option
        // route together with the generated key.
        String key = Util.leftPad(keyNum.incrementAndGet(), LayeredFileIO.LONG_LENGTH);
        return layeredFile(Util.convert2Self(options.getRoute(), key)).put(key, meta, data);
    }

    @Override
    public FileIO.CompareAndSetResult compareAndSet(String key, FileIO.CompareAndSet compareAndSet, FileIO.ShardFileIO.Options options) {
        // Routed like the options-based put, so a conditional update reaches the same shard as the
        // write it guards.
        if (closed.get()) throw DBOpeException.from("closed");
        return layeredFile(Util.convert2Self(options.getRoute(), key)).compareAndSet(key, compareAndSet);
    }

    @Override
    public FileIO.FileGetResult get(String key, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        // Point read routed the same way as the options-based put, through ReadView.get0.
        return new ReadView(layeredFileIOList).get(key, options);
    }

    /**
     * Routes like ReadView.get0 but against the live shards, without a closed check, and lets the
     * caller skip the data with fetchData.
     */
    FileIO.FileGetResult getForEngine0(String key, FileIO.ShardFileIO.Options options, boolean fetchData) {
        return layeredFile(Util.convert2Self(options.getRoute(), key)).get(key, fetchData);
    }

    @Override
    public FileIO.FileDeleteResult delete(String key, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return layeredFile(Util.convert2Self(options.getRoute(), key)).delete(key);
    }

    @Override
    public void search(FileIO.SearchListener searchListener, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        // With an empty option route every shard is searched; otherwise only the shard that the
        // route maps to.
        new ReadView(layeredFileIOList).search(searchListener, options);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        // The closed flag is checked here and again in the overload this delegates to.
        return searchAfter(key, inclusive, n, (k)-> true, options);
    }

    @Override
    public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).searchAfter(key, inclusive, n, predicate, options);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return searchBefore(key, inclusive, n, (k)-> true, options);
    }

    @Override
    public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).searchBefore(key, inclusive, n, predicate, options);
    }

    @Override
    public List<FileIO.FileGetResult> top(final int n, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).top(n, options);
    }

    @Override
    public List<FileIO.FileGetResult> tail(int n, FileIO.ShardFileIO.Options options) {
        if (closed.get()) throw DBOpeException.from("closed");
        return new ReadView(layeredFileIOList).tail(n, options);
    }

    @Override
    public FileIO.ShardFileIO.DeleteFirstSegmentResult deleteFirstSegment(Predicate<FileIO.SegmentSeek> predicate) {
        if (closed.get()) throw DBOpeException.from("closed");

        // Asks each shard in index order, with the same predicate, to delete its first segment and
        // records whether it did. Shards are handled one after another, not in parallel.
        SimpleShardFileIO.DeleteFirstSegmentResultImpl deleteFirstSegmentResult = new DeleteFirstSegmentResultImpl(layeredFileIOList.size());
        List<SimpleShardFileIO.DeleteFirstSegmentAtShardImpl> deleteFirstSegmentAtShardList = new ArrayList<>(shardCount);
        for (int i = 0; i<layeredFileIOList.size(); i++) {
            final ILayeredFileIO layeredFileIO = layeredFileIOList.get(i);
            boolean deleted = layeredFileIO.deleteFirstSegment(predicate);
            // The cast holds for the live list, whose entries are all created as LayeredFileIO in
            // loadBeforeAvailable.
            log.debug("delete first segment: "+deleted+", "+((LayeredFileIO)layeredFileIO).basePath);
            deleteFirstSegmentAtShardList.add(new DeleteFirstSegmentAtShardImpl(i, deleted));
        }
        deleteFirstSegmentResult.setDeleteFirstSegmentAtShardList(deleteFirstSegmentAtShardList);

        return deleteFirstSegmentResult;
    }

    @Override
    public List<FileIO.ShardFileIO.ShardStat> stat() {
        // One ShardStat per shard, copying merge, flush, fsync and buffer state from the shard's
        // LayeredStat plus a fresh disk file stat; no closed check.
        List<FileIO.ShardFileIO.ShardStat> shardStatList = new ArrayList<>(shardCount);
        for (int i = 0; i<layeredFileIOList.size(); i++) {
            final ILayeredFileIO layeredFileIO = layeredFileIOList.get(i);
            ILayeredFileIO.LayeredStat layeredStat = layeredFileIO.stat();
            FileIO.ShardFileIO.ShardStat shardStat = new FileIO.ShardFileIO.ShardStat();
            shardStat.setShard(i);
            shardStat.setMergingCount(layeredStat.getMergingCount());
            shardStat.setMergingList(layeredStat.getMergingList());
            shardStat.setFlushingCount(layeredStat.getFlushingCount());
            shardStat.setFlushingList(layeredStat.getFlushingList());
            shardStat.setRegionFsyncingList(layeredStat.getRegionFsyncingList());
            shardStat.setFileStat(layeredFileIO.diskFileStat().fileStat());
            shardStat.setDiskBufferStat(layeredStat.getDiskBufferStat());
            shardStat.setUncompressedBufferStat(layeredStat.getUncompressedBufferStat());
            shardStat.setWritableFileBufferStat(layeredStat.getWritableFileBufferStat());
            shardStatList.add(shardStat);
        }
        return shardStatList;
    }

    /**
     * Result of deleteFirstSegment: the shard count and one entry per shard, in index order.
     */
    @Data
    static class DeleteFirstSegmentResultImpl implements FileIO.ShardFileIO.DeleteFirstSegmentResult {
        final int shardCount;
        List<DeleteFirstSegmentAtShardImpl> deleteFirstSegmentAtShardList;

        public DeleteFirstSegmentResultImpl(int shardCount) {
            this.shardCount = shardCount;
        }

        @Override
        public int shardCount() {
            return shardCount;
        }

        @Override
        public List<FileIO.ShardFileIO.DeleteFirstSegmentAtShard> deleteFirstSegmentAtShardList() {
            // Java generics do not let a List<DeleteFirstSegmentAtShardImpl> be used as a List of
            // the interface type, so the cast goes through the raw type; every element implements
            // the interface.
            return (List<FileIO.ShardFileIO.DeleteFirstSegmentAtShard>) (List)deleteFirstSegmentAtShardList;
        }

        public int getShardCount() {
            return shardCount;
        }

        public List<DeleteFirstSegmentAtShardImpl> getDeleteFirstSegmentAtShardList() {
            return deleteFirstSegmentAtShardList;
        }

        public void setDeleteFirstSegmentAtShardList(List<DeleteFirstSegmentAtShardImpl> deleteFirstSegmentAtShardList) {
            this.deleteFirstSegmentAtShardList = deleteFirstSegmentAtShardList;
        }
    }

    /**
     * Outcome for one shard: its index and whether it deleted its first segment.
     */
    @Data
    static class DeleteFirstSegmentAtShardImpl implements FileIO.ShardFileIO.DeleteFirstSegmentAtShard {
        final int shard;
        final boolean success;

        public DeleteFirstSegmentAtShardImpl(int shard, boolean success) {
            this.shard = shard;
            this.success = success;
        }

        @Override
        public int shard() {
            return shard;
        }

        @Override
        public boolean success() {
            return success;
        }

        public int getShard() {
            return shard;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Test hooks that run a merge, or a forced merge down to one file, on every shard in index
     * order.
     */
    @OnlyTest
    @OnlyPrivate
    public void merge() {
        if (closed.get()) throw DBOpeException.from("closed");
        layeredFileIOList.forEach(ILayeredFileIO::merge);
    }

    @OnlyTest
    @OnlyPrivate
    public void forceMerge2One() {
        if (closed.get()) throw DBOpeException.from("closed");
        layeredFileIOList.forEach(ILayeredFileIO::forceMerge2One);
    }

    /**
     * Reads basePath/.sfm as JSON into Meta; any read or parse error is logged and rethrown as
     * DBOpeException.
     */
    Meta readMeta() {
        try {
            java.io.File file = new java.io.File(basePath+"/"+MF_SFM);
            byte[] bytes = Util.read(file);
            return JSONAccessor.impl().read(bytes, Meta.class);
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    /**
     * Serialises meta to JSON and writes it as UTF-8 with Util.writeAtomic; errors are logged and
     * rethrown as DBOpeException.
     */
    void writeMeta(Meta meta) {
        try {
            java.io.File file = new java.io.File(basePath+"/"+MF_SFM);
            String s = JSONAccessor.impl().format(meta);
            Util.writeAtomic(file, Util.utf8(s));
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            throw DBOpeException.from(e);
        }
    }

    /**
     * Stored identity of the store, compared with the constructor settings on every open and
     * copied into backups.
     */
    @Data
    static class Meta implements Model {
        private int shardCount;
        private boolean autoIncrement;
    }

    /**
     * Store settings: shardCount has no default and autoIncrement defaults to false. The WAL,
     * buffer, merge and sparse values are copied unchanged into each shard's LayeredFileIO.Conf.
     */
    @Data
    public static class Conf implements Model {
        private int walBufferSizeMb = 10;
        private int walIntervalMs = 100;
        long walDiskSizeMb = 10;
        private int shardCount;
        private long memoryBufferSizeMb = 10;
        int maxDiskBufferPercent = 30;
        int maxUncompressedBufferPercent = 70;
        private boolean autoIncrement;//default: false
        private int sparseIfMinCount = 1000;
        private int forceMergeIfMaxSkipCountAtMerging = 2;
        private int keepMaxFileCountAtMerging = 2;
        private int delayStartMergeTimeMs;
        private String mergeStrategy = "FromFirstAndLessThanRow";
    }

    /**
     * Adapter given to every shard so all of them draw keys from, and update, the single keyNum
     * counter; that keeps generated numbers distinct across shards.
     */
    private class AutoIncrementKeyGeneratorImpl implements LayeredFileIO.AutoIncrementKeyGenerator {
        @Override
        public long next() {
            return keyNum.incrementAndGet();
        }

        @Override
        public long get() {
            return keyNum.get();
        }

        @Override
        public long updateAndGet(LongUnaryOperator updateFunction) {
            // Atomically applies the caller's function to the shared counter and returns the new
            // value.
            return keyNum.updateAndGet(updateFunction);
        }
    }

    /**
     * Searches each entry in shard order with no cross-shard cancellation; every entry must be a
     * LayeredFileIO.SnapshotImpl, or the cast throws ClassCastException.
     */
    void dump(FileIO.SearchListener searchListener) {
        for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
            LayeredFileIO.SnapshotImpl layeredSnapshot = (LayeredFileIO.SnapshotImpl)layeredFileIO;
            layeredSnapshot.search(searchListener);
        }
    }

    /**
     * Snapshots every shard, waiting up to waitTimeSec for each, on an all-or-nothing basis. If a
     * shard returns null or throws, the snapshots already taken are closed and the error is
     * rethrown unchecked.
     */
    ReadView snapshot(long waitTimeSec, boolean checkpoint) {
        log.info("to create snapshot: "+basePath);
        List<ILayeredFileIO> snapshotList = new ArrayList<>(layeredFileIOList.size());
        try {
            for (ILayeredFileIO layeredFileIO : layeredFileIOList) {
                LayeredFileIO.SnapshotImpl snapshot = ((LayeredFileIO) layeredFileIO).snapshot(waitTimeSec, checkpoint);
                if (snapshot == null) {
                    throw new IllegalStateException("cannot create snapshot: " + ((LayeredFileIO) layeredFileIO).basePath);
                }
                snapshotList.add(snapshot);
            }
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            for (ILayeredFileIO layeredFileIO: snapshotList) {//close snapshots already created
                try {
                    layeredFileIO.close();
                }catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
            throw Util.convert2RuntimeException(e);
        }
        // A checkpoint view also loads the current .sfm meta, which backup later writes into the
        // target.
        return new ReadView(snapshotList, checkpoint);
    }

    @Override
    public void releaseSnapshot() {
        // Releases on every live shard, logging failures so the remaining shards are still
        // released.
        for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
            try {
                layeredFileIO.releaseSnapshot();
            }catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Read access over a list of shards; meta is only loaded for checkpoints.
     */
    class ReadView implements Snapshot.ShardSnapshot {
        /**
         * Holds either the live shard list or a list of per-shard snapshots; in both, position i
         * is shard i.
         */
        final List<ILayeredFileIO> layeredFileIOList;
        /**
         * Taken from the list size, so routing here matches the owning store as long as the list
         * holds every shard.
         */
        final int shardCount;
        final SimpleShardFileIO.Meta meta;
        boolean checkpoint;

        public ReadView(List<ILayeredFileIO> layeredFileIOList, boolean checkpoint) {
            this.layeredFileIOList = layeredFileIOList;
            this.shardCount = layeredFileIOList.size();
            // The meta file is read only when the view is a checkpoint.
            this.meta = checkpoint? readMeta() : null;
            this.checkpoint = checkpoint;
        }

        public ReadView(List<ILayeredFileIO> layeredFileIOList) {
            this(layeredFileIOList, false);
        }

        /**
         * Same routing rule as the outer class, applied to this view's list.
         */
        private ILayeredFileIO layeredFile(String route) {
            if (Util.isEmpty(route)) throw DBOpeException.from("route is empty");
            int shard = Util.shard(route, shardCount);
            return layeredFileIOList.get(shard);
        }

        /**
         * Routed by Util.convert2Self of the option route and key, the same way options-based
         * writes are.
         */
        FileIO.FileGetResult get0(String key, FileIO.ShardFileIO.Options options, boolean fetchData) {
            return layeredFile(Util.convert2Self(options.getRoute(), key)).get(key, fetchData);
        }

        @Override
        public FileIO.FileGetResult get(String key) {
            return layeredFile(key).get(key);
        }

        @Override
        public FileIO.FileGetResult get(String key, boolean fetchData) {
            return layeredFile(key).get(key, fetchData);
        }

        @Override
        public void search(FileIO.SearchListener searchListener) {
            // A cancel from the listener also stops the shards not searched yet.
            AtomicBoolean cancelled = new AtomicBoolean(false);
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                if (cancelled.get()) break;
                // The listener receives a cancel callback that both sets the flag, checked before
                // the next shard, and cancels the current shard's search.
                layeredFileIO.search((row, context) -> searchListener.onRow(row, () -> { cancelled.set(true); context.cancel(); }));
            }
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n) {
            return searchAfter(key, inclusive, n, (k)-> true);
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
            // Each shard returns at most n matches, so the list holds at most n*shardCount; after
            // an ascending sort by key, the first n are the global first n. Example with n=2:
            // shard 0 gives [a, c] and shard 1 gives [b, d]; the merge is a, b, c, d and the
            // result is a, b.
            List<FileIO.FileGetResult> fileGetResultList = new ArrayList<>(n*shardCount);
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                fileGetResultList.addAll(layeredFileIO.searchAfter(key, inclusive, n, predicate));
            }

            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key));
            // subList returns a view backed by the merged list, capped at its size when fewer than
            // n rows were found.
            return fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n) {
            return searchBefore(key, inclusive, n, (k)-> true);
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
            List<FileIO.FileGetResult> fileGetResultList = new ArrayList<>(n*shardCount);
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                fileGetResultList.addAll(layeredFileIO.searchBefore(key, inclusive, n, predicate));
            }

            // Descending order puts the keys nearest below the start key first; with n=2, [d, b]
            // and [c, a] merge to d, c, b, a and give d, c.
            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key).reversed());
            return fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
        }

        @Override
        public List<FileIO.FileGetResult> top(final int n) {
            // Same merge as searchAfter: up to n rows per shard, sorted ascending, first n kept.
            List<FileIO.FileGetResult> fileGetResultList = new ArrayList<>(n*shardCount);
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                fileGetResultList.addAll(layeredFileIO.top(n));
            }

            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key));
            return fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
        }

        @Override
        public List<FileIO.FileGetResult> tail(final int n) {
            List<FileIO.FileGetResult> fileGetResultList = new ArrayList<>(n*shardCount);
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                fileGetResultList.addAll(layeredFileIO.tail(n));
            }

            // Each shard's tail(n) is merged and sorted descending, keeping the n largest keys.
            fileGetResultList.sort(Comparator.comparing(FileIO.FileGetResult::key).reversed());
            return fileGetResultList.subList(0, Math.min(fileGetResultList.size(), n));
        }

        @Override
        public int rowCountIncludeInvalidData() {
            // Each count is the sum of the same count over every shard in this view.
            return layeredFileIOList.stream().mapToInt(Snapshot::rowCountIncludeInvalidData).sum();
        }

        @Override
        public int count() {
            return layeredFileIOList.stream().mapToInt(Snapshot::count).sum();
        }

        @Override
        public int estimatedCount() {
            return layeredFileIOList.stream().mapToInt(Snapshot::estimatedCount).sum();
        }

        @Override
        public int entrySumCount() {
            return layeredFileIOList.stream().mapToInt(Snapshot::entrySumCount).sum();
        }

        @Override
        public int entryDelCount() {
            return layeredFileIOList.stream().mapToInt(Snapshot::entryDelCount).sum();
        }

        @Override
        public int entryCountExcludeDel() {
            return layeredFileIOList.stream().mapToInt(Snapshot::entryCountExcludeDel).sum();
        }

        @Override
        public void releaseSnapshot() {
            // Failures are logged per shard so the rest are still released.
            for (ILayeredFileIO layeredFileIO: layeredFileIOList) {
                try {
                    layeredFileIO.releaseSnapshot();
                }catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        @Override
        public FileIO.FileGetResult get(String key, FileIO.ShardFileIO.Options options) {
            return get0(key, options, true);
        }

        @Override
        public void search(FileIO.SearchListener searchListener, FileIO.ShardFileIO.Options options) {
            // With no route, all shards are searched with cross-shard cancellation; with a route,
            // only the shard it maps to is searched and the listener is passed straight through.
            if (Util.isEmpty(options.getRoute())) {
                search(searchListener);
            }else {
                layeredFile(options.getRoute()).search(searchListener);
            }
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, FileIO.ShardFileIO.Options options) {
            return searchAfter(key, inclusive, n, (k)-> true, options);
        }

        @Override
        public List<FileIO.FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate, FileIO.ShardFileIO.Options options) {
            // With a route, only that shard's results are returned, as the shard produces them.
            if (Util.isEmpty(options.getRoute())) {
                return searchAfter(key, inclusive, n, predicate);
            }else {
                return layeredFile(options.getRoute()).searchAfter(key, inclusive, n, predicate);
            }
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, FileIO.ShardFileIO.Options options) {
            return searchBefore(key, inclusive, n, (k)-> true, options);
        }

        @Override
        public List<FileIO.FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate, FileIO.ShardFileIO.Options options) {
            if (Util.isEmpty(options.getRoute())) {
                return searchBefore(key, inclusive, n, predicate);
            }else {
                return layeredFile(options.getRoute()).searchBefore(key, inclusive, n, predicate);
            }
        }

        @Override
        public List<FileIO.FileGetResult> top(int n, FileIO.ShardFileIO.Options options) {
            if (Util.isEmpty(options.getRoute())) {
                return top(n);
            }else {
                return layeredFile(options.getRoute()).top(n);
            }
        }

        @Override
        public List<FileIO.FileGetResult> tail(int n, FileIO.ShardFileIO.Options options) {
            if (Util.isEmpty(options.getRoute())) {
                return tail(n);
            }else {
                return layeredFile(options.getRoute()).tail(n);
            }
        }

        @Override
        public FileIO.DiskFileStat diskFileStat() {
            // Disk stats always describe the owning store's live shards, not this view's list.
            return SimpleShardFileIO.this.diskFileStat();
        }

        /**
         * Backs up shard i into targetPath/i from dataPath/i, then writes this view's meta to
         * targetPath/.sfm and reports its path and size to the collector. Every entry must be a
         * LayeredFileIO.SnapshotImpl, as snapshot produces.
         */
        void backup(final String targetPath, final String dataPath, LemonEngine.BackupCollector backupCollector) throws Exception {
            for (int i = 0; i<layeredFileIOList.size(); i++) {
                ILayeredFileIO layeredFileIO = layeredFileIOList.get(i);
                ((LayeredFileIO.SnapshotImpl) layeredFileIO).backup(targetPath+"/"+i, dataPath+"/"+i, backupCollector);
            }
            try {
                java.io.File file = new java.io.File(targetPath + "/" + MF_SFM);
                // Uses the meta captured when the view was built, which is loaded only for
                // checkpoint views.
                Util.writeAtomic(file, JSONAccessor.impl().formatAsBytes(meta));
                backupCollector.file(file.getAbsolutePath() + " , " + file.length());
            }catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }
    }

    /**
     * Runs each task on the executor and turns checked exceptions into unchecked ones. The
     * returned future completes once every task has finished and fails if any task failed.
     */
    private static CompletableFuture<Void> runAllSuccess(List<Util.CatchRunnable> tasks, Executor executor, boolean cancelOthersOnFail) {
        Objects.requireNonNull(tasks, "tasks");
        Objects.requireNonNull(executor, "executor");
        List<CompletableFuture<Void>> futures = tasks.stream()
                .map(r -> CompletableFuture.runAsync(() -> { try { r.run(); } catch (Exception e) { throw Util.convert2RuntimeException(e); } }, executor))
                .collect(Collectors.toList());

        // allOf completes only after every future has completed, normally or exceptionally.
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        if (!cancelOthersOnFail) {
            return all;
        }
        // On failure each task future is cancelled; cancelling a future that has already completed
        // has no effect.
        return all.whenComplete((v, ex) -> {
            if (ex != null) {
                for (CompletableFuture<Void> f : futures) {
                    f.cancel(true); //can't cancel the running code, but tasks not started or not executed after cancellation will not be executed
                }
            }
        });
    }
}
