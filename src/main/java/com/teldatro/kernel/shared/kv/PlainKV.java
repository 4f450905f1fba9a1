/*
 * A file-backed store for string keys: entries live in an in-memory CacheService and are saved to
 * kv.data in the directory as key=value lines. Construction takes an exclusive lock on write.lock
 * in the directory, reads any existing data file, and starts a one-thread timer that rewrites the
 * whole file about once a second when changes have been counted. Every mutating method bumps
 * putCount before delegating, and the timer writes only while that count is positive. close stops
 * the timer, does a last write, then releases the file lock, in that order.
 */
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.IVal;
import com.teldatro.kernel.shared.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于文件的键值存储，内存数据每秒写回磁盘；目录由 write.lock 文件锁独占
 */
public final class PlainKV implements IVal, CacheService<String, Object>, Closeable {

    private final static Logger log = LoggerFactory.getLogger(PlainKV.class);

    /**
     * Holds the live data; all reads and writes go here, and the file is only a snapshot of it.
     */
    private final CacheService<String, Object> cacheService = CacheService.map();
    /**
     * 文件夹路径，指向具体数据文件  xxx/key/kv.data
     */
    private final String filePath;

    public static final String WRITE_LOCK = "write.lock";

    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * Counts changes since the last write; a positive value tells fsyncTask that a rewrite is due.
     */
    private final AtomicLong putCount = new AtomicLong();

    private FileLock writeLockFileLock;

    private FileChannel writeLockFileChannel;

