/*
 * Stores records keyed by a sequence string, each made of a JSON metadata map and a byte payload,
 * in an append-only file with an in-memory index. A put, unless the instance is read-only, encodes
 * the record through BinFormat and appends it to a MixedTransLogImpl via SimpleBinWriter. It then
 * has SimpleBinReader scan the SequenceFileImpl, which is given the same path, from the last
 * indexed position up to the writer's new position, adding each row's offsets to a sorted map. A
 * get first looks among rows the writer still holds in memory, newest first, and otherwise reads
 * through the reader's index, loading bytes from disk when needed. Puts hold an exclusive lock and
 * gets a shared one, each waiting at most LOCK_TIMEOUT_SEC seconds.
 */
package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;
import lombok.Data;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SimpleFileIO implements FileIO {
    private static final Logger log = LoggerFactory.getLogger(SimpleFileIO.class);
    /**
     * Reads the same key twice, the inner lookup supplying the fallback for the outer, with 1000
     * ms as the final default; an index refresh in put0 slower than this is logged.
     */
    private static final int printIfExceedTimeMs = Config.ConfigPriority.option()
            .getInt("shared.jdk8.module.io.printIfExceedTimeMs", Config.ConfigPriority
                    .option().getInt("shared.jdk8.module.io.printIfExceedTimeMs", 1000));

    private final SimpleBinWriter simpleBinWriter;
    private final SimpleBinReader simpleBinReader;
    /**
     * How far, as a file position, the reader's index was last brought up to date by put0. It
     * starts at 0, but SimpleBinReader.refresh never scans below its own readPosition, so the
     * first put does not rescan rows loaded at startup.
     */
    final AtomicLong writeFilePosition = new AtomicLong();

    public SimpleFileIO(String tag, String filePath, TransLogConfig transLogConfig, boolean readonly) {
        this(tag, filePath, transLogConfig, readonly, true, true);
    }

    public SimpleFileIO(String tag, String filePath, TransLogConfig transLogConfig, boolean readonly
            , boolean metaInMemory, boolean load) {
        // A read-only instance has no writer, so both put methods throw
        // UnsupportedOperationException and get goes straight to the reader's index.
        simpleBinWriter = readonly ? null : new SimpleBinWriter(tag, filePath, transLogConfig);
        try {
            simpleBinReader = new SimpleBinReader(tag, filePath, metaInMemory, load);
        } catch (RuntimeException e) {
            // The writer's log is already open; a failed open closes it again.
            if (simpleBinWriter != null) {
                Util.catchRunnable(simpleBinWriter::close).run();
            }
            throw e;
        }
    }

    /**
     * Gets take the read side and puts the write side, so within this object a get never runs
     * while an append and its index refresh are in progress.
     */
    private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
    private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());

    /**
     * Math.max keeps the wait at 30 seconds or more whatever is configured: a configured 10
     * becomes 30, and 45 stays 45.
     */
    public static final int LOCK_TIMEOUT_SEC = Math.max(Config.ConfigPriority.option()
            .getInt("shared.jdk8.module.io.lockTimeoutSec", Config.ConfigPriority
                    .option().getInt("shared.jdk8.module.io.lockTimeoutSec", 30)), 30);

    private final String seqPrefix = Util.uniqueFirstPart();
    private final AtomicLong seq = new AtomicLong();

    /**
     * Builds keys for the put without a seq: the per-instance prefix, a colon and a counter
     * starting at 1, so the first two calls give prefix:1 and prefix:2.
     */
    private String seqGen() {
        return seqPrefix + ":" + seq.incrementAndGet();
    }

    @Override
    public FilePutResult put(String seq, Map<String, Object> meta, byte[] data) {
        if (simpleBinWriter == null) {
            throw new UnsupportedOperationException();
        }

        // A lock timeout or any failure inside put0 reaches the caller as a DBOpeException through
        // dataX_lock.
        return dataX_lock(new DoInLock<FilePutResult>() {
            @Override
            public FilePutResult doInLock() {
                return put0(seq, meta, data);
            }
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Appends through the writer, then, if the writer's position moved since the last put, scans
     * the new range into the reader's index.
     */
    private FilePutResultImpl put0(String seq, Map<String, Object> meta, byte[] data) {
        BinWriter.BinPutResult putResult = simpleBinWriter.put(seq, meta, data);

        long before = writeFilePosition.get();
        long after = putResult.filePositionPossible();

        // Equal positions mean nothing new was reported, so the scan is skipped. For example,
        // before 0 and after 620 with a readPosition of 500 from startup scans only 500 to 620.
        if (before != after) {
            try {
                long startTime = System.currentTimeMillis();
                long refresh = simpleBinReader.refresh(before, after);
                // Stores what the reader actually indexed, which can be less than after; the
                // logged refresh - after is then negative, and the next refresh starts from the
                // reader's readPosition anyway.
                writeFilePosition.set(refresh);
                if ((System.currentTimeMillis() - startTime) > printIfExceedTimeMs) {
                    log.info("load all data , from " + before + " > " + refresh + "/" + after + "(" + (refresh - after)
                            + ") , cost: " + Util.costTime(startTime));
                }
            } catch (Exception e) {
                // A failed index refresh surfaces as a DBOpeException even though the append has
                // already happened.
                throw DBOpeException.from(e);
            }
        }

        return new FilePutResultImpl(putResult.seq());
    }

    /**
     * Carries only the seq the record was stored under, which for the generated-key put is how the
     * caller learns the key.
     */
    private static class FilePutResultImpl implements FilePutResult {
        private final String seq;

        public FilePutResultImpl(String seq) {
            this.seq = seq;
        }

        @Override
        public String seq() {
            return seq;
        }
    }

    @Override
    public FilePutResult put(Map<String, Object> meta, byte[] data) {
        if (simpleBinWriter == null) {
            throw new UnsupportedOperationException();
        }

        return dataX_lock(new DoInLock<FilePutResult>() {
            @Override
            public FilePutResult doInLock() {
                // The key is generated inside the exclusive lock, so generated counters increase
                // in the same order as records are appended.
                return put0(seqGen(), meta, data);
            }
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    /**
     * Holds the meta map and a payload array; get fills it with a fresh copy of the payload bytes.
     */
    private static class FileGetResultImpl implements FileGetResult {
        final Map<String, Object> meta;
        final byte[] data;

        public FileGetResultImpl(Map<String, Object> meta, byte[] data) {
            this.meta = meta;
            this.data = data;
        }

        @Override
        public Map<String, Object> meta() {
            return meta;
        }

        @Override
        public byte[] data() {
            return data;
        }
    }

    @Override
    public FileGetResult get(String seq) {
        return dataS_lock(new DoInLock<FileGetResult>() {
            @Override
            public FileGetResult doInLock() {
                // Rows held by the writer are searched first, so a seq found there wins over the
                // reader's index entry.
                if (simpleBinWriter != null) {//writer 不为空， 可以直接从 writeLogFile中读取
                    BinReader.BinMetaGet binMetaGet = simpleBinWriter.get(seq);
                    if (binMetaGet != null) {
                        ByteBuffer byteBuffer = binMetaGet.read();
                        // Copies the bytes from position to limit because the buffer is a view
                        // over the scanned row's array.
                        byte[] data = new byte[byteBuffer.limit() - byteBuffer.position()];
                        byteBuffer.get(data);

                        return new FileGetResultImpl(binMetaGet.binMeta().getData(), data);
                    }
                }

                // Falls back to the reader's index; an unknown seq yields null rather than an
                // exception.
                BinReader.BinMetaGet binMetaGet = simpleBinReader.get(seq);

                if (binMetaGet == null) {
                    return null;
                }

                // For a reader entry this may open the file and read the row from disk.
                ByteBuffer byteBuffer = binMetaGet.read();
                byte[] data = new byte[byteBuffer.limit() - byteBuffer.position()];
                byteBuffer.get(data);

                return new FileGetResultImpl(binMetaGet.binMeta().getData(), data);
            }
        }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // Both parts are closed even if the first fails; when both throw an IOException, only the
        // reader's is rethrown, the writer's being logged.
        Exception exception = null;
        try {
            if (simpleBinWriter != null) {
                simpleBinWriter.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            exception = e;
        }

        try {
            simpleBinReader.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            exception = e;
        }

        if (exception != null) {
            throw DBOpeException.from(exception);
        }
    }

    /**
     * acquire returns null when the wait runs out; try-with-resources skips closing a null
     * resource, and the TimeoutException, like any exception from the callback, is wrapped by
     * DBOpeException.from.
     */
    private <T> T dataX_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try (ReleasableLock dataXLock = this.dataXLock.acquire(time, unit)) {
            if (dataXLock == null) {
                throw new TimeoutException("timeout: " + time);
            } else {
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }

    /**
     * Same pattern as dataX_lock on the read side, so several gets can run together but not
     * alongside a put.
     */
    private <T> T dataS_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try (ReleasableLock dataSLock = this.dataSLock.acquire(time, unit)) {
            if (dataSLock == null) {
                throw new TimeoutException("timeout: " + time);
            } else {
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }


    /**
     * Looks up a record by seq and returns a handle for its metadata and payload, or null when
     * absent.
     */
    private interface BinReader {
        BinMetaGet get(String seq);

        interface BinMetaGet {
            BinMeta binMeta();

            ByteBuffer read();

            void close();
        }
    }

    private interface BinWriter extends Closeable {
        BinPutResult put(String seq, Map<String, Object> meta, byte[] data);

        interface BinPutResult {
            String seq();

            /**
             * 结果为可能的文件位置
             */
            long filePositionPossible();
        }
    }

    /**
     * Appends rows to the translog and answers lookups from the rows the translog holds in memory.
     */
    private static class SimpleBinWriter implements BinWriter, BinReader {
        private final MixedTransLogImpl mixedTransLog;

        public SimpleBinWriter(String tag, String filePath, TransLogConfig transLogConfig) {
            mixedTransLog = new MixedTransLogImpl(tag, filePath, transLogConfig);
        }

        @Override
        public BinPutResult put(String seq, Map<String, Object> meta, byte[] data) {
            BinMeta binMeta = new BinMeta();
            binMeta.setSeq(seq);
            binMeta.setData(meta);

            // The buffer is allocated at exactly the encoded size, so its whole backing array is
            // the row.
            ByteBuffer byteBuffer = BinFormat.write(binMeta, data);
            mixedTransLog.append(byteBuffer.array());

            // Reports the translog's write position after this append, which put0 compares with
            // the position already indexed.
            return new BinPutResultImpl(seq, mixedTransLog.getWritePosition());
        }

        @Override
        public void close() throws IOException {
            mixedTransLog.close();
        }

        static class BinPutResultImpl implements BinPutResult {
            private final String seq;
            final long writePosition;

            public BinPutResultImpl(String seq, long writePosition) {
                this.seq = seq;
                this.writePosition = writePosition;
            }

            @Override
            public String seq() {
                return seq;
            }

            @Override
            public long filePositionPossible() {
                return writePosition;
            }
        }

        static class SharedBinMetaGetImpl implements BinMetaGet {
            final BinFormat.SharedBufferBinMeta sharedBufferBinMeta;

            public SharedBinMetaGetImpl(BinFormat.SharedBufferBinMeta sharedBufferBinMeta) {
                this.sharedBufferBinMeta = sharedBufferBinMeta;
            }

            @Override
            public BinMeta binMeta() {
                return sharedBufferBinMeta;
            }

            @Override
            public ByteBuffer read() {
                return sharedBufferBinMeta.getByteBuffer();
            }

            /**
             * Nothing to release: the payload is a view over the scanned row's array.
             */
            @Override
            public void close() {
            }
        }

        @Override
        public BinMetaGet get(String seq) {
            // Decodes every row held in memory, then walks the list from the end so the most
            // recently appended row for seq is returned when a key was written more than once; the
            // cost grows with the number of rows in memory.
            List<BinFormat.SharedBufferBinMeta> sharedBufferBinMetaList = new ArrayList<>();

            mixedTransLog.scanOnMemory(new SequenceFile.AdvancedSequenceRowListener() {
                @Override
                public void onRow(byte[] row, int offset, int length, long startPosition, long endPosition) {
                    BinFormat.SharedBufferBinMeta sharedBufferBinMeta = BinFormat.readFromMemory0(ByteBuffer.wrap(row, offset, length));
                    sharedBufferBinMetaList.add(sharedBufferBinMeta);
                }
            });

            int size = sharedBufferBinMetaList.size();
            for (int i = size - 1; i >= 0; i--) {
                BinFormat.SharedBufferBinMeta sharedBufferBinMeta = sharedBufferBinMetaList.get(i);
                if (sharedBufferBinMeta.getSeq().equals(seq)) {
                    return new SharedBinMetaGetImpl(sharedBufferBinMeta);
                }
            }

            return null;
        }
    }

    private static class SimpleBinReader implements Closeable, BinReader {
        private static final Logger log = LoggerFactory.getLogger(SimpleBinReader.class);
        private final SequenceFileImpl sequenceFile;
        /**
         * One entry per seq; a later row with the same seq replaces the earlier one during
         * refresh.
         */
        private final ConcurrentSkipListMap<String, BinMetaRef> binMetaRefMap = new ConcurrentSkipListMap<>(Comparator.naturalOrder());
        /**
         * When false, the index keeps only offsets and lengths, and each lookup parses the JSON
         * again from disk.
         */
        final boolean metaInMemory;
        /**
         * End position of the last indexed row; refresh never scans below it.
         */
        private volatile long readPosition;

        public SimpleBinReader(String tag, String filePath) {
            this(tag, filePath, true, true);
        }

        public SimpleBinReader(String filePath) {
            this("bin", filePath);
        }

        public SimpleBinReader(String tag, String filePath, boolean metaInMemory, boolean load) {
            this.metaInMemory = metaInMemory;
            sequenceFile = new SequenceFileImpl(tag, filePath, 1024 * 1024 * 1024, true);

            // With load false the index starts empty and readPosition at 0, so rows already in the
            // file become visible only when a later refresh covers them.
            if (load) {
                try {
                    long startTime = System.currentTimeMillis();
                    readPosition = refresh(0, sequenceFile.getWritePosition());
                    log.info(filePath + " , load all data (0 > " + readPosition + ") , size: " + binMetaRefMap.size()
                            + " , cost: " + Util.costTime(startTime));
                } catch (Exception e) {
                    // The sequence file is closed before rethrowing, since a failed constructor
                    // leaves no object on which close could be called.
                    try {
                        sequenceFile.close();
                    } catch (Exception e1) {
                        log.error(e1.getMessage(), e1);
                    }
                    throw Util.convert2RuntimeException(e);
                }
            }
        }

        long refresh(long start, long end) throws Exception {
            AtomicLong scanPosition = new AtomicLong(-1);

            // Clamping both ends to readPosition keeps rows from being indexed twice; readPosition
            // 800 with start 0 and end 600 gives from 800 and to 800, an empty range.
            long from = Math.max(readPosition, start);
            long to = Math.max(readPosition, end);

            sequenceFile.advancedScan(from, to, new SequenceFile.AdvancedSequenceRowListener() {
                @Override
                public void onRow(byte[] row, int offset, int length, long startPosition, long endPosition) {
                    BinMeta bm = BinFormat.read(ByteBuffer.wrap(row, offset, length));

                    // An empty row cannot be parsed into a record and aborts the whole scan.
                    if (bm == null) {
                        throw DBOpeException.from("data error");
                    }

                    BinMetaRef binMetaRef = new BinMetaRef();
                    binMetaRef.setSeq(bm.getSeq());
                    binMetaRef.setStartPosition(startPosition);
                    binMetaRef.setEndPosition(endPosition);
                    if (metaInMemory) {
                        binMetaRef.setData(bm.getData());
                    }
                    binMetaRef.setJsonLength(bm.getJsonLength());
                    binMetaRef.setBinLength(bm.getBinLength());

                    binMetaRefMap.put(binMetaRef.getSeq(), binMetaRef);

                    scanPosition.set(endPosition);
                }
            });

            // -1 means no row was seen, which leaves readPosition where it was.
            readPosition = scanPosition.get() > -1 ? scanPosition.get() : readPosition;

            return readPosition;
        }

        @Override
        public void close() throws IOException {
            sequenceFile.close();
            binMetaRefMap.clear();
        }

        /**
         * 轻量化meta数据，常驻内存，只有byte[]需要时才从磁盘加载
         */
        @Data
        static class BinMetaRef extends BinMeta {
            private long startPosition;
            private long endPosition;

            public BinMetaRef() {
            }
        }

        /**
         * Lazy handle for an indexed row: it reads the row from the file only when metadata or
         * payload are needed, then caches the buffer.
         */
        class BinMetaGetImpl implements BinMetaGet {
            final long startPosition;
            final long endPosition;
            ByteBuffer buffer;
            BinMeta binMeta;

            public BinMetaGetImpl(BinMetaRef binMetaRef) {
                this.endPosition = binMetaRef.getEndPosition();
                this.startPosition = binMetaRef.getStartPosition();
                if (metaInMemory) {
                    this.binMeta = binMetaRef;
                }
            }

            @Override
            public BinMeta binMeta() {
                // With metaInMemory the ref itself serves as metadata; otherwise the row is read
                // and parsed once, and the buffer is kept for read().
                if (binMeta == null) {
                    buffer = read0();
                    binMeta = BinFormat.read(buffer);
                }

                return binMeta;
            }

            public ByteBuffer read0() {
                // Row length from the indexed start and end offsets; a zero-length row gives an
                // empty buffer.
                int length = (int) (endPosition - startPosition);

                if (length == 0) {
                    return ByteBuffer.allocate(0);
                }

                File file = new File(sequenceFile.filePath());
                try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                    fileChannel.position(startPosition);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(length);
                    fileChannel.read(byteBuffer);
                    byteBuffer.flip();
                    // Skips the row header so the buffer starts at the JSON length field that
                    // BinFormat.read expects.
                    byteBuffer.position(BinFormat.V_LENGTH);

                    return byteBuffer;
                } catch (IOException e) {
                    throw DBOpeException.from(e);
                }
            }

            @Override
            public ByteBuffer read() {
                binMeta();
                if (buffer == null) {
                    buffer = read0();
                }

                // A duplicate lets each call set its own position and limit without disturbing the
                // cached buffer. With jsonLength 20 and binLength 100, the payload spans bytes 32
                // to 132.
                ByteBuffer byteBuffer = buffer.duplicate();
                // row header, then json length and bin length, then json
                byteBuffer.position(3 * BinFormat.V_LENGTH + binMeta.jsonLength);
                byteBuffer.limit(byteBuffer.position() + binMeta.binLength);
                return byteBuffer;
            }

            @Override
            public void close() {
                // Drops the cached buffer and metadata, so a later binMeta() reads the row from
                // disk again.
                buffer.clear();
                buffer = null;
                binMeta = null;
            }
        }

        @Override
        public BinMetaGet get(String seq) {
            // Only the index is consulted; a seq not yet covered by refresh returns null even if
            // its row is in the file.
            BinMetaRef binMetaRef = binMetaRefMap.get(seq);

            if (binMetaRef == null) {
                return null;
            }

            return new BinMetaGetImpl(binMetaRef);
        }
    }

    /**
     * Callback run by dataX_lock or dataS_lock while the lock is held; its result is returned to
     * the caller.
     */
    private interface DoInLock<T> {
        T doInLock();
    }

    @Data
    private static class BinMeta implements Model {
        private String seq;
        private Map<String, Object> data;
        /**
         * Byte counts of the JSON and payload parts, set by BinFormat.read and copied into the
         * index; read() uses them to find the payload.
         */
        int jsonLength;
        int binLength;

        public BinMeta() {
        }
    }

    /**
     * Encodes a record as a 4-byte JSON length, a 4-byte payload length, the UTF-8 JSON of the
     * BinMeta, then the payload bytes.
     */
    private static final class BinFormat {
        public static final int V_LENGTH = 4;

        @Data
        static class SharedBufferBinMeta extends BinMeta {
            private ByteBuffer byteBuffer;

            public SharedBufferBinMeta() {
            }
        }

        /**
         * Parses a row that stays in memory: the payload is not copied, and the result carries a
         * view over the same array. An empty row yields null.
         */
        public static SharedBufferBinMeta readFromMemory0(ByteBuffer byteBuffer) {
            int position = byteBuffer.position();
            int limit = byteBuffer.limit();

            if ((limit - position) == 0) {
                return null;
            }

            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();
            byte[] strBytes = new byte[jsonLength];

            byteBuffer.get(strBytes);

            int dataEndPosition = byteBuffer.position() + binLength;
            byteBuffer.position(dataEndPosition);

            String json = new String(strBytes, StandardCharsets.UTF_8).trim();
            SharedBufferBinMeta binMeta = JSONAccessor.impl().read(json, SharedBufferBinMeta.class);

            ByteBuffer payload = byteBuffer.duplicate();
            // Positions are absolute from the row start; with the row at offset 0, jsonLength 30
            // and binLength 50, the payload view spans 38 to 88.
            payload.position(position + 2 * V_LENGTH + jsonLength);
            payload.limit(position + 2 * V_LENGTH + jsonLength + binLength);
            binMeta.setByteBuffer(payload);

            return binMeta;
        }

        public static BinMeta read(ByteBuffer byteBuffer) {
            int position = byteBuffer.position();
            int limit = byteBuffer.limit();

            if ((limit - position) == 0) {
                return null;
            }

            int jsonLength = byteBuffer.getInt();
            int binLength = byteBuffer.getInt();
            byte[] strBytes = new byte[jsonLength];

            byteBuffer.get(strBytes);

            String json = new String(strBytes, StandardCharsets.UTF_8).trim();
            // Reading the payload bytes leaves the buffer positioned after the row's payload; the
            // returned BinMeta holds only the parsed fields and the two lengths.
            byte[] bytes = new byte[binLength];
            byteBuffer.get(bytes);

            BinMeta binMeta = JSONAccessor.impl().read(json, BinMeta.class);
            binMeta.setJsonLength(jsonLength);
            binMeta.setBinLength(binLength);
            return binMeta;
        }

        public static ByteBuffer write(BinMeta binMeta, byte[] data) {
            byte[] metaBytes = JSONAccessor.impl().format(binMeta).getBytes(StandardCharsets.UTF_8);
            // With 25 bytes of JSON and 100 of data this allocates 133 bytes, the two length
            // fields taking 2 * V_LENGTH = 8.
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 * V_LENGTH + metaBytes.length + data.length);
            byteBuffer.putInt(metaBytes.length);
            byteBuffer.putInt(data.length);
            byteBuffer.put(metaBytes);
            byteBuffer.put(data);

            return byteBuffer;
        }
    }
}
