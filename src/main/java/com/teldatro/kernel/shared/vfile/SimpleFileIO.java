/*
 * Stores keyed records, each with JSON metadata and a binary payload, in one append log file, and
 * serves point reads, ordered range scans and full scans over them. Writes go through
 * SimpleEntryWriter, which gathers entries into an in-memory RegionFormat region and appends the
 * region as one log row once it passes its row or byte limit. Recent entries stay readable from
 * the writer's sorted sharedRefMap, and a later flush moves them into the writable file buffer.
 * SimpleEntryReader indexes appended regions by key, refreshed after each flush that moves the
 * write position, and loads region bytes on demand through two MemoryBuffer caches. Point reads
 * try the writer's map before the reader index, and range queries merge both sources by key. A
 * file-level read/write lock orders public point calls, and the writer and reader each hold their
 * own lock around their state.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.DataCorruptAssert;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;
import com.teldatro.kernel.shared.stream.CoreSubscriber;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.stream.Subscription;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SimpleFileIO implements FileIO, Cloneable {
    private static final Logger log = LoggerFactory.getLogger(SimpleFileIO.class);
    /**
     * Shared metadata map given to every tombstone written by delete0 and
     * SimpleEntryWriter.delete; all those callers receive this same HashMap instance, so nothing
     * may put into it.
     */
    static final Map<String, Object> EMPTY = new HashMap<>();
    /**
     * Flush steps slower than this many milliseconds (1000 unless configured) are logged at debug
     * level by commitAndFsync and by the reader refresh inside flushRegion0.
     */
    private static final int printIfExceedTimeMs = Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.printIfExceedTimeMs",
            Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.printIfExceedTimeMs", 1000)
    );
    /**
     * Upper bound on n in getN and so in every searchAfter, searchBefore, top and tail call; 10000
     * unless configured, and a larger n throws DBOpeException before any scan starts.
     */
    private static final int maxSearchNum = Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.maxSearchNum",
            Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.maxSearchNum", 10000)
    );

    private final SimpleEntryWriter simpleEntryWriter;
    private final SimpleEntryReader simpleEntryReader;
    /**
     * Shared side for get, exclusive side for put, delete and compareAndSet. The scans (search,
     * searchAfter, searchBefore, top, tail, count) run without it and rely only on the writer's
     * own lock and the concurrent maps.
     */
    private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
    private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());
    /**
     * Timeout for the file-level locks in seconds. Math.max keeps it at 30 or more, so a
     * configured 10 still yields 30 while a configured 60 is used as given.
     */
    public static final int LOCK_TIMEOUT_SEC = Math.max(
            Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec",
                    Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec", 30))
            , 30);
    /**
     * Copied from Conf. Region readers use it to decide whether rows without the magic header are
     * compressed as a whole, and flushRegion0's capture callback uses it to pick decompression of
     * the appended row.
     */
    final boolean compressed;
    /**
     * Source of keys for put without a key; one generator per instance, so its counter restarts
     * with each SimpleFileIO.
     */
    final KeyGenerator keyGenerator = new KeyGeneratorImpl();
    final String filePath;
    final String fileName;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Maximum distinct keys per region before a put forces a flush; the same value is passed to
     * the writer.
     */
    final int rowRegion;
    final FileIO.StatCollector statCollector;
    /**
     * Receives entries that flushRegion0 moves out of the writer's sharedRefMap, keyed "key:vcc";
     * EntryGetImpl looks there before loading the region from disk. The public constructors pass a
     * NoopMemoryBuffer, which keeps nothing, so there every such read misses.
     */
    final MemoryBuffer writableFileBuffer;
    /**
     * When false, the reader builds NotSupportedFsyncSync, and awaitFsync on put and delete
     * results throws UnsupportedOperationException. Both public constructors pass false.
     */
    final boolean supportAwaitFsync;

    /**
     * Loads the whole file into the reader index at construction, with metaInMemory on.
     */
    public SimpleFileIO(String tag, String filePath, Conf conf, boolean readonly) {
        this(tag, filePath, conf, readonly,
                true, true);
    }

    /**
     * Supplies the default collaborators: a disk-row cache of memoryBufferSizeMb megabytes (10 MB,
     * 10,485,760 bytes, with Conf defaults), no decompressed-region cache, no writable file
     * buffer, no stats and no awaitable fsync. A null vccGenerator makes the writer count its own
     * vccs.
     */
    public SimpleFileIO(String tag, String filePath, Conf conf, boolean readonly, boolean metaInMemory,
                        boolean load) {
        this(tag, filePath, conf,
                readonly,
                metaInMemory, load,
                null,
                new MemoryBufferImpl(1024L * 1024 * conf.getMemoryBufferSizeMb(), "disk"),
                new NoopMemoryBuffer(),
                new NoopMemoryBuffer(),
                new NoopStatCollector(), false
        );
    }

    /**
     * With readonly no writer exists, so put, delete and compareAndSet throw
     * UnsupportedOperationException and reads use the reader alone. The writer is built before the
     * reader, and the reader is given to the writer afterwards. A null vccGenerator lets the
     * writer count from 1.
     */
    @OnlyPrivate
    SimpleFileIO(String tag, String filePath, Conf conf, boolean readonly, boolean metaInMemory,
                 boolean load, VccGenerator vccGenerator, MemoryBuffer diskBuffer,
                 MemoryBuffer uncompressedBuffer, MemoryBuffer writableFileBuffer, StatCollector statCollector
            , boolean supportAwaitFsync) {
        this.supportAwaitFsync = supportAwaitFsync;
        this.filePath = filePath;
        this.fileName = new java.io.File(filePath).getName();
        // The same flag decides how flushRegion0 and the reader treat region bytes, so it must
        // match how the file was written.
        this.compressed = conf.isCompressed();
        this.simpleEntryWriter = readonly ? null :
                new SimpleEntryWriter(tag, filePath, conf,
                        vccGenerator, conf.getRowRegion());
        try {
            this.simpleEntryReader = new SimpleEntryReader(tag, filePath, metaInMemory,
                    load, conf.sorted, conf.sparse, diskBuffer, uncompressedBuffer);
        } catch (RuntimeException e) {
            // The writer's log is open already; it is closed before the failure goes on.
            if (this.simpleEntryWriter != null) {
                Util.catchRunnable(this.simpleEntryWriter.bufferedAppendLog::close).run();
            }
            throw e;
        }
        // flushRegion0 calls entryReader.refresh after every flush that moves the write position,
        // so this link has to be set before the first put.
        if (this.simpleEntryWriter != null) {
            this.simpleEntryWriter.entryReader = simpleEntryReader;
        }
        this.rowRegion = conf.getRowRegion();
        this.statCollector = statCollector;
        this.writableFileBuffer = writableFileBuffer;
    }

    /**
     * ByteBuffer.wrap shares the caller's array without copying; the bytes are copied when
     * EntryFormat.write encodes the entry.
     */
    FilePutResultImpl put0(boolean deleted, String key, Map<String, Object> meta, byte[] data, long vccPreDef) {
        return put0(deleted, key, meta, ByteBuffer.wrap(data), vccPreDef);
    }

    @Override
    public FilePutResult put(String key, Map<String, Object> meta,
                             byte[] data) {
        if (simpleEntryWriter == null) {
            throw new UnsupportedOperationException();
        }
        // Runs under the exclusive file lock, so writes are serialized with each other and with
        // get. A lock timeout after LOCK_TIMEOUT_SEC, or any failure in the write, reaches the
        // caller as DBOpeException.
        return dataX_lock(() -> put0(false, key, meta, data, -1), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Shared by put, delete0 and compareAndSet, all of which already hold the exclusive lock. A
     * vccPreDef of 0 or more is used as the vcc; any negative value draws the next one from the
     * writer's generator. The result carries the reader's fsyncSync so the caller can wait until
     * the reader has indexed this vcc.
     */
    FilePutResultImpl put0(boolean deleted, String key, Map<String, Object> meta, ByteBuffer data,
                           long vccPreDef) {
        EntryWriter.BinPutResult putResult = deleted ? simpleEntryWriter.delete(key, vccPreDef) :
                simpleEntryWriter.put(key, meta, data, vccPreDef);
        return new FilePutResultImpl(putResult.key(), putResult.vcc(), simpleEntryReader.fsyncSync);
    }

    @Override
    public FilePutResult put(Map<String, Object> meta, byte[] data) {
        if (simpleEntryWriter == null) {
            throw new UnsupportedOperationException();
        }
        // The key comes from keyGenerator: a per-instance prefix plus a counter padded to a fixed
        // width, so each call on one instance gets a new key.
        return dataX_lock(() -> put0(false, keyGenerator.key(), meta,
                data, -1), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Read, test and write under one exclusive lock. The current row, with its data fetched, and
     * an OperatorImpl are handed to compareAndSet.test, and the returned setter decides the write.
     * A missing key or a tombstone throws before test runs. Noop writes nothing, Delete writes a
     * tombstone, Put writes new meta and data under a fresh vcc, and thenGet re-reads the key
     * after the write. Any other setter type throws DBOpeException.
     */
    @Override
    public CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet) {
        if (simpleEntryWriter == null) {
            throw new UnsupportedOperationException();
        }
        return dataX_lock(() -> {
            FileGetResultImpl fileGetResult = get0(key);
            if (fileGetResult == null || fileGetResult.deleted()) {
                throw DBOpeException.from("key does not exist: " + key);
            }
            // Data is fetched now so the callback can call data(), which throws until the bytes
            // have been copied out.
            fileGetResult.fetchDataAndReleaseBufferRef();
            Operator operator = new OperatorImpl();
            Setter setter = compareAndSet.test(fileGetResult, operator);
            if (setter instanceof NoopImpl) {
                if (((NoopImpl) setter).isThenGet()) {
                    // The re-read happens under the same exclusive lock, so the row returned is
                    // the one test saw; nothing else could write in between.
                    return new CompareAndSetResultImpl(null, null, get0(key).fetchDataAndReleaseBufferRef());
                }
                return new CompareAndSetResultImpl(null, null, null);
            } else if (setter instanceof Delete) {
                FileDeleteResultImpl fileDeleteResult = delete0(key);
                return new CompareAndSetResultImpl(null, fileDeleteResult, null
                );
            } else if (setter instanceof Put) {
                // The cast needs the setter to be a PutImpl, which is what OperatorImpl.update
                // returns.
                PutImpl put = (PutImpl) setter;
                FilePutResultImpl filePutResult = put0(false, key, put.getMeta(), put.getData(), -1);
                if (put.isThenGet()) {
                    return new CompareAndSetResultImpl(filePutResult, null,
                            get0(key).fetchDataAndReleaseBufferRef());
                }
                return new CompareAndSetResultImpl(filePutResult, null, null);
            } else {
                throw DBOpeException.from("setter is not supported");
            }
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public FileGetResult get(String key) {
        // Returns null for a missing key and for a tombstone; the data is copied into a byte array
        // before the shared lock is released.
        return dataS_lock(() -> getIfFetch(key, true), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * With fetchData false the data supplier is dropped, so data() on the result throws
     * UnsupportedOperationException while key, meta and vcc still work.
     */
    private FileGetResultImpl getIfFetch(String key, boolean fetchData) {
        FileGetResultImpl fileGetResult = get0(key);
        if (fileGetResult == null) {
            return null;
        }
        if (fileGetResult.deleted()) {
            return null;
        }
        if (fetchData) {
            fileGetResult.fetchDataAndReleaseBufferRef();
        } else {
            fileGetResult.releaseBufferRef();
        }
        return fileGetResult;
    }

    @Override
    public FileGetResult get(String key, boolean fetchData) {
        return dataS_lock(() -> getIfFetch(key, fetchData), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public FileDeleteResult delete(String key) {
        if (simpleEntryWriter == null) {
            throw new UnsupportedOperationException();
        }
        // Same exclusive lock and read-only rule as put.
        return dataX_lock(() -> delete0(key), LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * A delete is a put of a tombstone: deleted set, empty meta, empty data and a new vcc. The
     * tombstone stays in the index, and get, search and the search methods filter it out with
     * deleted().
     */
    FileDeleteResultImpl delete0(String key) {
        FilePutResultImpl putResult = put0(true, key, SimpleFileIO.EMPTY,
                new byte[]{}, -1);
        return new FileDeleteResultImpl(putResult.key(), putResult.vcc(), simpleEntryReader.fsyncSync);
    }

    FileGetResultImpl get0(String key) {
        return get0(key, true);
    }

    /**
     * The writer's sharedRefMap holds recent entries and wins over the reader's index; results
     * built from it carry disk false, reader results disk true. A tombstone is returned as it is,
     * so callers check deleted(). No bytes are read until the data supplier is called.
     */
    FileGetResultImpl get0(String key, boolean checkDeletedByHighLayer) {
        if (simpleEntryWriter != null) {
            EntryReader.EntryGet entryGet = simpleEntryWriter.get(key);
            if (entryGet != null) {
                return new FileGetResultImpl(entryGet.key(), entryGet.deleted(), entryGet.metaGet(),
                        () -> entryGet.read(),
                        entryGet.vcc(), filePath, false, this);
            }
        }
        EntryReader.EntryGet entryGet = simpleEntryReader.get0(key, checkDeletedByHighLayer);
        if (entryGet == null) {
            return null;
        }
        return new FileGetResultImpl(entryGet.key(), entryGet.deleted(), entryGet.metaGet(),
                () -> entryGet.read(),
                entryGet.vcc(), filePath, true, this);
    }

    /**
     * Same order as get0, but fetchMemory false skips the writer, and the reader side uses
     * index-only reads, which in sparse mode search the region as stored without decompressing its
     * data.
     */
    EntryReader.EntryGet getIndexNotData0(String key, boolean fetchMemory,
                                          boolean checkDeletedByHighLayer) {
        if (fetchMemory) {
            if (simpleEntryWriter != null) {
                EntryReader.EntryGet entryGet = simpleEntryWriter.get(key);
                if (entryGet != null) {
                    return entryGet;
                }
            }
        }
        return simpleEntryReader.getIndexNotData0(key, checkDeletedByHighLayer);
    }

    long freeSize() {
        // Keeps 1,048,576 bytes in reserve: a writer reporting 5,242,880 free gives 4,194,304
        // here.
        return simpleEntryWriter.freeSize() - 1024 * 1024;
    }

    boolean isClosed() {
        return closed.get();
    }

    /**
     * Closes the writer, which first flushes and commits its pending region, then the reader. Both
     * are attempted even if the first fails; each failure is logged and the last one is rethrown
     * as DBOpeException.
     */
    @Override
    public void close() throws Exception {

        // Set first, before either part is closed, so isClosed reports true while closing is still
        // in progress.
        closed.set(true);
        Throwable exception = null;
        try {
            if (simpleEntryWriter != null) {
                simpleEntryWriter.close();
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            exception = e;
        }
        try {
            simpleEntryReader.close();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            exception = e;
        }
        if (exception != null) {
            throw DBOpeException.from(exception);
        }
    }

    @Override
    public DiskFileStat diskFileStat() {
        // Reports the one backing file, counting its whole current length as both total and valid
        // bytes.
        return new DiskFileStat() {
            @Override
            public FileStat fileStat() {
                FileStat fileStat = new FileStat();
                FileIO.FileStat.File file = new FileIO.FileStat.File();
                java.io.File f = new java.io.File(filePath);
                file.setName(f.getName());
                file.setLastModifiedTimeMs(f.lastModified());
                file.setValid(true);
                file.setByteSize(f.length());
                fileStat.fileList.add(file);
                fileStat.setSumByteSize(fileStat.getSumByteSize() + file.getByteSize());
                fileStat.setSumValidByteSize(fileStat.getSumValidByteSize() + file.getByteSize());
                return fileStat;
            }

            @Override
            public void pretty(OutputStreamWriter outputStreamWriter) {
                FileStat fileStat = fileStat();
                for (FileIO.FileStat.File file : fileStat.fileList) {
                    try {
                        outputStreamWriter.write(file.getName() + "," + file.getByteSize() + "," + file.getLastModifiedTimeMs() + "("
                                + Util.formatTime(Util.dateTime(file.getLastModifiedTimeMs()))
                                + "),valid?: "
                                + file.isValid());
                    } catch (IOException e) {
                        throw Util.convert2RuntimeException(e);
                    }
                }
            }
        };
    }

    /**
     * Flushes the pending region with a commit. Only if that moved the write position do the
     * follow-up steps run: optional sparse post-processing, dropping the writer's memory map so
     * reads go to the reader index, and closing the writer. Returns the bytes written: from 4096
     * to 6144 gives 2048. A result of 0 means nothing was flushed, and then the writer stays open
     * even with closeWrite.
     */
    public long commitAndFsync(boolean closeWrite, boolean disableSharedByteBuffer, boolean postSparse) {
        if (simpleEntryWriter == null) {
            // Raised for a read-only instance and after an earlier call with closeWrite has
            // cleared the writer.
            throw DBOpeException.from("fsync error, already closed: " + filePath);
        }
        long beforePosition = simpleEntryWriter.getWritePosition();
        long afterPosition = simpleEntryWriter.commitAndFsync();
        if (beforePosition != afterPosition) {
            try {
                long start = System.currentTimeMillis();
                if (postSparse) {
                    simpleEntryReader.postSparseIfAvailable();
                }
                if (disableSharedByteBuffer) {
                    simpleEntryWriter.disableSharedByteBuffer();
                }
                if (closeWrite) {
                    simpleEntryWriter.close();
                    // The field is final, so reflection clears it; afterwards put, delete and
                    // compareAndSet throw UnsupportedOperationException, and every read that
                    // checks simpleEntryWriter uses the reader alone.
                    Field field = SimpleFileIO.class.getDeclaredField("simpleEntryWriter");
                    field.setAccessible(true);
                    field.set(this, null);
                }
                if (System.currentTimeMillis() - start > printIfExceedTimeMs) {
                    log.debug("commitAndFsync "
                            + ", cost: " + Util.costTime(start));
                }
            } catch (Exception e) {
                throw DBOpeException.from(e);
            }
        }
        return afterPosition - beforePosition;
    }

    /**
     * Visits every live row, skipping tombstones and fetching each row's data before the listener
     * sees it. A listener that calls cancel on the context stops the scan after its current row.
     * No file-level lock is held.
     */
    public void search(SearchListener searchListener) {
        SearchContextImpl searchContext = new SearchContextImpl();
        FileIO.SearchListener proxy = new FileIO.SearchListener() {
            @Override
            public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                FileGetResultImpl getResult = (FileGetResultImpl) fileGetResult;
                if (getResult.deleted()) {
                    return;
                }
                getResult.fetchDataAndReleaseBufferRef();
                searchListener.onRow(fileGetResult, searchContext);
            }
        };
        search0(proxy, searchContext, true, true);
    }

    /**
     * Scans the reader index in key order first, then the writer's memory map. With
     * checkDiskAtMemory, keys that the writer also holds are skipped in the first pass, so each
     * such key is reported only once, from the writer pass. A cancel during the first pass skips
     * the second pass completely.
     */
    void search0(
            FileIO.SearchListener searchListener, SearchContextImpl searchContext, boolean checkDiskAtMemory
            , boolean fetchData
    ) {
        simpleEntryReader.tail(new CoreSubscriber<FileGetResult>() {
            @Override
            public void onNext(FileGetResult record) {
                if (checkDiskAtMemory && simpleEntryWriter != null) {
                    EntryReader.EntryGet entryGet = simpleEntryWriter.get(record.key());
                    if (entryGet != null) {
                        return;
                    }
                }
                searchListener.onRow(record, searchContext);
                // Checked after every row, so a cancel set by the listener ends the stream at the
                // row that set it.
                if (searchContext.isCancelled()) {
                    cancel();
                }
            }
        }, null, false, false, fetchData);
        if (searchContext.isCancelled()) {
            return;
        }
        if (simpleEntryWriter != null) {
            simpleEntryWriter.tail(new CoreSubscriber<FileGetResult>() {
                @Override
                public void onNext(FileGetResult record) {
                    searchListener.onRow(record, searchContext);
                    if (searchContext.isCancelled()) {
                        cancel();
                    }
                }
            }, null, false, false, fetchData);
        }
    }

    /**
     * Same as the predicate form with a predicate that accepts every key.
     */
    public List<FileGetResult> searchAfter(String key, boolean inclusive, int n) {
        return searchAfter(key, inclusive, n, k -> true);
    }

    /**
     * Returns up to n live rows that pass predicate, with keys after key (from key when
     * inclusive), ascending. Tombstones are dropped before they count toward n, and every result's
     * data is fetched before returning.
     */
    public List<FileGetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
        List<FileGetResult> resultList = searchAfter0(key, inclusive, n, true
                , fileGetResult -> {
                    return !((FileGetResultImpl) fileGetResult).deleted() && predicate.test(fileGetResult.key());
                });
        resultList.forEach(fileGetResult -> ((FileGetResultImpl) fileGetResult).fetchDataAndReleaseBufferRef());
        return resultList;
    }

    /**
     * checkMemory and dataValidChecker go straight to getN; a null checker accepts every row.
     */
    List<FileGetResult> searchAfter0(String key, boolean inclusive, int n,
                                     boolean checkMemory,
                                     DataValidChecker dataValidChecker) {
        return getN(key, inclusive, n, false, checkMemory,
                dataValidChecker);
    }

    /**
     * Same as the predicate form with a predicate that accepts every key.
     */
    public List<FileGetResult> searchBefore(String key, boolean inclusive, int n) {
        return searchBefore(key, inclusive, n, k -> true);
    }

    /**
     * Mirror of searchAfter in descending order: with keys a to e, key d, inclusive and n 2, the
     * result is d then c.
     */
    public List<FileGetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
        List<FileGetResult> resultList = searchBefore0(key, inclusive, n, true
                , fileGetResult -> {
                    return !((FileGetResultImpl) fileGetResult).deleted() && predicate.test(fileGetResult.key());
                });
        resultList.forEach(fileGetResult -> ((FileGetResultImpl) fileGetResult).fetchDataAndReleaseBufferRef());
        return resultList;
    }

    List<FileGetResult> searchBefore0(String key, boolean inclusive, int n,
                                      boolean checkMemory,
                                      DataValidChecker dataValidChecker) {
        return getN(key, inclusive, n, true, checkMemory,
                dataValidChecker);
    }

    /**
     * First n live rows in ascending key order. Their data is not fetched, so data() on them
     * throws while key and meta work.
     */
    public List<FileGetResult> top(int n) {
        return searchAfter0(null, true, n, true
                , fileGetResult -> {
                    return !((FileGetResultImpl) fileGetResult).deleted();
                });
    }

    /**
     * Merges the reader and writer scans into one list. Each source counts only rows that pass the
     * memory check and dataValidChecker; once its count passes n it is cancelled, but the row that
     * crossed the limit is still added. The list is sorted by key, descending when reversed, and
     * cut to n. With n 2, reader rows b, d, f and writer rows a, c, the sorted list a, b, c, d, f
     * gives a, b.
     */
    private List<FileGetResult> getN(String key, boolean inclusive, int n, boolean reversed,
                                     boolean checkMemory,
                                     DataValidChecker dataValidChecker) {
        if (n > maxSearchNum) {
            throw DBOpeException.from("exceed max search num: "
                    + maxSearchNum + " < " + n);
        }
        // Room for n rows per source, or n when there is no writer.
        List<FileGetResult> fileGetResultList = new ArrayList<>(n + (simpleEntryWriter == null ? 0 : n));
        simpleEntryReader.tail(
                new CoreSubscriber<FileGetResult>() {
                    int acceptCount = 0;

                    @Override
                    protected void onSubscribe0(Subscription subscription) {
                        // Requests every row up front; the limit is enforced by cancel in onNext
                        // instead.
                        subscription.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(FileGetResult record) {
                        // Keys the writer still holds are left to the writer pass, so one key is
                        // not taken from both sources.
                        if (checkMemory && simpleEntryWriter != null) {
                            EntryReader.EntryGet entryGet = simpleEntryWriter.get(record.key());
                            if (entryGet != null) {
                                return;
                            }
                        }
                        if (dataValidChecker != null && !dataValidChecker.dataIsValid(record)) {
                            return;
                        }
                        if (++acceptCount > n) {
                            cancel();
                        }
                        fileGetResultList.add(record);
                    }
                }, key, inclusive, reversed, true);
        if (simpleEntryWriter != null) {
            simpleEntryWriter.tail(new CoreSubscriber<FileGetResult>() {
                int acceptCount = 0;

                @Override
                protected void onSubscribe0(Subscription subscription) {
                    subscription.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(FileGetResult record) {
                    if (dataValidChecker != null && !dataValidChecker.dataIsValid(record)) {
                        return;
                    }
                    if (++acceptCount > n) {
                        cancel();
                    }
                    fileGetResultList.add(record);
                }
            }, key, inclusive, reversed, true);
        }
        Comparator<FileGetResult> comparing = Comparator.comparing(FileGetResult::key);
        fileGetResultList.sort(reversed ? comparing.reversed() : comparing);
        // subList is a view of the sorted list; the caller gets at most n rows, fewer when both
        // sources together held fewer.
        return fileGetResultList.subList(0, Math.min(n, fileGetResultList.size()));
    }

    /**
     * Last n live rows in descending key order, with data not fetched.
     */
    public List<FileGetResult> tail(int n) {
        return searchBefore0(null, true, n, true
                , fileGetResult -> {
                    return !((FileGetResultImpl) fileGetResult).deleted();
                });
    }

    /**
     * Smallest key in the file, tombstones included, or null when both sources are empty.
     */
    FileGetResult firstIncludeInvalidData() {
        List<FileGetResult> list = searchAfter0(null, true, 1, true
                , fileGet -> true);
        if (Util.isNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Largest key, tombstones included, or null when both sources are empty.
     */
    FileGetResult lastIncludeInvalidData() {
        List<FileGetResult> list = searchBefore0(null, true, 1, true, fileGet -> true);
        if (Util.isNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    MemoryBufferStat diskBufferStat() {
        return simpleEntryReader.memoryBufferProxy.diskBufferStat;
    }

    MemoryBufferStat uncompressedBufferStat() {
        return simpleEntryReader.memoryBufferProxy.uncompressedBufferStat;
    }

    @Override
    public int rowCountIncludeInvalidData() {
        // Adds the reader's count of indexed entries, tombstones and repeated keys included, to
        // the size of the writer's memory map.
        int size = simpleEntryReader.size();
        if (simpleEntryWriter != null) {
            size += simpleEntryWriter.size();
        }
        return size;
    }

    public int entrySumCount() {
        return rowCountIncludeInvalidData();
    }

    public int entryDelCount() {
        // Counts tombstones seen by the reader's refresh only; tombstones still in the writer's
        // map are not part of it.
        return simpleEntryReader.keyDelCount();
    }

    public int entryCountExcludeDel() {
        // Subtracts the reader's tombstones from the combined count, e.g. 120 entries with 15
        // reader tombstones gives 105.
        return entrySumCount() - entryDelCount();
    }

    /**
     * Counts live rows by a full search0 pass without fetching data; like search it holds no
     * file-level lock.
     */
    public int count() {
        AtomicInteger counter = new AtomicInteger();
        SearchContextImpl searchContext = new SearchContextImpl();
        FileIO.SearchListener proxy = new FileIO.SearchListener() {
            @Override
            public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                FileGetResultImpl getResult = (FileGetResultImpl) fileGetResult;
                if (getResult.deleted()) {
                    return;
                }
                counter.incrementAndGet();
            }
        };
        search0(proxy, searchContext, true, false);
        return counter.get();
    }

    String fileName() {
        return fileName;
    }

    /**
     * Timed acquire: a null from acquire is taken as a timeout and turned into a TimeoutException.
     * That exception and any exception thrown by the body are passed to DBOpeException.from and
     * thrown; the try-with-resources releases the lock when the body ends.
     */
    private <T> T dataX_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock dataXLock = this.dataXLock.acquire(time, unit)) {
                if (dataXLock == null) {
                    throw new TimeoutException("dataXLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }

    /**
     * Shared-lock counterpart of dataX_lock, with the same timeout and exception handling.
     */
    private <T> T dataS_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock dataSLock = this.dataSLock.acquire(time, unit)) {
                if (dataSLock == null) {
                    throw new TimeoutException("dataSLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }

    long minVccInReadableFile() {
        // -1 until the reader has indexed at least one row, as refresh starts both counters there.
        return simpleEntryReader.minVcc.get();
    }

    long maxVccInReadableFile() {
        return simpleEntryReader.maxVcc.get();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getRowRegion() {
        return rowRegion;
    }

    /**
     * Settings of AppendLog.AppendLogConf plus region and cache sizes. rowRegion caps distinct
     * keys per region, so with 100 the 101st distinct key forces a flush. sorted and sparse
     * together make the reader index only each region's first key. memoryBufferSizeMb sizes the
     * disk-row cache that the public constructors build.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class Conf extends AppendLog.AppendLogConf implements Model {
        private int rowRegion = 100;
        boolean sparse;
        boolean sorted;
        long memoryBufferSizeMb = 10;
        int maxDiskBufferPercent = 30;
        int maxUncompressedBufferPercent = 70;

        /**
         * The only difference from new Conf() is that compression is on.
         */
        public static Conf defaultConf() {
            Conf conf = new Conf();
            conf.setCompressed(true);
            return conf;
        }

        public void setRowRegion(int rowRegion) {
            this.rowRegion = rowRegion;
        }

        public void setSparse(boolean sparse) {
            this.sparse = sparse;
        }

        public void setSorted(boolean sorted) {
            this.sorted = sorted;
        }

        public void setMemoryBufferSizeMb(long memoryBufferSizeMb) {
            this.memoryBufferSizeMb = memoryBufferSizeMb;
        }

        public void setMaxDiskBufferPercent(int maxDiskBufferPercent) {
            this.maxDiskBufferPercent = maxDiskBufferPercent;
        }

        public void setMaxUncompressedBufferPercent(int maxUncompressedBufferPercent) {
            this.maxUncompressedBufferPercent = maxUncompressedBufferPercent;
        }
    }

    /**
     * Lookup by key returning an EntryGet handle; the writer's memory map and the reader's index
     * both implement it.
     */
    interface EntryReader {

        EntryGet get(String key);

        /**
         * Handle on one entry; metaGet and read are lazy, so writer entries parse their buffer on
         * first use and reader entries load their region only then.
         */
        interface EntryGet {
            boolean deleted();

            long vcc();

            String key();

            Supplier<Map<String, Object>> metaGet();

            ByteBuffer read();

            void close();
        }

    }

    /**
     * Write side of a file: puts, tombstones, ordered streaming of pending entries and free space
     * in the log.
     */
    private interface EntryWriter extends Closeable {

        BinPutResult put(String key, Map<String, Object> meta, byte[] data,
                         long vccPreDef);

        BinPutResult put(String key, Map<String, Object> meta, ByteBuffer data,
                         long vccPreDef);

        BinPutResult delete(String key, long vccPreDef);

        void tail(CoreSubscriber<FileGetResult> coreSubscriber, String key,
                  boolean inclusive, boolean reversed, boolean fetchData);

        long freeSize();

        /**
         * filePositionPossible is the log's write position when the result was made; for an entry
         * still pending in memory that is the end of the log before its region is written.
         */
        interface BinPutResult {
            String key();

            long vcc();

            long filePositionPossible();
        }
    }

    /**
     * Buffers puts in a RegionFormat and serves reads of recent entries from sharedRefMap, a
     * sorted map from key to encoded entry. An entry enters the map at put time while its region
     * is pending, or through the capture callback when its region is flushed. It leaves at a later
     * flush, at disableSharedByteBuffer, or when close runs. Its own read/write lock orders map
     * reads against flushRegion0.
     */
    private class SimpleEntryWriter implements EntryWriter, EntryReader {
        /**
         * Write position up to which the reader has been refreshed. flushRegion0 compares the
         * log's position with it to decide whether to refresh and move entries, then sets it to
         * the new position.
         */
        long wp;
        private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
        private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
        private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());
        /**
         * The lock helpers of this class are called with Integer.MAX_VALUE seconds, not with this
         * value.
         */
        public final int LOCK_TIMEOUT_SEC = Math.max(
                Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec",
                        Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec", 30))
                , 30);
        private final AppendLog.BufferedAppendLogImpl bufferedAppendLog;
        /**
         * Sorted by key so tail can stream pending entries in order and open ranges with tailMap.
         */
        private final ConcurrentSkipListMap<String, SharedByteBufferGetImpl> sharedRefMap
                = new ConcurrentSkipListMap<>(Comparator.naturalOrder());
        final long maxRowByteSize;
        final long maxRegionByteSize;
        final VccGenerator vccGenerator;
        final int rowRegion;
        /**
         * Pending region; the capture callback replaces it with an empty one after each append.
         */
        RegionFormat regionFormat;
        /**
         * Set by the SimpleFileIO constructor right after this writer is built.
         */
        SimpleEntryReader entryReader;
        /**
         * Unlike the reader's counters, these move only when a put triggers a flush, and then only
         * by that put's vcc.
         */
        private AtomicLong minVcc = new AtomicLong(-1);
        private AtomicLong maxVcc = new AtomicLong(-1);

        public SimpleEntryWriter(String tag, String filePath, Conf conf,
                                 VccGenerator vccGenerator, int rowRegion) {
            // The WAL disk must be at least 2 MB.
            if (conf.getWalDiskSizeMb() < 2) {
                throw DBOpeException.from("disk size > 2: " + conf.getWalDiskSizeMb());
            }
            this.bufferedAppendLog = new AppendLog.BufferedAppendLogImpl(tag, filePath, conf);
            log.info(filePath + ", init freeSize: " + bufferedAppendLog.freeSize4G()
                    + ", walBufferSizeMb: " + conf.getWalBufferSizeMb()
                    + ", walDiskSizeMb: " + conf.getWalDiskSizeMb()
            );
            // Starts wp at the log's current end, so the first flush refreshes only the bytes it
            // appends.
            this.wp = bufferedAppendLog.getWritePosition();
            // Half the WAL buffer per region and half of that per entry: with walBufferSizeMb 4 a
            // region flushes past 2,097,152 bytes and one encoded entry may be at most 1,048,576
            // bytes.
            this.maxRegionByteSize = conf.getWalBufferSizeMb() * 1024L * 1024 / 2;
            this.maxRowByteSize = maxRegionByteSize / 2;
            this.rowRegion = rowRegion;
            // Without a supplied generator vccs count 1, 2, 3 per writer instance, starting again
            // with each new writer.
            this.vccGenerator = vccGenerator == null ? new VccGenerator() {
                private final AtomicLong vcc = new AtomicLong();

                @Override
                public long next() {
                    return vcc.incrementAndGet();
                }
            } : vccGenerator;
            this.regionFormat = new RegionFormat(bufferedAppendLog.compressed());
        }

        @Override
        public BinPutResult put(String key, Map<String, Object> meta, byte[] data,
                                long vccPreDef) {
            return put0(false, key, meta, ByteBuffer.wrap(data), vccPreDef);
        }

        @Override
        public BinPutResult put(String key, Map<String, Object> meta, ByteBuffer data,
                                long vccPreDef) {
            return put0(false, key, meta, data, vccPreDef);
        }

        /**
         * Encodes the entry, adds it to the pending region and, if the region is over its limits,
         * flushes it. Otherwise the entry is only in memory and in sharedRefMap, and the returned
         * position is the log's current end.
         */
        private BinPutResultImpl put0(boolean deleted, String key, Map<String, Object> meta, ByteBuffer data,
                                      long vccPreDef) {
            byte[] bytes = Util.utf8(key);
            // Each dict entry has room for 128 key bytes, so the limit is on the UTF-8 length: 128
            // ASCII characters pass, 65 two-byte characters do not.
            if (bytes.length > RegionFormat.DICT_ENTRY_KEY_BYTES_SIZE_128) {
                throw DBOpeException.from("exceed max key bytes size: " + RegionFormat.DICT_ENTRY_KEY_BYTES_SIZE_128);
            }
            EntryIndex entryIndex = new EntryIndex();
            entryIndex.setDeleted(deleted);
            entryIndex.setKey(key);
            entryIndex.setMeta(meta);
            long vcc = vccPreDef >= 0 ? vccPreDef : vccGenerator.next();
            ByteBuffer kvByteBuffer = EntryFormat.write(deleted, entryIndex, data, vcc);
            byte[] array = kvByteBuffer.array();
            // Measured on the whole encoded entry, the 17-byte header and JSON index included, not
            // on the data alone.
            if (array.length > maxRowByteSize) {
                throw DBOpeException.from("exceed buff size: " + maxRowByteSize + " < " +
                        array.length);
            }
            // A key already pending replaces its earlier entry and keeps its place, so the
            // returned count is of distinct keys and rewriting one key never triggers the row
            // limit.
            int regionRowCount = regionFormat.write(deleted, key, vcc, kvByteBuffer);
            // With rowRegion 100 the 101st distinct key flushes; a region whose bytes pass
            // maxRegionByteSize flushes at any count.
            boolean flushRegionFlag = regionRowCount
                    > rowRegion
                    || regionFormat.byteSize() > maxRegionByteSize;
            if (!flushRegionFlag) {
                // A fresh wrap of the same array is needed because kvByteBuffer's position sits at
                // its end after EntryFormat.write filled it; no bytes are copied.
                SharedByteBufferGetImpl byteBufferGet = new SharedByteBufferGetImpl(deleted, key, vcc,
                        ByteBuffer.wrap(kvByteBuffer.array()));
                sharedRefMap.put(key, byteBufferGet);
                return new BinPutResultImpl(key, vcc, bufferedAppendLog.getWritePosition());
            }
            // This entry is not put into sharedRefMap here; the capture callback in flushRegion0
            // adds the rows of the flushed region.
            long writePosition = flushRegion0(false);
            // -1 counts as no value yet: from -1 a vcc of 5 gives min 5 and max 5, then a vcc of 3
            // gives min 3 and max 5.
            minVcc.updateAndGet(v -> Math.min(v == -1 ? Long.MAX_VALUE : v, vcc));
            maxVcc.updateAndGet(v -> Math.max(v, vcc));
            return new BinPutResultImpl(key, vcc, writePosition);
        }

        /**
         * Appends the pending region as one log row under the writer's exclusive lock, waiting
         * with no practical timeout. It encodes the region, appends it, commits when fsync is set,
         * and, if the position moved, refreshes the reader over the new bytes and moves entries of
         * earlier regions from sharedRefMap to writableFileBuffer. Returns the log's write
         * position afterwards.
         */
        private long flushRegion0(boolean fsync) {
            return dataX_lock(new DoInLock<Long>() {
                @Override
                public Long doInLock() {
                    // The collector receives this one object, which is then updated in place
                    // through COMPRESSING, FLUSHING, BUFFERED, FSYNCED and REFRESHED.
                    RegionFsyncing regionFsyncing = new RegionFsyncing();
                    regionFsyncing.setStartTimeMs(System.currentTimeMillis());
                    regionFsyncing.setStatus("COMPRESSING");
                    regionFsyncing.setBeforeWritePosition(wp);
                    statCollector.collect(regionFsyncing);
                    byte[] arrayIfCompressed = regionFormat.toByteArrayIfCompressed();
                    // Keeps the flushed region's key map; the capture callback swaps regionFormat,
                    // but this reference still names the old region's keys for the move step
                    // below.
                    Map<String, RegionFormat.ByteBufferWrapper> regionKeyMap = regionFormat.binFormatMap;
                    final AppendLog.BufferedAppendLogImpl.RowCapture rowCapture = new AppendLog.BufferedAppendLogImpl.RowCapture() {
                        @Override
                        public void capture(ByteBuffer ref) {
                            // Works on a duplicate so the log's buffer keeps its position;
                            // decompressing gives the raw layout, whose in-region offsets the data
                            // buffers below depend on.
                            ByteBuffer bf = compressed ? RegionFormat.uncompressIf(ref.duplicate()) : ref.duplicate();
                            LinkedHashMap<String, RegionFormat.ReadableEntry> rowMap
                                    = RegionFormat.readUncompressed(
                                    ByteBuffer.wrap(bf.array(), bf.position(), bf.limit() - bf.position()));
                            for (Map.Entry<String, RegionFormat.ReadableEntry> entry : rowMap.entrySet()) {
                                String key = entry.getKey();
                                RegionFormat.ReadableEntry readableEntry = entry.getValue();
                                SharedByteBufferGetImpl byteBufferGet = new SharedByteBufferGetImpl(
                                        readableEntry.deleted,
                                        key, readableEntry.vcc, readableEntry.entryBufferSupplier.get().duplicate());
                                sharedRefMap.put(key, byteBufferGet);
                            }
                            // Starts an empty region, so puts after this flush do not carry the
                            // flushed entries again.
                            regionFormat = new RegionFormat(bufferedAppendLog.compressed());
                        }
                    };
                    regionFsyncing.setStatus("FLUSHING");
                    bufferedAppendLog.appendInternal(arrayIfCompressed,
                            rowCapture);
                    // Without fsync the region is appended but not committed; commitAndFsync and
                    // close pass true.
                    if (fsync) {
                        bufferedAppendLog.commit();
                    }
                    long writePosition = bufferedAppendLog.getWritePosition();
                    regionFsyncing.setAfterWritePosition(writePosition);
                    regionFsyncing.setStatus("BUFFERED");
                    // The log did not move, so there is nothing to index and no entry is moved.
                    if (wp == writePosition) {
                        regionFsyncing.setEndTimeMs(System.currentTimeMillis());
                    } else {
                        try {
                            regionFsyncing.setStatus("FSYNCED");
                            long start = System.currentTimeMillis();
                            // Indexes the bytes between the previous refresh point and the new
                            // end; refresh also wakes threads waiting in awaitFsync.
                            long refresh = entryReader.refresh(wp, writePosition);
                            if (System.currentTimeMillis() - start > printIfExceedTimeMs) {
                                log.debug("write flush, then reader load all data "
                                        + ", from " + wp + " > " + refresh + "/" + writePosition + "(" + (refresh - writePosition) + ")"
                                        + " , " + "cost: " + Util.costTime(start));
                            }
                            regionFsyncing.setStatus("REFRESHED");
                            regionFsyncing.setEndTimeMs(System.currentTimeMillis());
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            throw Util.convert2RuntimeException(e);
                        }
                        // Entries outside the region just flushed were indexed by an earlier
                        // refresh, so they leave sharedRefMap and are kept in writableFileBuffer
                        // under key:vcc, where EntryGetImpl looks first. With fsync every entry
                        // moves, the flushed region's too. ConcurrentSkipListMap iterators are
                        // weakly consistent, so removing during the loop does not throw.
                        for (SharedByteBufferGetImpl sharedByteBufferGet : sharedRefMap.values()) {
                            if(fsync || !regionKeyMap.containsKey(sharedByteBufferGet.key)) {
                                // shared bytebuffer be fsynced (be removed from sharedRefMap)
                                // be sent to memory buffer
                                sharedByteBufferGet.fsync = true;
                                sharedRefMap.remove(sharedByteBufferGet.key);
                                writableFileBuffer.add(filePath, sharedByteBufferGet.key + ":" + sharedByteBufferGet.vcc,
                                        sharedByteBufferGet.entryBuffer.duplicate());
                            }
                        }
                        // Later flushes refresh only from here.
                        wp = writePosition;
                    }
                    return writePosition;
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        /**
         * Empties sharedRefMap so later lookups go to the reader index; unlike a flush, nothing is
         * copied into writableFileBuffer.
         */
        void disableSharedByteBuffer() {
            for (SharedByteBufferGetImpl sharedByteBufferGet : sharedRefMap.values()) {
                /*
                 *  this sharedByteBufferGet mayBe is been read , so it is not possible to clean the sharedByteBufferBin
                 *  here
                 */
                sharedByteBufferGet.fsync = true;
            }
            sharedRefMap.clear();
        }

        @Override
        public BinPutResult delete(String key, long vccPreDef) {
            // Tombstone with the shared EMPTY meta and no data bytes.
            return put0(true, key, EMPTY, ByteBuffer.wrap(new byte[]{}), vccPreDef);
        }

        @Override
        public long freeSize() {
            return bufferedAppendLog.freeSize4G();
        }

        private final AtomicBoolean closed = new AtomicBoolean(false);

        @Override
        public void close() throws IOException {
            if (closed.get()) {
                return;
            }
            commitAndFsync();
            disableSharedByteBuffer();
            bufferedAppendLog.close();
            closed.set(true);
            log.info("writer closed : " + filePath);
        }

        public long commitAndFsync() {
            // Flushes the pending region even if it is under its limits and commits the log;
            // returns the log's new write position.
            return flushRegion0(true);
        }

        long getWritePosition() {
            return bufferedAppendLog.getWritePosition();
        }

        class BinPutResultImpl implements BinPutResult {
            private final String key;
            final long writePosition;
            final long vcc;

            public BinPutResultImpl(String key, long vcc, long writePosition) {
                this.key = key;
                this.vcc = vcc;
                this.writePosition = writePosition;
            }

            @Override
            public String key() {
                return key;
            }

            @Override
            public long filePositionPossible() {
                return writePosition;
            }

            @Override
            public long vcc() {
                return vcc;
            }
        }

        @Override
        public EntryGet get(String key) {
            return dataS_lock(new DoInLock<EntryGet>() {
                @Override
                public EntryGet doInLock() {
                    return sharedRefMap.get(key);
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        @Override
        public void tail(CoreSubscriber<FileGetResult> coreSubscriber, String key, boolean inclusive,
                         boolean reversed,
                         boolean fetchData) {
            dataS_lock(new DoInLock<Void>() {
                @Override
                public Void doInLock() {
                    ConcurrentNavigableMap<String, SharedByteBufferGetImpl> navigableMap;
                    if (Util.isEmpty(key)) {
                        navigableMap = reversed ?
                                sharedRefMap.descendingMap() : sharedRefMap;
                    } else {
                        navigableMap = reversed ?
                                sharedRefMap.descendingMap().tailMap(key, inclusive)
                                : sharedRefMap.tailMap(key, inclusive);
                    }
                    Iterator<Map.Entry<String, SharedByteBufferGetImpl>> iterator = navigableMap.entrySet().iterator();
                    Stream.from(iterator)
                            .subscribe(new CoreSubscriber<Map.Entry<String, SharedByteBufferGetImpl>>() {
                                @Override
                                protected void onSubscribe0(Subscription subscription) {
                                    coreSubscriber.onSubscribe(subscription);
                                }

                                @Override
                                public void onNext(Map.Entry<String, SharedByteBufferGetImpl> record) {
                                    EntryGet entryGet = record.getValue();
                                    String entryKey = entryGet.key();
                                    boolean deleted = entryGet.deleted();
                                    Supplier<Map<String, Object>> supplier = entryGet.metaGet();
                                    FileGetResultImpl fileGetResult = new FileGetResultImpl(entryKey, deleted, supplier,
                                            () -> {
                                                return fetchData ? entryGet.read() : null;
                                            },
                                            entryGet.vcc(),
                                            filePath, false, SimpleFileIO.this);
                                    coreSubscriber.onNext(fileGetResult);
                                }
                            });
                    return null;
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        int size() {
            // Distinct keys in the memory map, read under the shared lock.
            return dataS_lock(new DoInLock<Integer>() {
                @Override
                public Integer doInLock() {
                    return sharedRefMap.size();
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }

        /**
         * An entry's encoded bytes in EntryFormat layout, kept in memory; the index and the data
         * view are parsed on first use. fsync is set when the entry leaves sharedRefMap.
         */
        class SharedByteBufferGetImpl implements EntryGet {
            final boolean deleted;
            private final long vcc;
            private final String key;
            /**
             * Covers the whole encoded entry from position 0; the duplicates below keep it that
             * way.
             */
            final ByteBuffer entryBuffer;
            volatile EntryFormat.SharedBufferEntryIndex sharedBufferEntryIndex;
            boolean fsync;

            public SharedByteBufferGetImpl(boolean deleted, String key, long vcc, ByteBuffer entryBuffer) {
                this.deleted = deleted;
                this.key = key;
                this.vcc = vcc;
                this.entryBuffer = entryBuffer;
            }

            @Override
            public boolean deleted() {
                return deleted;
            }

            @Override
            public long vcc() {
                return vcc;
            }

            @Override
            public String key() {
                return key;
            }

            @Override
            public Supplier<Map<String, Object>> metaGet() {
                return new Supplier<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> get() {
                        return ensureReady().getMeta();
                    }
                };
            }

            /**
             * Double-checked lazy parse guarded by the entry buffer's monitor; the field is
             * volatile, so no thread sees a partly built index.
             */
            private EntryFormat.SharedBufferEntryIndex ensureReady() {
                if (sharedBufferEntryIndex != null) {
                    return sharedBufferEntryIndex;
                }
                synchronized (entryBuffer) {
                    if (sharedBufferEntryIndex != null) {
                        return sharedBufferEntryIndex;
                    }
                    // Parses a duplicate so the shared buffer's position stays at 0 for other
                    // readers and for writableFileBuffer.
                    sharedBufferEntryIndex = EntryFormat.readFromMemory0(entryBuffer.duplicate());
                    return sharedBufferEntryIndex;
                }
            }

            @Override
            public ByteBuffer read() {
                // Every caller gets its own duplicate of the data view, so one reader moving its
                // position does not affect another.
                return ensureReady().getByteBuffer().duplicate();
            }

            @Override
            public void close() {

            }

        }

        private <T> T dataS_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
            // Unlike the file-level helpers, failures are logged here before being passed to
            // DBOpeException.from.
            try {
                try (ReleasableLock dataSLock = this.dataSLock.acquire(time, unit)) {
                    if (dataSLock == null) {
                        throw new TimeoutException("dataSLock timeout: " + unit.toSeconds(time));
                    }
                    return doInLock.doInLock();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw DBOpeException.from(e);
            }

        }

        private <T> T dataX_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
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

    }

    /**
     * Source of vccs when a put does not supply one; values must be 0 or more, as region readers
     * reject negative vccs.
     */
    interface VccGenerator {
        long next();
    }

    /**
     * Indexes regions appended to the log file and reads entries back. entryIndexRefMap maps each
     * key to its region's file range and its offsets inside the decompressed region; a later row
     * with the same key overwrites the earlier one. In sorted sparse mode only each region's first
     * key is indexed, and other keys are found by searching inside the region. readPosition marks
     * how far the file has been indexed.
     */
    private class SimpleEntryReader implements Closeable, EntryReader, Cloneable {
        private final AppendLog.AppendLogFileImpl appendLogFile;
        final AtomicBoolean closed = new AtomicBoolean(false);
        private final ConcurrentSkipListMap<String, EntryIndexRef> entryIndexRefMap
                = new ConcurrentSkipListMap<>(Comparator.naturalOrder());
        final boolean metaInMemory;
        /**
         * Volatile so lock-free readers see the latest end reached by refresh.
         */
        private volatile long readPosition;
        final MemoryBufferProxy memoryBufferProxy;
        final boolean sparse;
        final boolean sorted;
        /**
         * Incremented once per entry read by refresh, so keys that appear in several regions count
         * each time.
         */
        private int realKeySumCount;
        private int realKeyDelCount;
        private AtomicLong minVcc = new AtomicLong(-1);
        private AtomicLong maxVcc = new AtomicLong(-1);
        /**
         * Entries with the smallest and largest key seen by refresh; compared with Util.compare2.
         */
        EntryIndexRef minIndexRef;
        EntryIndexRef maxIndexRef;
        /**
         * refresh runs under the exclusive side of this lock, so two refreshes never index at
         * once.
         */
        private final ReentrantReadWriteLock delLock = new ReentrantReadWriteLock();
        private final ReleasableLock delSLock = new ReleasableLock(delLock.readLock());
        private final ReleasableLock delXLock = new ReleasableLock(delLock.writeLock());
        /**
         * Lock and condition through which refresh wakes threads blocked in FsyncSyncImpl.await.
         */
        private final ReentrantLock fsyncSyncLock = new ReentrantLock();
        private final Condition condition = fsyncSyncLock.newCondition();
        final FsyncSyncImpl fsyncSync;

        /**
         * Default reader: 10 MB disk-row cache, no decompressed cache, metadata in memory, full
         * load, neither sorted nor sparse.
         */
        public SimpleEntryReader(String tag, String path) {
            this(tag, path, true, true,
                    false, false, new MemoryBufferImpl(1024L * 1024 * 10
                            , "disk"),
                    new NoopMemoryBuffer());
        }

        public SimpleEntryReader(String path) {
            this("bin", path);
        }

        /**
         * With load false the index starts empty at readPosition 0 and fills only as refresh is
         * called.
         */
        public SimpleEntryReader(String tag, String path, boolean metaInMemory,
                                 boolean load, boolean sorted, boolean sparse, MemoryBuffer diskBuffer,
                                 MemoryBuffer uncompressedBuffer) {
            this.metaInMemory = metaInMemory;
            this.sorted = sorted;
            this.sparse = sparse;
            this.appendLogFile = new AppendLog.AppendLogFileImpl(tag, path, 1024L * 1024 * 1024,
                    true);
            // Built before the load below, because refresh calls fsyncSync.notifyAllWaiters.
            fsyncSync = supportAwaitFsync ? new FsyncSyncImpl() : new NotSupportedFsyncSync();
            log.info("file reader(" + path + ") , metaInMemory: " + metaInMemory + " ,  sorted: "
                    + sorted + " , sparse: " + sparse);
            if (load) {
                try {
                    long start = System.currentTimeMillis();
                    // Indexes the file from its start to its current end.
                    readPosition = refresh(0, appendLogFile.getWritePosition());
                    log.info(path + " , " + "(init) load all data (0 > " + readPosition + ") , size: "
                            + entryIndexRefMap.size()
                            + " , cost: " + Util.costTime(start));
                } catch (Exception e) {
                    // The log file is closed before the failure is rethrown, so a failed
                    // constructor leaves no open file behind.
                    try {
                        appendLogFile.close();
                    } catch (Exception ec) {
                        log.error(ec.getMessage(), ec);
                    }
                    throw Util.convert2RuntimeException(e);
                }
            }
            // Created only after the initial load, which works from the index rows alone and never
            // goes through this proxy.
            memoryBufferProxy = new MemoryBufferProxy(diskBuffer, uncompressedBuffer);
        }

        /**
         * Lets callers wait for the reader to index new rows; maxVcc is the reader's highest
         * indexed vcc.
         */
        class FsyncSyncImpl implements FsyncSync {
            void notifyAllWaiters() {
                fsyncSyncLock.lock();
                try {
                    condition.signalAll();
                } finally {
                    fsyncSyncLock.unlock();
                }
            }

            /**
             * Waits at most the timeout for the next refresh; a signal from any refresh, or a
             * spurious wakeup, also ends the wait, so callers check maxVcc again.
             */
            @Override
            public void await(long timeout, TimeUnit timeUnit) throws InterruptedException {
                fsyncSyncLock.lock();
                try {
                    condition.await(timeout, timeUnit);
                } finally {
                    fsyncSyncLock.unlock();
                }
            }

            public long maxVcc() {
                return maxVcc.get();
            }
        }

        /**
         * Used when supportAwaitFsync is false: refresh's wake-up does nothing, and both await and
         * maxVcc throw UnsupportedOperationException.
         */
        class NotSupportedFsyncSync extends FsyncSyncImpl {
            @Override
            void notifyAllWaiters() {
            }

            @Override
            public void await(long timeout, TimeUnit timeUnit) throws InterruptedException {
                throw new UnsupportedOperationException();
            }

            @Override
            public long maxVcc() {
                throw new UnsupportedOperationException();
            }
        }

        void postSparseIfAvailable() {

        }

        /**
         * Indexes every log row between start and end under the exclusive delLock, updates
         * counters, vcc range and key extremes, moves readPosition to the end of the last row read
         * and wakes fsync waiters. Returns the new readPosition.
         */
        long refresh(long start, long end) throws Exception {
            return delX_lock(new DoInLock<Long>() {
                @Override
                public Long doInLock() {
                    // Nothing was appended between the two positions, so the current indexing
                    // point is returned without a scan.
                    if (start == end) {
                        return readPosition;
                    }
                    final AtomicLong scanPosition = new AtomicLong(-1);
                    // Both ends are raised to readPosition so rows already indexed are not read
                    // again: with readPosition 900, refresh(500, 1200) scans 900 to 1200 and
                    // refresh(500, 800) scans nothing.
                    long scanStart = Math.max(readPosition, start);
                    long scanEnd = Math.max(readPosition, end);
                    appendLogFile.advancedScan(scanStart, scanEnd, new AppendLog.AdvancedRowListener() {
                        @Override
                        public void onRow(byte[] row, int offset, int length, long startPosition, long endPosition) {
                            // For regions with the magic header only the head and dict are parsed
                            // here; the data part is left as stored.
                            LinkedHashMap<String, RegionFormat.ReadableEntry> rowMap = RegionFormat.readIndexOnly(
                                    ByteBuffer.wrap(row, offset, length),
                                    compressed);
                            int count = 0;
                            for (Map.Entry<String, RegionFormat.ReadableEntry> entry : rowMap.entrySet()) {
                                String key = entry.getKey();
                                RegionFormat.ReadableEntry readableEntry = entry.getValue();
                                EntryIndexRef entryIndexRef = entryIndexRefFromReadableRow0(startPosition, endPosition,
                                        readableEntry, key);
                                minVcc.updateAndGet(v -> Math.min(v == -1 ? Long.MAX_VALUE : v, entryIndexRef.getVcc()));
                                maxVcc.updateAndGet(v -> Math.max(v, entryIndexRef.getVcc()));
                                // On equal keys the minimum keeps its existing ref, while the
                                // maximum moves to the newer one.
                                minIndexRef = minIndexRef == null ? entryIndexRef : (Util.compare2(minIndexRef.getKey(),
                                        entryIndexRef.getKey()) > 0 ? entryIndexRef : minIndexRef);
                                maxIndexRef = maxIndexRef == null ? entryIndexRef : (Util.compare2(maxIndexRef.getKey(),
                                        entryIndexRef.getKey()) <= 0 ? entryIndexRef : maxIndexRef);
                                if (entryIndexRef.isDeleted()) {
                                    // Tombstones are counted per entry in both modes, sparse
                                    // included.
                                    realKeyDelCount++;
                                }
                                // Sparse mode puts only the region's first dict entry into the map
                                // but adds the whole region to the counter: a region of 100 keys
                                // adds one map entry and 100 to realKeySumCount.
                                if (sorted && sparse) {
                                    if (count++ == 0) {
                                        entryIndexRefMap.put(entryIndexRef.getKey(), entryIndexRef);
                                        realKeySumCount += rowMap.size();
                                    }
                                } else {
                                    entryIndexRefMap.put(entryIndexRef.getKey(), entryIndexRef);
                                    realKeySumCount++;
                                }
                            }
                            scanPosition.set(endPosition);
                        }
                    });
                    // -1 means no row was delivered, so readPosition stays where it was.
                    readPosition = scanPosition.get() > -1 ?
                            scanPosition.get() : readPosition;
                    fsyncSync.notifyAllWaiters();
                    return readPosition;
                }
            });
        }

        /**
         * startPosition and endPosition are the file range of the whole row; startInRegion and
         * endInRegion locate the entry within the decompressed region.
         */
        private EntryIndexRef entryIndexRefFromReadableRow0(long startPosition, long endPosition,
                                                            RegionFormat.ReadableEntry readableEntry, String key) {
            EntryIndexRef entryIndexRef = new EntryIndexRef();
            entryIndexRef.setDeleted(readableEntry.isDeleted());
            entryIndexRef.setKey(readableEntry.getKey());
            entryIndexRef.setVcc(readableEntry.getVcc());
            entryIndexRef.setStartPosition(
                    startPosition);
            entryIndexRef.setEndPosition(endPosition);
            entryIndexRef.setStartInRegion(readableEntry.startOffsetInRegion);
            entryIndexRef.setEndInRegion(readableEntry.endOffsetInRegion);
            return entryIndexRef;
        }

        @Override
        public void close() throws IOException {
            closed.set(true);
            log.info("close the file: " + filePath);
            Throwable exception = null;
            try {
                appendLogFile.close();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                exception = e;
            }
            entryIndexRefMap.clear();
            log.info("clear binMetaRefMap: " + filePath);
            if (exception != null) {
                throw DBOpeException.from(exception);
            }
            log.info("reader closed  ok: " + filePath);
        }

        @Override
        public EntryGet get(String key) {
            return get0(key, true);
        }

        /**
         * Throws IllegalStateException once the reader is closed.
         */
        private EntryGetImpl get0(String key, boolean checkDeletedByHighLayer) {
            if (closed.get()) {
                throw new IllegalStateException("reader is closed: " + filePath);
            }

            if (sorted && sparse) {
                // get row from sparse
                // direct find nearest entry when sparse
                Map.Entry<String, EntryIndexRef> entry = entryIndexRefMap.floorEntry(key);
                // No region head at or below the key means the key sorts before every region:
                // heads c and m with key a give null.
                if (entry == null) {
                    return null;
                }
                EntryIndexRef entryIndexRef = entry.getValue();
                // The head's ref was built from the region's own dict, so no region read is
                // needed.
                if (key.equals(entry.getKey())) {
                   return new EntryGetImpl(entryIndexRef);
                }
                // sparse mode: ref is the floor of region,get the whole region data.
                ByteBuffer byteBuffer = memoryBufferProxy.readUncompressed(entryIndexRef.startPosition, entryIndexRef.endPosition);
                // Binary search over the region's dict; it finds the key only if the region's keys
                // were written in ascending byte order, which sorted mode relies on.
                RegionFormat.ReadableEntry readableEntry = RegionFormat.readUncompressedAtKey(byteBuffer, key);
                if (readableEntry == null) {
                    return null;
                }
                EntryIndexRef realEntryIndexRef = entryIndexRefFromReadableRow0(entryIndexRef.startPosition,
                        entryIndexRef.endPosition,
                        readableEntry, key);
                return new EntryGetImpl(realEntryIndexRef);
            }
            // Without sparse every key is in the map, so one map lookup decides.
            EntryIndexRef entryIndexRef = entryIndexRefMap.get(key);
            if (entryIndexRef == null) {
                return null;
            }
            return new EntryGetImpl(entryIndexRef);
        }

        /**
         * Like get0, but reads the region as stored without decompressing, since the dict sits
         * before the data part.
         */
        private EntryGetImpl getIndexNotData0(String key, boolean checkDeletedByHighLayer) {
            if (closed.get()) {
                throw new IllegalStateException("reader is closed: " + filePath);
            }

            if (sorted && sparse) {
                // get row from sparse
                // direct find nearest entry when sparse
                Map.Entry<String, EntryIndexRef> entry = entryIndexRefMap.floorEntry(key);
                if (entry == null) {
                    return null;
                }
                EntryIndexRef entryIndexRef = entry.getValue();
                if (key.equals(entry.getKey())) {
                    return new EntryGetImpl(entryIndexRef);
                }
                // sparse mode: ref is the floor of region,get the whole region data.
                ByteBuffer byteBuffer = memoryBufferProxy.readCompressed(entryIndexRef.startPosition, entryIndexRef.endPosition);
                RegionFormat.ReadableEntry readableEntry = RegionFormat.readIndexOnlyAtKey(byteBuffer, compressed, key);
                if (readableEntry == null) {
                    return null;
                }
                EntryIndexRef realEntryIndexRef = entryIndexRefFromReadableRow0(entryIndexRef.startPosition,
                        entryIndexRef.endPosition,
                        readableEntry, key);
                return new EntryGetImpl(realEntryIndexRef);
            }
            EntryIndexRef entryIndexRef = entryIndexRefMap.get(key);
            if (entryIndexRef == null) {
                return null;
            }
            return new EntryGetImpl(entryIndexRef);
        }

        /**
         * Streams indexed entries in key order as FileGetResultImpl rows with disk true; a null or
         * empty key starts at either end. Sparse mode expands each region through
         * SparseEntryIterator. Unlike the writer's tail it takes no lock.
         */
        void tail(CoreSubscriber<FileGetResult> coreSubscriber, String key, boolean inclusive,
                  boolean reversed,
                  boolean fetchData) {

            ConcurrentNavigableMap<String, EntryIndexRef> navigableMap;

            if (Util.isEmpty(key)) {
                navigableMap = reversed ?
                        entryIndexRefMap.descendingMap() : entryIndexRefMap;
            } else {
                if (sorted && sparse) {
                    // Going forward starts at the region whose head is at or below the key, since
                    // the key (or the keys after it) may sit inside that region; a key before
                    // every region starts at the first one. SparseEntryIterator trims the entries
                    // before it.
                    if (reversed) {
                        navigableMap = entryIndexRefMap.descendingMap().tailMap(key, inclusive);
                    } else {
                        String splitKey = entryIndexRefMap.floorKey(key);
                        // find region by floorKey
                        navigableMap = splitKey == null ? entryIndexRefMap : entryIndexRefMap.tailMap(splitKey, true);
                    }
                } else {
                    // Without sparse every key is indexed, so the map's own bounds trim the range
                    // exactly.
                    navigableMap = reversed ?
                            entryIndexRefMap.descendingMap().tailMap(key, inclusive) :
                            entryIndexRefMap.tailMap(key, inclusive);
                }
            }
            Iterator<Map.Entry<String, EntryIndexRef>> itMetaRef = navigableMap.entrySet().iterator();

            Iterator<Map.Entry<String, EntryIndexRef>> tempIterator;
            if (sorted && sparse) {
                tempIterator = new SparseEntryIterator(itMetaRef, reversed, inclusive,
                        key);
            } else {
                tempIterator = itMetaRef;
            }
            Iterator<Map.Entry<String, EntryIndexRef>> finalTempIterator = tempIterator;
            // hasNext pulls the next entry and next returns it, so each next must follow exactly
            // one hasNext; two hasNext calls in a row skip an entry.
            Iterator<Map.Entry<String, EntryIndexRef>> iterator
                    = new Iterator<Map.Entry<String, EntryIndexRef>>() {

                final Iterator<Map.Entry<String, EntryIndexRef>> iterator = finalTempIterator;
                Map.Entry<String, EntryIndexRef> entry;

                @Override
                public boolean hasNext() {
                    if (iterator.hasNext()) {
                        entry = iterator.next();
                        return true;
                    }
                    return false;
                }

                @Override
                public Map.Entry<String, EntryIndexRef> next() {
                    return entry;
                }
            };

            Stream.from(iterator).subscribe(new CoreSubscriber<Map.Entry<String, EntryIndexRef>>() {
                @Override
                protected void onSubscribe0(Subscription subscription) {
                    coreSubscriber.onSubscribe(subscription);
                }

                @Override
                public void onNext(Map.Entry<String, EntryIndexRef> record) {
                    // With fetchData false the data supplier returns null, so no region is loaded
                    // for the data.
                    EntryGet entryGet = new EntryGetImpl(record.getValue());
                    FileGetResultImpl fileGetResult = new FileGetResultImpl(entryGet.key(),
                            entryGet.deleted(),
                            entryGet.metaGet(), () -> fetchData ? entryGet.read() : null, entryGet.vcc(),
                            filePath, true, SimpleFileIO.this);
                    coreSubscriber.onNext(fileGetResult);
                }
            });
        }

        /**
         * Expands region heads into every entry of each region, in order, trimmed to the key
         * bound. Forward with key c inclusive, a region a, b, c, d yields c, d; in reverse with
         * key c exclusive it yields b, a. Regions that the trim leaves empty are skipped.
         */
        private class SparseEntryIterator implements Iterator<Map.Entry<String, EntryIndexRef>> {
            final Iterator<Map.Entry<String, EntryIndexRef>> sparseIterator;
            private final boolean reversed;
            private final String key;
            private final boolean inclusive;
            Iterator<Map.Entry<String, RegionFormat.ReadableEntry>> regionMapIterator;
            EntryIndexRef entryIndexRef;

            public SparseEntryIterator(Iterator<Map.Entry<String, EntryIndexRef>> sparseIndexRef,
                                       boolean reversed, boolean inclusive,
                                       String key) {
                this.reversed = reversed;
                this.inclusive = inclusive;
                this.key = key;
                sparseIterator = sparseIndexRef;
            }

            @Override
            public boolean hasNext() {
                // Still inside a region: keep yielding its entries before moving to the next head.
                if (regionMapIterator != null) {
                    if (regionMapIterator.hasNext()) {
                        return true;
                    }
                }
                while (true) {
                    // Cleared before each new region so a failed read cannot leave the previous
                    // region's iterator in place.
                    regionMapIterator = null;
                    entryIndexRef = null;
                    if (!sparseIterator.hasNext()) {
                        return false;
                    }
                    EntryIndexRef indexRef = sparseIterator.next().getValue();
                    // Only keys and offsets are needed here, so the region is read as stored and
                    // not decompressed.
                    ByteBuffer byteBuffer = memoryBufferProxy.readCompressed(indexRef.startPosition,
                            indexRef.endPosition);
                    LinkedHashMap<String, RegionFormat.ReadableEntry> rowMap = null;
                    try {
                        rowMap = RegionFormat.readIndexOnly(byteBuffer, compressed);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    if (!Util.isEmpty(rowMap)) {
                        Iterator<Map.Entry<String, RegionFormat.ReadableEntry>> it = rowMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, RegionFormat.ReadableEntry> next = it.next();
                            // A null or empty key sets no bound in either direction, so nothing is
                            // removed.
                            if (reversed) {
                                if (inclusive) {
                                    if (Util.isNotEmpty(key)) {
                                        if (next.getKey().compareTo(key) > 0) {
                                            it.remove();
                                        }
                                    }
                                } else {
                                    if (Util.isNotEmpty(key)) {
                                        if (next.getKey().compareTo(key) >= 0) {
                                            it.remove();
                                        }
                                    }
                                }
                            } else {
                                if (inclusive) {
                                    if (Util.isNotEmpty(key)) {
                                        if (next.getKey().compareTo(key) < 0) {
                                            it.remove();
                                        }
                                    }
                                } else {
                                    if (Util.isNotEmpty(key)) {
                                        if (next.getKey().compareTo(key) <= 0) {
                                            it.remove();
                                        }
                                    }
                                }
                            }
                        }
                        if (!Util.isEmpty(rowMap)) {
                            // Reverse order needs a copied, reversed list because a LinkedHashMap
                            // iterates only forward.
                            this.regionMapIterator = reversed ? reversedList(rowMap).iterator() :
                                    rowMap.entrySet().iterator();
                            // Kept so next can give each entry the file range of the region it
                            // came from.
                            entryIndexRef = indexRef;
                            return true;
                        }
                    }
                }
            }

            private ArrayList<Map.Entry<String, RegionFormat.ReadableEntry>> reversedList(LinkedHashMap<String,
                    RegionFormat.ReadableEntry> rowMap) {
                ArrayList<Map.Entry<String, RegionFormat.ReadableEntry>> list =
                        new ArrayList<>(rowMap.entrySet());
                Collections.reverse(list);
                return list;
            }

            @Override
            public Map.Entry<String, EntryIndexRef> next() {
                Map.Entry<String, RegionFormat.ReadableEntry> next =
                        regionMapIterator.next();
                String key = next.getKey();
                EntryIndexRef metaRef = entryIndexRefFromReadableRow0(entryIndexRef.startPosition,
                        entryIndexRef.endPosition, next.getValue(), key);
                return new Map.Entry<String, EntryIndexRef>() {
                    @Override
                    public String getKey() {
                        return key;
                    }

                    @Override
                    public EntryIndexRef getValue() {
                        return metaRef;
                    }

                    @Override
                    public EntryIndexRef setValue(EntryIndexRef value) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }

        int size() {
            return realKeySumCount;
        }

        int keyDelCount() {
            return realKeyDelCount;
        }

        /**
         * Index entry plus where it lives: file range of its region row, and start and end inside
         * the decompressed region.
         */
        @Data
        class EntryIndexRef extends EntryIndex {
            private long startPosition;
            private long endPosition;
            private int startInRegion;
            private int endInRegion;
        }

        /**
         * Two-level read path for region bytes: uncompressedBuffer holds decompressed regions and
         * diskBuffer holds rows as read from the file, both keyed by file path and byte range.
         * Hits and misses at each level are counted in the two MemoryBufferStat fields.
         */
        class MemoryBufferProxy {
            final MemoryBuffer diskBuffer;
            final MemoryBuffer uncompressedBuffer;
            final MemoryBufferStat diskBufferStat = new MemoryBufferStat();
            final MemoryBufferStat uncompressedBufferStat = new MemoryBufferStat();

            public MemoryBufferProxy(MemoryBuffer diskBuffer, MemoryBuffer uncompressedBuffer) {
                this.diskBuffer = diskBuffer;
                this.uncompressedBuffer = uncompressedBuffer;
            }

            /**
             * Tries the decompressed cache, then the disk-row cache, then the file, filling each
             * cache level on the way back; a zero-length range gives an empty buffer.
             */
            ByteBuffer readUncompressed(long startPosition, long endPosition) {
                int length = (int) (endPosition - startPosition);
                if (length == 0) {
                    return ByteBuffer.allocate(0);
                }
                ByteBuffer uncompressedBuf = uncompressedBuffer.read(filePath, startPosition,
                        endPosition);
                if (uncompressedBuf != null) {
                    uncompressedBufferStat.hint.incrementAndGet();
                    // A duplicate, so callers moving position and limit leave the cached buffer
                    // untouched.
                    return uncompressedBuf.duplicate();
                }
                uncompressedBufferStat.miss.incrementAndGet();
                ByteBuffer diskBuf = diskBuffer.read(filePath, startPosition, endPosition);
                if (diskBuf != null) {
                    // found from disk memory buffer
                    diskBufferStat.hint.incrementAndGet();
                    // The decompressed copy is cached so the next reader of this range skips
                    // decompression.
                    ByteBuffer ubf = RegionFormat.uncompressIf(diskBuf.duplicate());
                    uncompressedBuffer.add(filePath, startPosition, endPosition,
                            ubf.duplicate());
                    return ubf;
                }
                // read from disk
                // one thread read, other thread get from the cache
                String key = startPosition + ":" + endPosition;
                // Per-range lock: concurrent misses on one range queue here, and the re-check
                // inside lets all but the first take the cached row instead of reading the file
                // again.
                return Util.lock("getFileFromDisk:" + filePath + ":" + key, () -> {
                    ByteBuffer bf = diskBuffer.read(filePath, startPosition, endPosition);
                    if (bf != null) {
                        // found from disk memory buffer
                        ByteBuffer ubf = RegionFormat.uncompressIf(bf.duplicate());
                        uncompressedBuffer.add(filePath, startPosition, endPosition,
                                ubf.duplicate());
                        return ubf;
                    }
                    // read Binary buffer
                    bf = readFromDisk(startPosition, endPosition);
                    diskBuffer.add(filePath, startPosition, endPosition,
                            bf);
                    diskBufferStat.miss.incrementAndGet();
                    // trans to uncompressed
                    ByteBuffer ubf = RegionFormat.uncompressIf(bf.duplicate());
                    uncompressedBuffer.add(filePath, startPosition, endPosition,
                            ubf.duplicate());
                    return ubf;
                });
            }

            /**
             * Same two-step lookup with the disk-row cache only; the bytes come back as stored,
             * compressed data part included.
             */
            ByteBuffer readCompressed(long startPosition, long endPosition) {
                int length = (int) (endPosition - startPosition);
                if (length == 0) {
                    return ByteBuffer.allocate(0);
                }
                ByteBuffer diskBuf = diskBuffer.read(filePath, startPosition, endPosition);
                if (diskBuf != null) {
                    // found from disk memory buffer
                    diskBufferStat.hint.incrementAndGet();
                    return diskBuf.duplicate();
                }
                // read from disk
                // one thread read,other thread get from the cache
                String key = startPosition + ":" + endPosition;
                return Util.lock("getFileFromDisk:" + filePath + ":" + key, () -> {
                    ByteBuffer bf = diskBuffer.read(filePath, startPosition, endPosition);
                    if (bf != null) {
                        // found from disk memory buffer
                        return bf.duplicate();
                    }
                    // read Binary buffer
                    bf = readFromDisk(startPosition, endPosition);
                    diskBuffer.add(filePath, startPosition, endPosition,
                            bf);
                    diskBufferStat.miss.incrementAndGet();
                    return bf.duplicate();
                });
            }
        }

        /**
         * Reads endPosition minus startPosition bytes from startPosition, opening a new channel
         * each call. The returned buffer's position is ROW_LENGTH, not 0, and the region parsers
         * take the position as the region's start.
         */
        private ByteBuffer readFromDisk(long startPosition,
                                        long endPosition) {
            // The length is cast to int, so a row must be shorter than Integer.MAX_VALUE bytes.
            int length = (int) (endPosition - startPosition);
            if (length == 0) {
                return ByteBuffer.allocate(0);
            }
            java.io.File file = new java.io.File(appendLogFile.filePath());
            try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                fileChannel.position(startPosition);
                ByteBuffer byteBuffer = ByteBuffer.allocate(length);
                fileChannel.read(byteBuffer);
                byteBuffer.flip();
                // skip the 4-byte row length prefix
                byteBuffer.position(AppendLog.AppendLogFileImpl.ROW_LENGTH);
                return byteBuffer;
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }

        }

        /**
         * Untimed acquire: refresh waits as long as needed for the exclusive delLock.
         */
        private <T> T delX_lock(DoInLock<T> doInLock) {
            try {
                try (ReleasableLock delXLock = this.delXLock.acquire()) {
                    return doInLock.doInLock();
                }
            } catch (Exception e) {
                throw DBOpeException.from(e);
            }

        }

        /**
         * Reader-side handle copying an index ref's fields; nothing is read until metaGet or read
         * is called.
         */
        class EntryGetImpl implements EntryGet {
            private final boolean deleted;
            private final long vcc;
            private final String key;
            final long startPosition;
            final long endPosition;
            private final int startInRegion;
            private final int endInRegion;

            public EntryGetImpl(EntryIndexRef entryIndexRef) {

                this.deleted = entryIndexRef.isDeleted();
                this.key = entryIndexRef.getKey();
                this.vcc = entryIndexRef.getVcc();
                this.startPosition = entryIndexRef.getStartPosition();
                this.endPosition = entryIndexRef.getEndPosition();
                this.startInRegion = entryIndexRef.getStartInRegion();
                this.endInRegion = entryIndexRef.getEndInRegion();

            }

            @Override
            public boolean deleted() {
                return deleted;
            }

            @Override
            public long vcc() {
                return vcc;
            }

            @Override
            public String key() {
                return key;
            }

            @Override
            public Supplier<Map<String, Object>> metaGet() {
                return new Supplier<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> get() {
                        // Entries moved out of the writer's map are found in writableFileBuffer by
                        // key:vcc, which avoids loading and decompressing the region.
                        ByteBuffer entryBuffer = writableFileBuffer.read(filePath, key + ":" + vcc);
                        if (entryBuffer != null) {
                            return EntryFormat.readMetaFromMemory0(entryBuffer);
                        }
                        ByteBuffer byteBuffer = memoryBufferProxy.readUncompressed(startPosition, endPosition);
                        try {
                            return EntryFormat.readMeta(byteBuffer, startInRegion,
                                    endInRegion);
                        } catch (Exception e) {
                            throw DBOpeException.from(e);
                        }
                    }
                };
            }

            @Override
            public ByteBuffer read() {
                ByteBuffer entryBuffer = writableFileBuffer.read(filePath, key + ":" + vcc);
                if (entryBuffer != null) {
                    return EntryFormat.readDataFromMemory0(entryBuffer);
                }
                // A region buffer is returned only when the proxy has one; each call gets its own
                // duplicate or new buffer, so bounding it below does not affect the caches.
                ByteBuffer byteBuffer = memoryBufferProxy.readUncompressed(startPosition, endPosition);
                // readDataInWholeRegion sets position and limit on byteBuffer itself, so
                // byteBuffer now spans only the entry's data; its return value is that same
                // buffer.
                EntryFormat.readDataInWholeRegion(byteBuffer, startInRegion, endInRegion);
                return byteBuffer;
            }

            @Override
            public void close() {

            }

        }

    }

    /**
     * Body run while one of the locks is held; its result is passed back by the lock helper.
     */
    private interface DoInLock<T> {
        T doInLock();
    }

    /**
     * Cache of byte buffers by file path plus either a byte range or a free-form key; read returns
     * null on a miss.
     */
    interface MemoryBuffer {
        ByteBuffer read(String filePath, long startPosition, long endPosition);

        ByteBuffer read(String filePath, String key);

        boolean add(String filePath, long startPosition, long endPosition,
                    ByteBuffer byteBuffer);

        boolean add(String filePath, String key,
                    ByteBuffer byteBuffer);

        void removeAllBuffer(String filePath);
    }

    /**
     * Bounded cache split over five lazily created shards, each a LinkedHashMap kept in insertion
     * order. Sizes are counted by buffer capacity. When an add takes usage past maxBufferSize, the
     * shards drop their oldest entries in rounds until usage falls to splitBufferSize.
     */
    static class MemoryBufferImpl implements MemoryBuffer {
        final ShardMap[] shards;
        final AtomicLong usedByteSize = new AtomicLong();
        final long maxBufferSize;
        final long splitBufferSize;
        final MemoryBufferStat memoryBufferStat;
        final String name;


        public MemoryBufferImpl(long maxBufferSize, String name) {
            this.maxBufferSize = maxBufferSize;
            // Eviction target of 80 percent of the maximum, using integer division.
            this.splitBufferSize = maxBufferSize * 4 / 5;
            memoryBufferStat = new MemoryBufferStat();
            memoryBufferStat.maxBufferSize = this.maxBufferSize;
            memoryBufferStat.splitBufferSize = this.splitBufferSize;
            this.shards = new ShardMap[5];
            this.name = name;
        }

        private ShardMap shardMap(String key) {
            // Util.shard maps the key to one of the five shard indexes; that shard is created on
            // first use.
            int i = Util.shard(key, shards.length);
            ShardMap shardMap = shards[i];
            if (shardMap == null) {
                synchronized (shards) {
                    // Checked again under the lock, so only one thread creates shard i.
                    if (shards[i] == null) {
                        shards[i] = new ShardMap();
                    }
                    return shards[i];
                }
            }
            return shardMap;
        }

        @Override
        public boolean add(String filePath, long startPosition, long endPosition,
                           ByteBuffer byteBuffer) {
            // Range keys look like "f:0:4096" for file f and bytes 0 to 4096, so one range of one
            // file maps to one entry.
            String key = filePath + ":" + startPosition + ":" + endPosition;
            return add(filePath, key, byteBuffer);
        }

        @Override
        public boolean add(String filePath, String key, ByteBuffer byteBuffer) {
            // The size (capacity, as eviction gives it back) is charged before checking. Past
            // maxBufferSize, entries are evicted in insertion order until usage falls to
            // splitBufferSize. Example: with max 10 MB the split is 8 MB.
            if (usedByteSize.addAndGet(byteBuffer.capacity()) > maxBufferSize) {
                // Eviction runs under the shards monitor, so only one thread evicts at a time;
                // usedByteSize already includes the buffer being added.
                synchronized (shards) {
                    // For example, with usage at 10.5 MB and a split of 8 MB, about 2.5 MB must
                    // go.
                    long removingByteSize = usedByteSize.get() - splitBufferSize;
                    long removedByteSize = 0;
                    // remove about 1/5 of each shard per round
                    int sumShardMapBufferCount;
                    // Repeats until enough bytes are gone or a round finds every shard empty.
                    do {
                        sumShardMapBufferCount = 0;
                        for (ShardMap shardMap : shards) {
                            if (shardMap != null) {
                                LinkedHashMap<String, ByteBuffer> shardBufferMap = shardMap.shardBufferMap;
                                synchronized (shardBufferMap) {
                                    int size = shardBufferMap.size();
                                    sumShardMapBufferCount += size;
                                    // A shard of 50 entries gets a removeLimit of 10 in this
                                    // round.
                                    int removeLimit = size / 5;
                                    Iterator<Map.Entry<String, ByteBuffer>> iterator =
                                            shardBufferMap.entrySet().iterator();
                                    int count = 0;
                                    while (iterator.hasNext()) {
                                        int capacity =
                                                iterator.next().getValue().capacity();
                                        iterator.remove();
                                        removedByteSize += capacity;
                                        usedByteSize.addAndGet(-capacity);
                                        shardMap.shardUsedByteSize.addAndGet(-capacity);
                                        // The post-increment means removeLimit + 2 entries go before the
                                        // break. An empty shard still removes nothing.
                                        if (count++ > removeLimit) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } while (removedByteSize < removingByteSize && sumShardMapBufferCount != 0);
                }
                // clearCount counts eviction passes, not entries removed.
                memoryBufferStat.clearCount++;
                memoryBufferStat.usedByteSize = usedByteSize.get();
            }
            // The new buffer is stored only after eviction, so it cannot be evicted by its own
            // add.
            return shardMap(key).add(key, filePath, byteBuffer);
        }

        @Override
        public void removeAllBuffer(String filePath) {
            synchronized (shards) {
                for (ShardMap shardMap : shards) {
                    if (shardMap != null) {
                        LinkedHashMap<String, ByteBuffer> shardBufferMap = shardMap.shardBufferMap;
                        synchronized (shardBufferMap) {
                            Iterator<Map.Entry<String, ByteBuffer>> iterator =
                                    shardBufferMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, ByteBuffer> next = iterator.next();
                                String key = next.getKey();
                                if (key.startsWith(filePath)) {
                                    int capacity = next.getValue().capacity();
                                    iterator.remove();
                                    usedByteSize.addAndGet(-capacity);
                                    shardMap.shardUsedByteSize.addAndGet(-capacity);
                                }
                            }
                        }
                    }
                }
                memoryBufferStat.usedByteSize = usedByteSize.get();
            }
        }

        @Override
        public ByteBuffer read(String filePath, long startPosition, long endPosition) {
            int length = (int) (endPosition - startPosition);
            // A zero-length range gives an empty buffer without a lookup and without counting a
            // hit or miss.
            if (length == 0) {
                return ByteBuffer.allocate(0);
            }
            String key = filePath + ":" + startPosition + ":" + endPosition;
            return read(filePath, key);
        }

        @Override
        public ByteBuffer read(String filePath, String key) {
            // A hit returns a duplicate, so callers cannot move the cached buffer's position or
            // limit.
            ByteBuffer buffer = shardMap(key).read(key, filePath);
            if (buffer != null) {
                memoryBufferStat.hint.incrementAndGet();
                return buffer.duplicate();
            } else {
                memoryBufferStat.miss.incrementAndGet();
                return null;
            }
        }

        /**
         * One shard: buffers in insertion order plus the shard's share of the byte count.
         */
        class ShardMap {
            final LinkedHashMap<String, ByteBuffer> shardBufferMap = new LinkedHashMap<>();
            final AtomicLong shardUsedByteSize = new AtomicLong();

            boolean add(String key, String filePath, ByteBuffer byteBuffer) {
                ByteBuffer replaced;
                synchronized (shardBufferMap) {
                    replaced = shardBufferMap.put(key, byteBuffer);
                }
                // Counts capacity, as MemoryBufferImpl.add does; a buffer added again under the
                // same key gives the size of the one it replaces back.
                int replacedSize = replaced == null ? 0 : replaced.capacity();
                usedByteSize.addAndGet(-replacedSize);
                shardUsedByteSize.addAndGet(byteBuffer.capacity() - replacedSize);
                return true;
            }

            int size() {
                return shardBufferMap.size();
            }


            /**
             * Reads the LinkedHashMap under its monitor, as add and eviction do.
             */
            ByteBuffer read(String key, String filePath) {
                ByteBuffer buffer;
                // Read under the map's monitor, as add and eviction use the same monitor.
                synchronized (shardBufferMap) {
                    buffer = shardBufferMap.get(key);
                }
                if (buffer != null) {
                    memoryBufferStat.hint.incrementAndGet();
                    return buffer.duplicate();
                } else {
                    memoryBufferStat.miss.incrementAndGet();
                    return null;
                }
            }
        }
    }

    /**
     * Keeps nothing: every read misses and every add returns false.
     */
    static class NoopMemoryBuffer implements MemoryBuffer {
        @Override
        public ByteBuffer read(String filePath, long startPosition, long endPosition) {
            return null;
        }

        @Override
        public ByteBuffer read(String filePath, String key) {
            return null;
        }

        @Override
        public boolean add(String filePath, long startPosition, long endPosition, ByteBuffer byteBuffer) {
            return false;
        }

        @Override
        public boolean add(String filePath, String key, ByteBuffer byteBuffer) {
            return false;
        }

        @Override
        public void removeAllBuffer(String filePath) {

        }
    }

    /**
     * Keys are a per-instance prefix from Util.uniqueFirstPart, a colon and a counter left-padded
     * to 19 characters, the digit count of Long.MAX_VALUE, so the counter part has one width for
     * every key.
     */
    private static class KeyGeneratorImpl implements KeyGenerator {
        private final String keyPrefix = Util.uniqueFirstPart();
        private static final int LONG_LENGTH = String.valueOf(Long.MAX_VALUE).length();
        private final AtomicLong key = new AtomicLong();

        @Override
        public String key() {
            return keyPrefix + ":" + Util.leftPad(key.incrementAndGet(), LONG_LENGTH);
        }
    }

    interface KeyGenerator {
        String key();
    }

    /**
     * Result of a put; awaitFsync waits on the reader's fsyncSync for this vcc.
     */
    private static class FilePutResultImpl implements FilePutResult {
        private final String key;
        private final long vcc;
        final FsyncSync fsyncSync;

        public FilePutResultImpl(String key, long vcc, FsyncSync fsyncSync) {
            this.key = key;
            this.vcc = vcc;
            this.fsyncSync = fsyncSync;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public long vcc() {
            return vcc;
        }

        @Override
        public boolean awaitFsync(long timeout, TimeUnit timeUnit) throws InterruptedException {
            // True at once if the reader's highest indexed vcc already reaches this one; otherwise
            // waits once for a refresh and checks again. So false means the timeout passed or the
            // refresh that came did not reach this vcc: vcc 42 with maxVcc 40 waits, and a refresh
            // raising maxVcc to 45 makes it true.
            if (fsyncSync.maxVcc() >= vcc) {
                return true;
            }
            fsyncSync.await(timeout, timeUnit);
            return fsyncSync.maxVcc() >= vcc;
        }
    }

    /**
     * Row handle with lazy meta and data. data() works only after fetchDataAndReleaseBufferRef has
     * copied the bytes out, and meta() calls the supplier on every call.
     */
    static class FileGetResultImpl implements FileGetResult {
        final boolean deleted;
        Supplier<ByteBuffer> dataBufferGet;
        final long vcc;
        final String key;
        final String filePath;
        final boolean disk;
        private byte[] data;
        final SimpleFileIO simpleFileIO;
        private boolean dataFetched;
        private Supplier<Map<String, Object>> metaGet;

        public FileGetResultImpl(String key, boolean deleted, Supplier<Map<String, Object>> metaGet,
                                 Supplier<ByteBuffer> dataBufferGet,
                                 long vcc, String filePath, boolean disk, SimpleFileIO simpleFileIO) {
            this.key = key;
            this.deleted = deleted;
            this.metaGet = metaGet;
            this.dataBufferGet = dataBufferGet;
            this.vcc = vcc;
            this.filePath = filePath;
            this.disk = disk;
            this.simpleFileIO = simpleFileIO;
        }

        /**
         * Copies the bytes from position to limit into a new array: a view with position 10 and
         * limit 25 gives 15 bytes. The supplied buffer's position ends at its limit.
         */
        FileGetResultImpl fetchDataAndReleaseBufferRef() {
            ByteBuffer dataBuffer = dataBufferGet.get();
            byte[] data = new byte[dataBuffer.limit() - dataBuffer.position()];
            dataBuffer.get(data);
            this.data = data;
            dataBuffer = null;
            dataFetched = true;
            return this;
        }

        void releaseBufferRef() {
            // After this the data cannot be fetched, and data() throws.
            dataBufferGet = null;
            dataFetched = false;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public Map<String, Object> meta() {
            return metaGet.get();
        }

        @Override
        public byte[] data() {
            if (!dataFetched) {
                throw new UnsupportedOperationException("data is not fetched");
            }
            return data;
        }

        public boolean deleted() {
            return deleted;
        }

        @Override
        public long vcc() {
            return vcc;
        }

        @Override
        public String filePath() {
            return filePath;
        }

    }

    /**
     * Result of a delete; awaitFsync follows the same rule as FilePutResultImpl.
     */
    static class FileDeleteResultImpl implements FileDeleteResult {
        private final String key;
        private final long vcc;
        final FsyncSync fsyncSync;

        public FileDeleteResultImpl(String key, long vcc, FsyncSync fsyncSync) {
            this.key = key;
            this.vcc = vcc;
            this.fsyncSync = fsyncSync;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public long vcc() {
            return vcc;
        }

        @Override
        public boolean awaitFsync(long timeout, TimeUnit timeUnit) throws InterruptedException {
            if (fsyncSync.maxVcc() >= vcc) {
                return true;
            }
            fsyncSync.await(timeout, timeUnit);
            return fsyncSync.maxVcc() >= vcc;
        }
    }

    /**
     * Wait handle tied to the reader: maxVcc is the highest vcc indexed, and await blocks until
     * the next refresh or the timeout.
     */
    public interface FsyncSync {
        void await(long timeout, TimeUnit timeUnit) throws InterruptedException;

        long maxVcc();
    }

    /**
     * Encoding of one entry: a deleted byte, the vcc as 8 bytes, the JSON length and the data
     * length as 4-byte ints, the EntryIndex as JSON, then the data. The header before the JSON is
     * therefore 17 bytes.
     */
    public static final class EntryFormat {
        public static final int DELETE_LENGTH = 1;
        public static final int V_LENGTH = 4;
        public static final int VCC_LENGTH = 8;

        /**
         * Parses the header and JSON and returns them together with a view over the data bytes; an
         * empty buffer gives null. deleted and vcc are taken from the header. The given buffer's
         * position ends after the data.
         */
        public static SharedBufferEntryIndex readFromMemory0(ByteBuffer byteBuffer) {
            final int position = byteBuffer.position();
            int limit = byteBuffer.limit();
            if (limit - position == 0) {
                return null;
            }
            byte deleted = byteBuffer.get();
            long vcc = byteBuffer.getLong();
            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();

            byte[] strBytes = new byte[jsonLength];
            byteBuffer.get(strBytes);
            int dataEndPosition = byteBuffer.position() + binLength;
            byteBuffer.position(dataEndPosition);

            // trim drops whitespace around the JSON text before it is parsed.
            String json = new String(strBytes, StandardCharsets.UTF_8).trim();
            SharedBufferEntryIndex sharedBufferBinMeta = JSONAccessor.impl().read(json,
                    SharedBufferEntryIndex.class);
            sharedBufferBinMeta.setDeleted(deleted == 1);
            sharedBufferBinMeta.setVcc(vcc);
            sharedBufferBinMeta.setJsonLength(jsonLength);
            sharedBufferBinMeta.setBinLength(binLength);
            ByteBuffer duplicate = byteBuffer.duplicate();
            // View bounds: with position 0, 30 JSON bytes and 100 data bytes, the view spans 47 to
            // 147.
            duplicate.position(position + DELETE_LENGTH + VCC_LENGTH + V_LENGTH + V_LENGTH + jsonLength);
            duplicate.limit(position + DELETE_LENGTH + VCC_LENGTH + V_LENGTH + V_LENGTH + jsonLength + binLength);
            sharedBufferBinMeta.setByteBuffer(duplicate);
            return sharedBufferBinMeta;
        }

        /**
         * Only the meta map is built; the buffer's position ends after the JSON, and an empty
         * buffer gives null.
         */
        public static Map<String, Object> readMetaFromMemory0(ByteBuffer byteBuffer) {
            final int position = byteBuffer.position();
            int limit = byteBuffer.limit();
            if (limit - position == 0) {
                return null;
            }
            byteBuffer.get();
            byteBuffer.getLong();
            int jsonLength = byteBuffer.getInt();
            byteBuffer.getInt();

            byte[] strBytes = new byte[jsonLength];
            byteBuffer.get(strBytes);

            String json = new String(strBytes, StandardCharsets.UTF_8).trim();
            SharedBufferEntryIndex sharedBufferBinMeta = JSONAccessor.impl().read(json,
                    SharedBufferEntryIndex.class);
            return sharedBufferBinMeta.getMeta();
        }

        /**
         * Returns a view over the data bytes without parsing the JSON; the given buffer's position
         * moves 17 bytes, past the header.
         */
        public static ByteBuffer readDataFromMemory0(ByteBuffer byteBuffer) {
            final int position = byteBuffer.position();
            int limit = byteBuffer.limit();
            if (limit - position == 0) {
                return null;
            }
            byteBuffer.get();
            byteBuffer.getLong();
            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();
            ByteBuffer duplicate = byteBuffer.duplicate();
            duplicate.position(position + DELETE_LENGTH + VCC_LENGTH + V_LENGTH + V_LENGTH + jsonLength);
            duplicate.limit(position + DELETE_LENGTH + VCC_LENGTH + V_LENGTH + V_LENGTH + jsonLength + binLength);
            return duplicate;
        }

        /**
         * Parsed index of an in-memory entry plus the view over its data bytes.
         */
        @Data
        static class SharedBufferEntryIndex extends EntryIndex {
            private ByteBuffer byteBuffer;

        }

        /**
         * Bounds the region buffer to the entry, parses the JSON and asserts that exactly the data
         * bytes remain after it, so a wrong offset fails as data corruption. It changes the
         * buffer's position and limit.
         */
        public static Map<String, Object> readMeta(ByteBuffer byteBuffer, int startInRegion, int endInRegion) {
            byteBuffer.position(startInRegion);
            byteBuffer.limit(endInRegion);
            if (!byteBuffer.hasRemaining()) {
                return null;
            }
            byteBuffer.get();
            byteBuffer.getLong();
            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();

            byte[] strBytes = new byte[jsonLength];
            byteBuffer.get(strBytes);

            String json = new String(strBytes, StandardCharsets.UTF_8).trim();
            EntryIndex entryIndex = JSONAccessor.impl().read(json,
                    EntryIndex.class);
            DataCorruptAssert.assertTrue(byteBuffer.limit() - byteBuffer.position() == binLength,
                    () -> "read meta error,binLength: " + binLength + ", limit: " + byteBuffer.limit() + ", position: "
                            + byteBuffer.position());
            return entryIndex.getMeta();
        }

        /**
         * Moves the region buffer's position to the entry's data and its limit to the data end,
         * then asserts that end equals endInRegion.
         */
        public static ByteBuffer readDataInWholeRegion(ByteBuffer byteBuffer, int startInRegion,
                                                       int endInRegion) {
            byteBuffer.position(startInRegion);
            if (!byteBuffer.hasRemaining()) {
                return null;
            }
            byteBuffer.get();
            byteBuffer.getLong();
            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();
            byteBuffer.position(startInRegion + DELETE_LENGTH + VCC_LENGTH + V_LENGTH + V_LENGTH + jsonLength);
            byteBuffer.limit(byteBuffer.position() + binLength);
            DataCorruptAssert.assertTrue(endInRegion == byteBuffer.limit(),
                    () -> "read data error, endInRegion: " + endInRegion + ", limit: " + byteBuffer.limit());
            return byteBuffer;
        }

        /**
         * Builds the encoded entry: 20 JSON bytes and 10 data bytes make a 47-byte buffer. The
         * result's position is left at its end, and the data buffer's position moves to its limit.
         */
        public static ByteBuffer write(boolean deleted, EntryIndex entryIndex, ByteBuffer data, long vcc) {
            int dataLen = data.limit() - data.position();
            byte[] metaBytes = JSONAccessor.impl().format(entryIndex).getBytes(StandardCharsets.UTF_8);
            ByteBuffer byteBuffer = ByteBuffer.allocate(DELETE_LENGTH + metaBytes.length + V_LENGTH + V_LENGTH +
                    VCC_LENGTH + dataLen);
            byteBuffer.put(deleted ? (byte) 1 : 0);
            byteBuffer.putLong(vcc);
            byteBuffer.putInt(metaBytes.length);
            byteBuffer.putInt(dataLen);
            byteBuffer.put(metaBytes);
            byteBuffer.put(data);
            return byteBuffer;
        }

        public static ByteBuffer write(boolean deleted, EntryIndex entryIndex, byte[] data, long vcc) {
            return write(deleted, entryIndex, ByteBuffer.wrap(data), vcc);
        }
    }

    /**
     * Index part of an entry, written as JSON by EntryFormat.write; jsonLength and binLength are
     * filled from the header when reading.
     */
    @Getter
    @lombok.Setter
    @EqualsAndHashCode
    @ToString
    static class EntryIndex implements Model {
        private boolean deleted;
        private long vcc;
        private String key;
        private Map<String, Object> meta;
        int jsonLength;
        int binLength;

        public EntryIndex() {
        }
    }

    /**
     * Setter meaning no write; thenGet asks compareAndSet to return the current row.
     */
    @Getter
    @lombok.Setter
    @EqualsAndHashCode
    @ToString
    static class NoopImpl implements Noop {

        @Override
        public Noop thenGet(boolean get) {
            thenGet = get;
            return this;
        }

        private boolean thenGet;

        public NoopImpl() {
        }
    }

    /**
     * Setter for a replacing put; its equals, hashCode and toString compare and print the data
     * array by content.
     */
    static class PutImpl implements Put {

        private Map<String, Object> meta;
        private byte[] data;
        private boolean thenGet;

        @Override
        public Put data(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Put thenGet(boolean get) {
            this.thenGet = get;
            return this;
        }

        @Override
        public Put meta(Map<String, Object> meta) {
            this.meta = meta;
            return this;
        }

        public PutImpl() {
        }

        public Map<String, Object> getMeta() {
            return meta;
        }

        public byte[] getData() {
            return data;
        }

        public boolean isThenGet() {
            return thenGet;
        }

        public void setMeta(Map<String, Object> meta) {
            this.meta = meta;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setThenGet(boolean thenGet) {
            this.thenGet = thenGet;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SimpleFileIO.PutImpl)) return false;
            final SimpleFileIO.PutImpl other = (SimpleFileIO.PutImpl) o;
            if (!other.canEqual(this)) return false;
            if (this.isThenGet() != other.isThenGet()) return false;
            final java.lang.Object this$meta = this.getMeta();
            final java.lang.Object other$meta = other.getMeta();
            if (this$meta == null ? other$meta != null : !this$meta.equals(other$meta))
                return false;
            if (!java.util.Arrays.equals(this.getData(), other.getData())) return false;
            return true;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof SimpleFileIO.PutImpl;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isThenGet() ? 79 : 97);
            final java.lang.Object $meta = this.getMeta();
            result = result * PRIME + ($meta == null ? 43 : $meta.hashCode());
            result = result * PRIME + java.util.Arrays.hashCode(this.getData());
            return result;
        }

        @Override
        public String toString() {
            return "SimpleFileIO.PutImpl(meta=" + this.getMeta() + ", data=" + java.util.Arrays.toString(this.getData()) + ", thenGet=" + this.isThenGet() + ")";
        }
    }

    /**
     * Setter meaning the key gets a tombstone.
     */
    static class DeleteImpl implements Delete {
    }

    /**
     * Each call returns a new setter, so one callback's setter is never shared with another call.
     */
    static class OperatorImpl implements Operator {
        @Override
        public Noop noop() {
            return new NoopImpl();
        }

        @Override
        public Put update() {
            return new PutImpl();
        }

        @Override
        public Delete delete() {
            return new DeleteImpl();
        }

    }

    /**
     * Outcome of compareAndSet; at most one of putResult and deleteResult is set.
     */
    @AllArgsConstructor
    static class CompareAndSetResultImpl implements CompareAndSetResult {
        final FilePutResult putResult;
        final FileDeleteResult deleteResult;
        final FileGetResult fileGetResult;

        @Override
        public FilePutResult updated() {
            return putResult;
        }

        @Override
        public FileDeleteResult deleted() {
            return deleteResult;
        }

        @Override
        public boolean noop() {
            // True when neither a put nor a delete was done, the case of a Noop setter.
            return deleteResult == null && putResult == null;
        }

        @Override
        public FileGetResult get() {
            return fileGetResult;
        }
    }

    /**
     * Encoding of a region: a 34-byte head (magic, version 1.0, compressed flag and type, entry
     * count, dict length, offset length, raw and stored data lengths), one dict entry per key, a
     * 4-byte offset per dict entry, then the entries' EntryFormat bytes concatenated and, when
     * enabled, compressed as one block. Head, dict and offsets are never compressed. Buffers
     * without the magic at their start are parsed in readOldVer's layout.
     */
    public static final class RegionFormat {
        private static final byte[] MAGIC_BYTES = "LEMONBLK".getBytes(StandardCharsets.US_ASCII);
        private static final int HEAD_MAGIC_LEN_8 = 8;
        private static final int HEAD_VER_LEN_4 = 4; // short major(2) + short minor(2)
        private static final int HEAD_COMPRESSED_LEN_1 = 1;
        private static final int HEAD_COMPRESSED_TYPE_LEN_1 = 1;
        private static final int HEAD_ENTRY_COUNT_LEN_4 = 4;
        private static final int HEAD_DICT_LEN_4 = 4;
        private static final int HEAD_OFFSET_LEN_4 = 4;
        private static final int HEAD_DATA_RAW_LEN_4 = 4;
        private static final int HEAD_DATA_COMPRESSED_LEN_4 = 4;
        private static final short major = 1, minor = 0;
        private static final int DICT_ENTRY_DEL_LEN_1 = 1;
        private static final int DICT_ENTRY_KEY_LEN_4 = 4;
        private static final int DICT_ENTRY_KEY_BYTES_SIZE_128 = 128;
        private static final int DICT_ENTRY_VCC_LEN_8 = 8;
        private static final int DICT_ENTRY_DATA_LEN_4 = 4;
        private static final int DICT_ENTRY_DATA_START_IN_REGION_4 = 4;
        private static final int DICT_ENTRY_DATA_END_IN_REGION_4 = 4;
        private static final int OFFSET_ENTRY_OFFSET_IN_DICT_4 = 4;

        // head dict offset data
        static final int HEAD_FIX_LEN = HEAD_MAGIC_LEN_8 + HEAD_VER_LEN_4 + HEAD_COMPRESSED_LEN_1 +
                HEAD_COMPRESSED_TYPE_LEN_1 + HEAD_ENTRY_COUNT_LEN_4 + HEAD_DICT_LEN_4 + HEAD_OFFSET_LEN_4 +
                HEAD_DATA_RAW_LEN_4 + HEAD_DATA_COMPRESSED_LEN_4;

        /**
         * 153 bytes with a full 128-byte key slot; entries store only their real key bytes, so an
         * entry with a 10-byte key takes 35.
         */
        static final int DICT_FIX_LEN = DICT_ENTRY_DEL_LEN_1 + DICT_ENTRY_KEY_LEN_4
                + DICT_ENTRY_KEY_BYTES_SIZE_128 + DICT_ENTRY_VCC_LEN_8 + DICT_ENTRY_DATA_LEN_4
                + DICT_ENTRY_DATA_START_IN_REGION_4 + DICT_ENTRY_DATA_END_IN_REGION_4;
        /**
         * Insertion order is kept; it becomes the order of dict entries and data in the encoded
         * region.
         */
        private final Map<String, ByteBufferWrapper> binFormatMap = new LinkedHashMap<>();
        /**
         * Sum of the encoded entries' lengths, i.e. the size of the raw data part.
         */
        long byteSize;
        final boolean compressed;

        long byteSize() {
            return byteSize;
        }

        public RegionFormat(boolean compressed) {
            this.compressed = compressed;
        }

        /**
         * Adds or replaces a pending entry; a replacement changes byteSize by the size difference,
         * e.g. 47 bytes replaced by 60 adds 13. Returns the number of distinct keys.
         */
        int write(boolean deleted, String key, long vcc, ByteBuffer byteBuffer) {
            ByteBufferWrapper previous = binFormatMap.put(key, new ByteBufferWrapper(deleted, vcc,
                    byteBuffer));
            if (previous == null) {
                byteSize += byteBuffer.array().length;
            } else {
                byteSize += byteBuffer.array().length - previous.byteBuffer.array().length;
            }
            return binFormatMap.size();
        }

        /**
         * Builds the encoded region; dict and offsets follow binFormatMap's order, and each dict
         * entry records its entry's start and end in the raw layout. Example: two keys of 10 and
         * 20 bytes give dictLen 35 + 45 = 80 and offsetLen 8, so data starts at 34 + 80 + 8 = 122;
         * entries of 47 and 60 bytes get 122 to 169 and 169 to 229.
         */
        byte[] toByteArrayIfCompressed() {
            ByteBuffer dataPart = ByteBuffer.allocate((int) byteSize);
            int deltaKeyLen = 0;
            for (Map.Entry<String, ByteBufferWrapper> entry : binFormatMap.entrySet()) {
                String key = entry.getKey();
                byte[] bytes = Util.utf8(key);
                // Saved key slot bytes: a 10-byte key saves 118 of its 128.
                deltaKeyLen += DICT_ENTRY_KEY_BYTES_SIZE_128 - bytes.length;
                ByteBufferWrapper byteBufferWrapper = entry.getValue();
                dataPart.put(byteBufferWrapper.byteBuffer.array());
            }
            int dataRawLen = dataPart.array().length;
            byte[] compressedData = compressed ? Util.compress(dataPart.array()) :
                    dataPart.array();
            int dataCompressedLen = compressedData.length;
            int entryCount = binFormatMap.size();
            int dictLen = DICT_FIX_LEN * entryCount - deltaKeyLen;
            int offsetLen = OFFSET_ENTRY_OFFSET_IN_DICT_4 * entryCount;

            // build whole buffer
            ByteBuffer allData = ByteBuffer.allocate(HEAD_FIX_LEN + dictLen + offsetLen + dataCompressedLen);

            // head
            ByteBuffer headPart = (ByteBuffer) allData.limit(HEAD_FIX_LEN);
            // headPart, dictPart and offsetPart are all allData with its limit moved forward, so
            // each part continues where the last stopped, and the asserts check that each part was
            // filled exactly.
            headPart.put(MAGIC_BYTES);
            headPart.putShort(major);
            headPart.putShort(minor);
            // The same value is written as both flag and type.
            headPart.put(compressed ? (byte) 1 : 0);
            headPart.put(compressed ? (byte) 1 : 0);
            headPart.putInt(entryCount);
            headPart.putInt(dictLen);
            headPart.putInt(offsetLen);
            headPart.putInt(dataRawLen);
            headPart.putInt(dataCompressedLen);

            // dict
            ByteBuffer dictPart = (ByteBuffer) allData.limit(HEAD_FIX_LEN + dictLen);

            // offset
            int nextStartOffsetInRegion = HEAD_FIX_LEN + dictLen + offsetLen;
            // Dict positions counted from the region start, since allData itself starts the region
            // at 0.
            int[] offsetsInRegion = new int[entryCount];
            int offsetIndex = 0;
            for (Map.Entry<String, ByteBufferWrapper> entry : binFormatMap.entrySet()) {
                String key = entry.getKey();
                ByteBufferWrapper byteBufferWrapper = entry.getValue();
                byte[] bytes = Util.utf8(key);
                offsetsInRegion[offsetIndex++] = dictPart.position();
                dictPart.put(byteBufferWrapper.deleted ? (byte) 1 : 0);
                dictPart.putInt(bytes.length);
                dictPart.put(bytes);
                dictPart.putLong(byteBufferWrapper.vcc);
                dictPart.putInt(byteBufferWrapper.byteBuffer.array().length);
                int startOffsetInRegion = nextStartOffsetInRegion;
                int endOffsetInRegion = nextStartOffsetInRegion + byteBufferWrapper.byteBuffer.array().length;
                dictPart.putInt(
                        startOffsetInRegion
                );
                dictPart.putInt(
                        endOffsetInRegion
                );
                nextStartOffsetInRegion = endOffsetInRegion;
            }
            DataCorruptAssert.assertTrue(!dictPart.hasRemaining(),
                    () -> "dict error:" + (dictPart.limit() - dictPart.position()));

            // write offset
            ByteBuffer offsetPart = (ByteBuffer) allData.limit(HEAD_FIX_LEN + dictLen + offsetLen);
            for (int offsetInRegion : offsetsInRegion) {
                offsetPart.putInt(offsetInRegion);
            }
            DataCorruptAssert.assertTrue(!offsetPart.hasRemaining(),
                    () -> "offset error:" + (offsetPart.limit() - offsetPart.position()));

            // data
            allData.limit(allData.capacity());
            // The stored data part, compressed or raw, fills the rest of the buffer.
            allData.put(compressedData);
            return allData.array();
        }

        /**
         * Returns a buffer starting at 0 that holds the region with its data part decompressed, so
         * in-region offsets work directly as positions. Without the magic the whole buffer from
         * its position is decompressed. It reads byteBuffer.array() at absolute indexes, so it
         * needs a heap buffer whose position marks the region start, and it changes that buffer's
         * position and limit.
         */
        public static ByteBuffer uncompressIf(ByteBuffer byteBuffer) {
            int regionStartPosition = byteBuffer.position();
            ByteBuffer magicCheckBuffer = byteBuffer.duplicate();
            boolean magicFlag = true;
            try {
                byte[] magic = new byte[HEAD_MAGIC_LEN_8];
                magicCheckBuffer.get(magic);
                for (int i = 0; i < HEAD_MAGIC_LEN_8; i++) {
                    if (magic[i] != MAGIC_BYTES[i]) {
                        magicFlag = false;
                        break;
                    }
                }
            } catch (BufferUnderflowException e) {
                magicFlag = false;
            }
            if (!magicFlag) {
                return ByteBuffer.wrap(Util.decompress(byteBuffer.array(), regionStartPosition,
                        byteBuffer.limit() - regionStartPosition));
            }
            // read head
            int position = magicCheckBuffer.position();
            byteBuffer.position(position);
            short major = byteBuffer.getShort();
            DataCorruptAssert.assertTrue(RegionFormat.major == major,
                    () -> "major error: " + major + "<>" + RegionFormat.major);
            short minor = byteBuffer.getShort();
            DataCorruptAssert.assertTrue(RegionFormat.minor == minor,
                    () -> "minor error: " + minor + "<>" + RegionFormat.minor);
            byte compressed = byteBuffer.get();
            DataCorruptAssert.assertTrue(compressed == 1 || compressed == 0,
                    () -> "compressed error: " + compressed);
            byte compressedType = byteBuffer.get();
            DataCorruptAssert.assertTrue(compressedType == 1 || compressedType == 0,
                    () -> "compressed type error: " + compressedType);
            int entryCount = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(entryCount >= 0, () -> "entryCount error: " + entryCount);
            int dictLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(dictLen >= 0, () -> "dictLen error: " + dictLen);
            int offsetLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(
                    offsetLen >= 0 && offsetLen == entryCount * OFFSET_ENTRY_OFFSET_IN_DICT_4,
                    () -> "offsetLen error: " + offsetLen);
            int dataRawLen = byteBuffer.getInt();
            int dataCompressedLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(dataRawLen >= 0 && dataCompressedLen >= 0,
                    () -> "compressed data len error(dataCompressedLen , dataRawLen): " + dataCompressedLen + " , " + dataRawLen);

            int regionBase = regionStartPosition;
            int dictBase = regionBase + HEAD_FIX_LEN;
            int offsetBase = dictBase + dictLen;
            int dataBase = offsetBase + offsetLen;
            // Decompresses even when the head's compressed flag is 0: Util.decompress returns data
            // without the gzip header as it is.
            byte[] rawData = Util.decompress(byteBuffer.array(), dataBase, dataCompressedLen);
            DataCorruptAssert.assertTrue(rawData.length == dataRawLen,
                    () -> "decompress len mismatch: got=" + rawData.length + ", expect=" + dataRawLen);
            // Head, dict and offsets are copied unchanged and the raw data follows, so dataBase
            // and all dict offsets stay valid in the new buffer.
            ByteBuffer regionByteBuffer = ByteBuffer.allocate(HEAD_FIX_LEN + dictLen + offsetLen + dataRawLen);
            byteBuffer.position(regionBase);
            byteBuffer.limit(dataBase);
            regionByteBuffer.put(byteBuffer);
            regionByteBuffer.put(rawData);
            regionByteBuffer.flip();
            return regionByteBuffer;
        }

        static ReadableEntry readUncompressedAtKey(ByteBuffer byteBuffer, String key) {
            // Returns null when the key is not in the region.
            return (ReadableEntry) readUncompressed(byteBuffer, key);
        }

        static LinkedHashMap<String, ReadableEntry> readUncompressed(ByteBuffer byteBuffer) {
            // The map keeps dict order; each entry carries a supplier slicing its data.
            return (LinkedHashMap<String, ReadableEntry>) readUncompressed(byteBuffer, null);
        }


        /**
         * @param byteBuffer searchKey null  return LinkedHashMap<String, ReadableEntry>
         *                   searchKey not null return ReadableEntry
         */
        private static Object readUncompressed(ByteBuffer byteBuffer, String searchKey) {
            // dataGet is on, so the buffer must hold raw data, as uncompressIf produces.
            return readUncompressedOrCompressed(byteBuffer, false, searchKey, true);
        }

        /**
         * @param byteBuffer searchKey null  return LinkedHashMap<String, ReadableEntry>
         *                   searchKey not null return ReadableEntry
         */
        private static Object readUncompressedOrCompressed(ByteBuffer byteBuffer,
                                                           boolean compressedFile,
                                                           String searchKey,
                                                           boolean dataGet) {
            // compressedFile matters only for buffers without the magic; for the magic layout only
            // head, dict and offsets are read, which works whether the data part is compressed or
            // not. dataGet attaches suppliers slicing data at the recorded offsets, which point at
            // entry bytes only when the data part is raw.
            int regionStartPosition = byteBuffer.position();
            ByteBuffer magicCheckBuffer = byteBuffer.duplicate();
            boolean magicFlag = true;
            try {
                byte[] magic = new byte[HEAD_MAGIC_LEN_8];
                magicCheckBuffer.get(magic);
                for (int i = 0; i < HEAD_MAGIC_LEN_8; i++) {
                    if (magic[i] != MAGIC_BYTES[i]) {
                        magicFlag = false;
                        break;
                    }
                }
            } catch (BufferUnderflowException e) {
                magicFlag = false;
            }
            if (!magicFlag) {
                LinkedHashMap<String, ReadableEntry> readableRowLinkedHashMap = readOldVer(
                        byteBuffer, compressedFile
                );
                if (Util.isNotEmpty(searchKey)) {
                    return readableRowLinkedHashMap.get(searchKey);
                }
                return readableRowLinkedHashMap;
            }
            // read head
            int position = magicCheckBuffer.position();
            // The head is read from byteBuffer itself, so after these reads its position is at the
            // dict.
            byteBuffer.position(position);
            short major = byteBuffer.getShort();
            DataCorruptAssert.assertTrue(RegionFormat.major == major,
                    () -> "major error: " + major + "<>" + RegionFormat.major);
            short minor = byteBuffer.getShort();
            DataCorruptAssert.assertTrue(RegionFormat.minor == minor,
                    () -> "minor error: " + minor + "<>" + RegionFormat.minor);
            byte compressed = byteBuffer.get();
            DataCorruptAssert.assertTrue(compressed == 1 || compressed == 0,
                    () -> "compressed error: " + compressed);
            byte compressedType = byteBuffer.get();
            DataCorruptAssert.assertTrue(compressedType == 1 || compressedType == 0,
                    () -> "compressed type error: " + compressedType);
            int entryCount = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(entryCount >= 0, () -> "entryCount error: " + entryCount);
            int dictLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(dictLen >= 0, () -> "dictLen error: " + dictLen);
            int offsetLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(
                    offsetLen >= 0 && offsetLen == entryCount * OFFSET_ENTRY_OFFSET_IN_DICT_4,
                    () -> "offsetLen error: " + offsetLen);
            int dataRawLen = byteBuffer.getInt();
            int dataCompressedLen = byteBuffer.getInt();
            DataCorruptAssert.assertTrue(dataRawLen >= 0 && dataCompressedLen >= 0,
                    () -> "compressed data len error(dataCompressedLen , dataRawLen): " + dataCompressedLen + " , " + dataRawLen);


            // base
            int regionBase = regionStartPosition;
            int dictBase = regionBase + HEAD_FIX_LEN;
            int offsetBase = dictBase + dictLen;
            int dataBase = offsetBase + offsetLen;
            // ranges inside the region
            int dataBaseInRegion = HEAD_FIX_LEN + dictLen + offsetLen;
            // In-region bounds of the raw data part, used to check each entry's recorded range.
            int dataEndInRegion = dataBaseInRegion + dataRawLen;
            int dictStartInRegion = HEAD_FIX_LEN;
            int dictEndInRegion = HEAD_FIX_LEN + dictLen;
            // Binary search over the offset table, comparing dict keys as unsigned bytes; it finds
            // a key only if the dict was written in ascending key order.
            if (Util.isNotEmpty(searchKey)) {
                byte[] searchKeyBytes = Util.utf8(searchKey);
                ByteBuffer offsetPart = byteBuffer.duplicate();
                ByteBuffer dictPart = byteBuffer.duplicate();

                offsetPart.position(offsetBase);
                int[] offsetsInRegion = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    offsetsInRegion[i] = offsetPart.getInt();
                    // Offsets must not decrease, since dict entries are written one after another.
                    if (i > 0) {
                        int finalI = i;
                        DataCorruptAssert.assertTrue(offsetsInRegion[i] >= offsetsInRegion[i - 1],
                                () -> "offsets not sorted at " + finalI);
                    }
                }
                int lo = 0;
                int hi = offsetsInRegion.length - 1;
                while (lo <= hi) {
                    int mid = (lo + hi) >>> 1;
                    int offsetInRegion = offsetsInRegion[mid];
                    DataCorruptAssert.assertTrue(
                            offsetInRegion >= HEAD_FIX_LEN && offsetInRegion < dictEndInRegion,
                            () -> "dict offset out of range: " + offsetInRegion
                                    + ", dictRange=[" + HEAD_FIX_LEN + "," + dictEndInRegion + ")");

                    // Skips the deleted byte to reach the key length.
                    dictPart.position(regionBase + offsetInRegion + DICT_ENTRY_DEL_LEN_1);
                    int keyLen = dictPart.getInt();
                    DataCorruptAssert.assertTrue(
                            keyLen > DICT_ENTRY_KEY_BYTES_SIZE_128 ||
                                    (offsetInRegion + DICT_FIX_LEN - DICT_ENTRY_KEY_BYTES_SIZE_128
                                            + keyLen <= dictEndInRegion),
                            () -> "dict entry overflow: offsetInRegion=" + offsetInRegion + ", keyLen=" + keyLen);

                    byte[] keyBytes = new byte[keyLen];
                    dictPart.get(keyBytes);
                    int cmp = compareKey(keyBytes, 0, keyLen, searchKeyBytes);

                    if (cmp == 0) {
                        dictPart.position(regionBase + offsetInRegion);
                        byte deleted = dictPart.get();
                        DataCorruptAssert.assertTrue(deleted == 1 || deleted == 0, () -> "deleted mark error: " + deleted);
                        dictPart.position(
                                regionBase + offsetInRegion
                                        + DICT_ENTRY_DEL_LEN_1
                                        + DICT_ENTRY_KEY_LEN_4
                                        + keyLen);
                        long vcc = dictPart.getLong();
                        DataCorruptAssert.assertTrue(vcc >= 0, () -> "vcc error: " + vcc);
                        int entryLen = dictPart.getInt();
                        DataCorruptAssert.assertTrue(entryLen >= 0, () -> "entry len error: " + entryLen);
                        int dataStartOffsetInRegion = dictPart.getInt();
                        int dataEndOffsetInRegion = dictPart.getInt();
                        DataCorruptAssert.assertTrue(
                                entryLen == (dataEndOffsetInRegion - dataStartOffsetInRegion)
                                        && dataStartOffsetInRegion >= dataBaseInRegion
                                        && dataStartOffsetInRegion <= dataEndOffsetInRegion
                                        && dataEndOffsetInRegion <= dataEndInRegion,
                                () -> "bad region range: [" + dataStartOffsetInRegion + ","
                                        + dataEndOffsetInRegion + "), dataEndInRegion=" + dataEndInRegion);

                        ReadableEntry readableEntry = new ReadableEntry(searchKey, deleted == 1, vcc, entryLen);
                        readableEntry.startOffsetInRegion = dataStartOffsetInRegion;
                        readableEntry.endOffsetInRegion = dataEndOffsetInRegion;
                        if (dataGet) {
                            readableEntry.entryBufferSupplier = () -> {
                                ByteBuffer dup = byteBuffer.duplicate();
                                dup.position(regionBase + dataStartOffsetInRegion);
                                dup.limit(regionBase + dataEndOffsetInRegion);
                                return dup.slice();
                            };
                        }
                        return readableEntry;
                    } else if (cmp < 0) {
                        lo = mid + 1;
                    } else {
                        hi = mid - 1;
                    }
                }
                return null;
            }

            // The head reads left byteBuffer's position at the dict, so the loop walks dict
            // entries in order.
            LinkedHashMap<String, ReadableEntry> dataMap = new LinkedHashMap<>();
            for (int i = 0; i < entryCount; i++) {
                // dict
                byte deleted = byteBuffer.get();
                DataCorruptAssert.assertTrue(deleted == 1 || deleted == 0, () -> "deleted mark error: " + deleted);
                int keyLen = byteBuffer.getInt();
                DataCorruptAssert.assertTrue(keyLen >= 0 && keyLen <= DICT_ENTRY_KEY_BYTES_SIZE_128,
                        () -> "keyLen error: " + keyLen);
                // Reads the key at an absolute array index, so the buffer must be a heap buffer
                // whose positions match array indexes.
                String key = Util.utf8(byteBuffer.array(), byteBuffer.position(), keyLen);
                byteBuffer.position(byteBuffer.position() + keyLen);
                long vcc = byteBuffer.getLong();
                DataCorruptAssert.assertTrue(vcc >= 0, () -> "vcc error: " + vcc);
                int entryLen = byteBuffer.getInt();
                DataCorruptAssert.assertTrue(entryLen >= 0, () -> "entry len error: " + entryLen);
                int dataStartOffsetInRegion = byteBuffer.getInt();
                int dataEndOffsetInRegion = byteBuffer.getInt();
                DataCorruptAssert.assertTrue(
                        entryLen == (dataEndOffsetInRegion - dataStartOffsetInRegion)
                                && dataStartOffsetInRegion >= dataBaseInRegion
                                && dataStartOffsetInRegion <= dataEndOffsetInRegion
                                && dataEndOffsetInRegion <= dataEndInRegion,
                        () -> "bad region range: [" + dataStartOffsetInRegion + ","
                                + dataEndOffsetInRegion + "), dataEndInRegion=" + dataEndInRegion);

                ReadableEntry readableEntry = new ReadableEntry(key, deleted == 1, vcc, entryLen);
                readableEntry.startOffsetInRegion = dataStartOffsetInRegion;
                readableEntry.endOffsetInRegion = dataEndOffsetInRegion;
                if (dataGet) {
                    // data get
                    readableEntry.entryBufferSupplier = () -> {
                        ByteBuffer dup = byteBuffer.duplicate();
                        dup.position(regionBase + dataStartOffsetInRegion);
                        dup.limit(regionBase + dataEndOffsetInRegion);
                        return dup.slice();
                    };
                }
                dataMap.put(key, readableEntry);
            }
            return dataMap;
        }

        /**
         * Unsigned byte-wise comparison with the shorter key first on a shared prefix: "ab"
         * against "abc" gives -1, and a byte 0xC3 sorts after 0x61 because of the & 0xFF.
         */
        static int compareKey(byte[] dict, int keyPos, int keyLen, byte[] target) {
            int minLen = Math.min(keyLen, target.length);
            for (int i = 0; i < minLen; i++) {
                int dictByte = dict[keyPos + i] & 0xFF;
                int targetByte = target[i] & 0xFF;
                if (dictByte != targetByte) {
                    return dictByte - targetByte;
                }
            }
            return keyLen - target.length;
        }

        /**
         * Index only: no data supplier is attached, so a still-compressed region can be searched.
         */
        static ReadableEntry readIndexOnlyAtKey(ByteBuffer byteBuffer,
                                                boolean compressedFile,
                                                String searchKey) {
            return (ReadableEntry) readUncompressedOrCompressed(byteBuffer, compressedFile, searchKey,
                    false);
        }

        /*
         * search data only get index
         */
        static LinkedHashMap<String, ReadableEntry> readIndexOnly(ByteBuffer byteBuffer,
                                                                  boolean compressedFile) {
            return (LinkedHashMap<String, ReadableEntry>) readUncompressedOrCompressed(byteBuffer,
                    compressedFile, null, false);
        }

        /**
         * Layout of regions without the magic: an int row count, then per row a deleted byte, key
         * length, key, vcc and data length, then all data in row order. The whole buffer is
         * decompressed first when compressedFile. Recorded offsets are buffer positions, and every
         * entry gets a supplier.
         */
        static LinkedHashMap<String, ReadableEntry> readOldVer(
                ByteBuffer inputBuffer, boolean compressedFile) {
            ByteBuffer byteBuffer = inputBuffer;
            if (compressedFile) {
                byteBuffer = ByteBuffer.wrap(Util.decompress(inputBuffer.array(), inputBuffer.position(),
                        inputBuffer.limit() - inputBuffer.position()));
            }
            LinkedHashMap<String, ReadableEntry> dataMap = new LinkedHashMap<>();
            int rowCount = byteBuffer.getInt();
            for (int i = 0; i < rowCount; i++) {
                byte deleted = byteBuffer.get();
                int keyLen = byteBuffer.getInt();
                String key = Util.utf8(byteBuffer.array(), byteBuffer.position(), keyLen);
                byteBuffer.position(byteBuffer.position() + keyLen);
                long vcc = byteBuffer.getLong();
                int dataLen = byteBuffer.getInt();
                ReadableEntry readableEntry = new ReadableEntry(key, deleted == 1, vcc, dataLen);
                dataMap.put(key, readableEntry);
            }
            int start = byteBuffer.position();
            for (Map.Entry<String, ReadableEntry> entry : dataMap.entrySet()) {
                ReadableEntry readableEntry = entry.getValue();
                ByteBuffer rowBuffer = byteBuffer.duplicate();
                rowBuffer.position(start);
                // Rows sit back to back: if data starts at 200 and the first two rows are 47 and
                // 60 bytes, they span 200 to 247 and 247 to 307.
                int end = start + readableEntry.dataLen;
                rowBuffer.limit(end);
                readableEntry.entryBufferSupplier = () -> rowBuffer;
                readableEntry.startOffsetInRegion = start;
                readableEntry.endOffsetInRegion = end;
                start = end;
            }
            return dataMap;
        }

        /**
         * One entry as read from a region: index fields, in-region offsets and an optional
         * supplier of its data bytes.
         */
        @Getter
        @lombok.Setter
        @EqualsAndHashCode
        @ToString
        static class ReadableEntry {
            final String key;
            final boolean deleted;
            final long vcc;
            final int dataLen;
            int startOffsetInRegion, endOffsetInRegion;
            Supplier<ByteBuffer> entryBufferSupplier;

            public ReadableEntry(String key, boolean deleted, long vcc, int dataLen) {
                this.key = key;
                this.deleted = deleted;
                this.vcc = vcc;
                this.dataLen = dataLen;
            }
        }

        /**
         * Pending entry in a region: deleted flag, vcc and encoded EntryFormat bytes.
         */
        static class ByteBufferWrapper {
            final boolean deleted;
            final long vcc;
            final ByteBuffer byteBuffer;

            public ByteBufferWrapper(boolean deleted, long vcc, ByteBuffer byteBuffer) {
                this.deleted = deleted;
                this.vcc = vcc;
                this.byteBuffer = byteBuffer;
            }
        }
    }

    /**
     * Counters for one cache; hint counts hits and miss counts misses.
     */
    @Getter
    @lombok.Setter
    @EqualsAndHashCode
    @ToString
    static class MemoryBufferStat {
        long maxBufferSize;
        long splitBufferSize;
        long usedByteSize = 0;
        long clearCount;
        private final AtomicLong miss = new AtomicLong(0);
        private final AtomicLong hint = new AtomicLong(0);
        private double missRate;

        public MemoryBufferStat() {
        }
    }

    /**
     * Passed to search listeners; cancelled is volatile because listeners may set it from another
     * thread.
     */
    static class SearchContextImpl implements SearchContext {
        private volatile boolean cancelled;
        List<LayeredFileIO.FileIOProxy> topLayList;

        @Override
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setTopLayList(List<LayeredFileIO.FileIOProxy> topLayList) {
            this.topLayList = topLayList;
        }

        public List<LayeredFileIO.FileIOProxy> getTopLayList() {
            return topLayList;
        }
    }

    /**
     * Filter applied by getN before a row counts toward n.
     */
    interface DataValidChecker {
        boolean dataIsValid(FileGetResult record);
    }

    /**
     * Drops every RegionFsyncing record; the public constructors use it.
     */
    static class NoopStatCollector implements StatCollector {
        @Override
        public void collect(RegionFsyncing regionFsyncing) {

        }
    }
}