    /**
     * @param filePath 文件存储路径，key  文件存储路径为一个文件夹，末尾有斜杠
     */
    private PlainKV(String filePath) {

        // File names are joined to filePath by plain concatenation, so without the trailing slash
        // kv.data would land beside the directory instead of inside it.
        if (!filePath.endsWith("/")) {
            throw new IllegalArgumentException("file path must be a directory/end with slash : " + filePath);
        }

        this.filePath = filePath;

        // 同步加载文件路径 , 线程安全
        synchronized (PlainKV.class) {
            File dataFile = new File(filePath);

            // Creates the directory tree if needed, under a class-wide monitor so constructors in
            // this JVM do not race on mkdirs.
            if (!dataFile.exists() && !dataFile.mkdirs()) {
                throw new IllegalArgumentException("data directory is missing: " + filePath);
            }
        }
        try {
            // The lock is taken before the file is read, so a second store on the same directory
            // fails before loading anything.
            ensureWriteLock();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
        try {
            load();
            scheduled();
        } catch (Throwable t) {
            // Once the lock is held, a failure calls close to release it; if close itself fails,
            // the original error t is rethrown rather than the close error.
            try {
                close();
            } catch (Throwable e) {
                throw Util.convert2RuntimeException(t);
            }
            throw Util.convert2RuntimeException(t);
        }
    }


    private void ensureWriteLock() throws Exception {

        FileLock lock = null;
        try {
            // CREATE makes the lock file on first use; the code only locks it and writes nothing
            // into it.
            FileChannel channel = FileChannel.open(
                    Paths.get(filePath + "/" + WRITE_LOCK),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);

            // tryLock returns null at once, without waiting, when another process holds the lock;
            // an overlapping lock within this JVM makes it throw OverlappingFileLockException
            // instead.
            lock = channel.tryLock();
            if (lock == null) {
                // Another process holds the lock and this channel none, so it is closed. A channel
                // whose tryLock throws stays open, as closing it would drop a lock this JVM holds.
                channel.close();
                log.error("Lock held by another program: " + filePath + "/" + WRITE_LOCK);
                throw DBOpeException.from("Lock held by another program: " + filePath + "/" + WRITE_LOCK);
            } else {
                log.info("got lock: " + filePath + "/" + WRITE_LOCK);
                writeLockFileLock = lock;
                writeLockFileChannel = channel;
            }

        } finally {
            // If tryLock threw, lock is still null here, and this exception replaces the original
            // one.
            if (lock == null) {
                throw DBOpeException.from("cannot obtain lock , cannot create KV, path: " + filePath);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Stops the timer and writes what it has not written yet, before the folder is let go.
        scheduledExecutorService.shutdown();
        // fsyncTask is synchronized, so this final write waits for any timer run in progress, then
        // writes whatever putCount still shows.
        fsyncTask();
        writeLockFileLock.close();
        writeLockFileChannel.close();
    }


    public static PlainKV from(String filePath) {
        return new PlainKV(filePath);

    }


    /**
     * @return 数据文件路径
     */
    private String dataFilePath() {
        return filePath + "kv.data";
    }

    /**
     * 加载数据文件
     *
     * @throws IOException 文件加载失败
     */
    private void load() throws IOException {

        File dataFile = new File(dataFilePath());

        if (!dataFile.exists()) {
            return;
        }

        // Splits each line at its first '=': the line a=b=c loads key a with value b=c, and lines
        // without '=' are skipped.
        try (BufferedReader fileReader = Files.newBufferedReader(dataFile.toPath())) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                int separatorIndex = line.indexOf("=");
                if (separatorIndex != -1) {
                    String key = line.substring(0, separatorIndex);
                    String value = line.substring(separatorIndex + 1);
                    // Loads straight into cacheService, not through this.expire, so reading the
                    // file neither bumps putCount nor triggers a rewrite; values come back as the
                    // Strings read from the file.
                    cacheService.expire(key, value);
                }
            }
        }
    }


    private void scheduled() {
        // The first run starts at once, and each later run starts one second after the previous
        // one ends.
        scheduledExecutorService.scheduleWithFixedDelay(this::fsyncTask, 0, 1, TimeUnit.SECONDS);
    }

    private synchronized void fsyncTask() {

        // Subtracts the amount read here rather than resetting to zero, so changes made during the
        // write keep the count positive: with 3 read and 2 puts meanwhile, 2 remain for the next
        // run. A failed write is logged and its count is still subtracted.
        long count = putCount.get();

        if (count > 0) {

            KVFsync kvFsync = new KVFsyncImpl();

            try {
                kvFsync.fsync();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
            putCount.getAndAdd(-count);
        }
    }

    private class KVFsyncImpl implements KVFsync {


        @Override
        public void fsync() throws IOException {

            // Builds the full snapshot in memory from each value's toString; given how load splits
            // lines, only keys without '=' and entries without line breaks read back the same.
            StringBuffer stringBuffer = new StringBuffer();

            cacheService.forEach(new BiConsumer<String, Object>() {
                public void accept(String key, Object value) {
                    stringBuffer.append(key + "=" + value + "\n");
                }
            });

            // Rewrites the whole file from the snapshot each time, not just the changed entries.
            Util.writeAtomic(new File(dataFilePath()), Util.utf8(stringBuffer.toString()));
        }

    }

    /**
     * 写入磁盘
     */
    interface KVFsync {

        void fsync() throws IOException;
    }

    @Override
    public Object expire(String key, Object object, long time, TimeUnit timeUnit) {
        // Counted as a change whether or not anything differs, so each call leads to a rewrite on
        // the next timer run.
        putCount.incrementAndGet();
        return cacheService.expire(key, object, time, timeUnit);
    }

    @Override
    public Object expire(String key, Object object) {
        putCount.incrementAndGet();
        return cacheService.expire(key, object);
    }

    @Override
    public Object get(String key) {
        return cacheService.get(key);
    }


    @Override
    public Object remove(String key) {
        putCount.incrementAndGet();
        return cacheService.remove(key);
    }

    @Override
    public boolean contains(String key) {
        return cacheService.contains(key);
    }

    @Override
    public void shutdown() throws Exception {
    }

    @Override
    public Object getObject(String key, Object object) {
        // Returns the given default whenever get yields null, whether the key is absent or maps to
        // null.
        Object value = cacheService.get(key);
        return value == null ? object : value;
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super Object> action) {
        cacheService.forEach(action);
    }

    @Override
    public boolean expire(String key, long time, TimeUnit timeUnit) {
        // This only changes an expiry, but it is still counted, so it too leads to a rewrite.
        putCount.incrementAndGet();
        return cacheService.expire(key, time, timeUnit);
    }
}
