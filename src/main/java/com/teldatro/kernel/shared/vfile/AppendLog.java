/*
 * Stores byte rows in one append-only file behind a 1024-byte header. Each row is framed as a
 * 4-byte length, the payload and an 8-byte CRC32 of length plus payload. AppendLogFileImpl writes
 * rows straight to a RandomAccessFile at its tracked write position and reads them back with scan,
 * or with a bounded advancedScan that also reports each row's file offsets. BufferedAppendLogImpl
 * builds framed rows in a heap buffer and hands whole batches to the base class's appendDirect,
 * which rechecks every CRC before writing and then syncs. StringLogImpl groups strings into
 * fixed-size batches, serializes and compresses each batch, and stores it as one row of a buffered
 * log.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.ByteSize;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.DataCorruptAssert;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closeable contract for a byte-row log; in both implementations close first syncs a writable log,
 * then releases the file.
 */
public interface AppendLog extends Closeable {

    /**
     * Both implementations return the encoded row length, the payload plus 12 framing bytes,
     * rather than a file offset; callers that need offsets, as StringLogImpl does, add these
     * lengths to the write position at open.
     */
    long append(byte[] buffer);

    /**
     * 提交
     */
    default void commit() {
        // Commit and fsync mean the same here; BufferedAppendLogImpl overrides both so that either
        // one writes its pending batch first.
        fsync();
    }

    /**
     * 刷盘
     */
    void fsync();

    /**
     * 空余空间大小
     *
     * @return -
     */
    @Deprecated
    int freeSize();

    /**
     * 空余空间大小
     *
     * @return -
     */
    long freeSize4G();


    /**
     * 扫描 每一行
     *
     * @param rowListener 扫描监听器
     */
    void scan(RowListener rowListener);

    String filePath();

    /**
     * 高级扫描: 带有偏移量
     *
     * @param start 开始
     * @param end   结束
     */
    void advancedScan(long start, long end, AdvancedRowListener advancedRowListener);

    /**
     * Default false; AppendLogFileImpl answers from the flag stored in its file header instead.
     */
    default boolean compressed() {
        return false;
    }

    /**
     * Settings for BufferedAppendLogImpl: walIntervalMs is the commit interval, walBufferSizeMb
     * the batch buffer size, walDiskSizeMb the file capacity that freeSize measures against, and
     * compressed the flag written into a new file's header.
     */
    @Data
    class AppendLogConf implements Model {
        private int walIntervalMs = 100;
        private int walBufferSizeMb = 10;
        private long walDiskSizeMb = 1024;
        private boolean compressed = true;
    }


    /**
     * Holds framed rows in a heap buffer and writes them in batches; a commit writes the buffer
     * through appendDirect, syncs the file and starts a new buffer. Commits happen when a row
     * would not fit, when the interval has passed at an append, or on commit, fsync and close. No
     * timer runs, so pending rows are flushed only when some caller invokes the log, for example
     * with an empty append.
     */
    final class BufferedAppendLogImpl extends AppendLogFileImpl {
        private final AppendLogConf appendLogConf;
        /**
         * Pending rows occupy [0, position); a fresh buffer replaces it after each commit, and it
         * is set to null on close.
         */
        private ByteBuffer byteBuffer;
        /**
         * Time of the last commit; starting at 0, it makes the first append commit (an empty no-op
         * write) and restart the interval clock.
         */
        private long commitTime;
        private final long intervalMilli;
        /**
         * Rows added since the last commit; the empty-input path commits only when this is
         * positive.
         */
        private int commitRowCount;
        private volatile boolean closed = false;


        public BufferedAppendLogImpl(String tag, String filePath, AppendLogConf appendLogConf) {
            // The file capacity is walDiskSizeMb times ByteSize.mb and must stay within the base
            // class's 4294967296-byte limit; this log is always opened writable.
            super(tag, filePath, ByteSize.mb * appendLogConf.getWalDiskSizeMb(), false, appendLogConf.isCompressed());
            this.appendLogConf = appendLogConf;
            // Each framed row, payload plus 12 bytes, has to fit in this buffer, since a commit
            // only empties the buffer and never splits a row.
            this.byteBuffer = ByteBuffer.allocate(ByteSize.mb * appendLogConf.getWalBufferSizeMb());
            // Floors the interval at 10 ms, so with walIntervalMs 0 an interval-triggered commit
            // still waits until more than 10 ms have passed since the last one.
            this.intervalMilli = Math.max(appendLogConf.getWalIntervalMs(), 10);
        }


        @Override
        public synchronized long append(byte[] bytes) {
            return append0(bytes, null);
        }

        /**
         * Receives a buffer positioned on the stored payload, with the 4-byte length and the
         * 8-byte CRC left out.
         */
        interface RowCapture {
            void capture(ByteBuffer byteBuffer);
        }


        /**
         * Frames the payload, commits first when the row would not fit or the interval has passed,
         * then copies the row into the buffer and returns its framed length. Example: with
         * walIntervalMs 100 and a commit at time 1000, a 5-byte row at 1050 just goes into the
         * buffer and returns 17, while one at 1101 first writes and syncs the earlier rows.
         */
        private long append0(byte[] bytes, RowCapture rowCapture) {
            // A null or empty payload writes nothing and returns 0; it acts as a tick that commits
            // pending rows once the interval has passed.
            if (bytes == null || bytes.length == 0) {
                if (System.currentTimeMillis() - commitTime > intervalMilli
                        && commitRowCount > 0
                        && !closed) {
                    commit();
                }
                return 0;
            }
            // Checked after the empty-input path, so a tick after close quietly returns 0 while a
            // real row throws.
            if (closed) {
                throw new IllegalStateException("closed: " + filePath());
            }
            byte[] rowBufferCache = construct(bytes);
            // The commit comes before the put so a row never spans two batches; after a pause, the
            // earlier rows are written and this row starts the new batch.
            if (byteBuffer.limit() - byteBuffer.position() < rowBufferCache.length
                    || System.currentTimeMillis() - commitTime > intervalMilli) {
                commit();
            }
            commitRowCount++;
            final int startPos = byteBuffer.position();
            byteBuffer.put(rowBufferCache);
            final int endPos = byteBuffer.position();

            // 只暴露行数据部分, 去掉长度和校验和
            if (rowCapture != null) {
                // A duplicate shares the bytes but has its own position and limit, so narrowing it
                // leaves the write position alone; because commits allocate a new buffer instead
                // of clearing this one, the captured bytes are not overwritten later.
                ByteBuffer buffer = byteBuffer.duplicate();
                buffer.position(startPos + AppendLogFileImpl.ROW_LENGTH);
                buffer.limit(endPos - AppendLogFileImpl.CHECK_SUM_LENGTH);
                rowCapture.capture(buffer);
            }
            return rowBufferCache.length;
        }

        /**
         * Package-level entry that passes a RowCapture, which receives a view of the payload
         * inside the batch buffer right after it is stored.
         */
        long appendInternal(byte[] bytes, RowCapture rowCapture) {
            return append0(bytes, rowCapture);
        }

        @Override
        public synchronized void commit() {
            fsync();
        }

        /**
         * Writes and syncs the pending batch, then resets the buffer, the clock and the row count;
         * if the write or the sync throws, the reset is skipped and the rows stay pending.
         */
        @Override
        public synchronized void fsync() throws DBOpeException {
            fsync0();
            this.byteBuffer = ByteBuffer.allocate(ByteSize.mb * appendLogConf.getWalBufferSizeMb());
            this.commitTime = System.currentTimeMillis();
            this.commitRowCount = 0;
        }

        /**
         * An empty buffer skips both the write and the disk sync; appendDirect rechecks the CRC of
         * every row in the batch before anything reaches the file.
         */
        private void fsync0() {
            if (byteBuffer.position() == 0) {
                return;
            }
            try {
                super.appendDirect(byteBuffer.array(), 0, byteBuffer.position());
                super.fsync();
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Counts pending bytes as used, since they will land at the current write position.
         * Example: 1,000,000 free in the file with 300 bytes buffered reports 999,700.
         */
        @Override
        public int freeSize() {
            return super.freeSize() - byteBuffer.position();
        }


        @Override
        public long freeSize4G() {
            return super.freeSize4G() - byteBuffer.position();
        }

        /**
         * Later calls return at once; the file is closed and the log marked closed even when the
         * final commit throws, and that exception still propagates.
         */
        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            try {
                fsync();
            } finally {
                super.close();
                closed = true;
                byteBuffer = null;
            }

        }
    }

    /**
     * 滚动日志记录:
     * <p>
     * 缺点：不支持随机写入, 只能滚动日志
     */
    class AppendLogFileImpl implements AppendLog {
        private static final Logger log = LoggerFactory.getLogger(AppendLogFileImpl.class);
        /**
         * Bytes kept for the header at the start of the file; reads start here, and freeSize
         * subtracts it once more from the capacity.
         */
        private static final int RESERVE_SIZE = 1024;
        /**
         * Framing sizes: a 4-byte length before the payload and an 8-byte CRC32 value after it,
         * both big-endian by ByteBuffer's default order.
         */
        static final int CHECK_SUM_LENGTH = 8;
        static final int ROW_LENGTH = 4;
        private final String filePath;
        /**
         * Capacity used only by freeSize and freeSize4G; appendDirect does not compare writes
         * against it.
         */
        private final long size;
        private RandomAccessFile accessFile = null;
        /**
         * File offset of the next row; every write seeks here first, so scans that move the
         * channel do not disturb appends.
         */
        private long writePosition;
        private final boolean readonly;
        private volatile boolean closed;
        private final FileHead fileHead;


        /**
         * Read-only open of an existing file with size 0; a missing file fails, since mode r
         * cannot create one.
         */
        public AppendLogFileImpl(String tag, String path) {
            this(tag, path, 0L, true);
        }

        /**
         * Writable open that creates the file when it is absent, with the compressed flag off.
         */
        public AppendLogFileImpl(String tag, String path, long size) {
            this(tag, path, size, false);
        }

        public AppendLogFileImpl(String tag, String path, long size, boolean readonly) {
            this(tag, path, size, readonly, false);
        }

        public AppendLogFileImpl(String tag, String path, long size, boolean readonly, boolean compressed) {
            if (Util.isEmpty(tag)) {
                throw new IllegalArgumentException("tag: " + tag);
            }
            if (Util.isEmpty(path)) {
                throw new IllegalArgumentException("path: " + path);
            }
            // Rejects capacities above 2^32 bytes, 4 GiB; zero and negative sizes pass.
            if (size > 4294967296L) {
                throw new IllegalArgumentException("cannot exceed max file size: 4294967296");
            }
            this.filePath = path;
            this.size = size;
            this.readonly = readonly;
            final String mode = this.readonly ? "r" : "rw";
            try {
                File file = new File(filePath);
                // A new file gets a 1024-byte header written and forced to disk before any row.
                // Rows start at RESERVE_SIZE, the same 1024 that FileHead.SIZE fixes.
                if (!file.exists()) {
                    accessFile = new RandomAccessFile(filePath, mode);
                    FileChannel channel = accessFile.getChannel();
                    fileHead = new FileHead(filePath, tag, compressed);
                    //写入
                    ByteBuffer buffer = new FileHeadFormat(fileHead).write();
                    // Wraps the whole backing array rather than the buffer, whose position sits
                    // after the flag byte, so all 1024 header bytes are written.
                    channel.write(ByteBuffer.wrap(buffer.array()));
                    channel.force(true);
                    writePosition = RESERVE_SIZE;

                } else {
                    // An existing file has its first 1024 bytes parsed as the header, and appends
                    // resume at the file's current length.
                    accessFile = new RandomAccessFile(filePath, mode);
                    FileChannel channel = accessFile.getChannel();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(RESERVE_SIZE);
                    channel.read(byteBuffer);
                    byteBuffer.flip();
                    fileHead = FileHeadFormat.read(byteBuffer);
                    assert fileHead != null;
                    // The tag must match the one given when the file was created; StringLogImpl
                    // always uses log.
                    if (!tag.equals(fileHead.getTag())) {
                        throw new IllegalStateException("file\u4e0d\u5408\u6cd5: " + filePath);
                    }
                    accessFile.seek(accessFile.length());
                    writePosition = accessFile.length();
                }
            } catch (Exception e) {
                // The partly opened file is closed before rethrowing; a failure while closing
                // still reports the original cause, wrapped in DBOpeException.
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException ex) {
                        throw DBOpeException.from(e);
                    }
                }
                throw DBOpeException.from(e);
            }
        }

        @Override
        public synchronized long append(byte[] bytes) {
            // Frames the payload and writes it at once without syncing; it reaches the device only
            // after a later fsync or close.
            byte[] row = construct(bytes);
            try {
                return appendDirect(row);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        // 直接写Disk
        protected synchronized long appendDirect(byte[] bytes) throws IOException {
            return appendDirect(bytes, 0, bytes.length);
        }

        // 直接写Disk
        protected synchronized long appendDirect(byte[] bytes, int offs, int len) throws IOException {
            if (readonly) {
                throw DBOpeException.from("the file is readonly: " + this.filePath);
            }
            // Validation runs before the seek, so a batch with a bad row leaves the log untouched
            // and is dumped instead.
            validateChecksum(bytes, offs, len);
            accessFile.seek(writePosition);
            accessFile.write(bytes, offs, len);
            // The position advances by the bytes written; on a fresh file, one 17-byte row moves
            // it from 1024 to 1041.
            writePosition += len;
            return len;
        }

        /**
         * CRC错误的时候需要dump文件,避免文件不可恢复!
         *
         * @param bytes  数据
         * @param offset 起始位置
         * @param size   长度
         */
        private void validateChecksum(byte[] bytes, int offset, int size) {
            // Walks the batch row by row: read the length, jump past the payload to the stored
            // CRC, recompute it, then move to the next row. Example: two 17-byte rows give
            // rowOffset 0, then 17, then 34, which equals the limit and ends the loop.
            try {
                DataCorruptAssert.assertTrue(bytes.length > 0);
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, offset, size);
                int rowOffset = 0;
                for (; ; ) {
                    int rowLength = byteBuffer.getInt();
                    byteBuffer.position(rowOffset + ROW_LENGTH + rowLength);
                    long checksum = byteBuffer.getLong();
                    CRC32 crc32 = new CRC32();
                    // The CRC is computed from rowOffset relative to the array, not from offset.
                    // This only lines up with the buffer's rows when offset is 0, as every caller
                    // passes it.
                    crc32.update(bytes, rowOffset, ROW_LENGTH + rowLength);
                    long doChecksum = crc32.getValue();
                    if (doChecksum != checksum) {
                        throw new IllegalStateException("\u884c\u6570\u636e\u4e0d\u5bf9: " + checksum + "," + doChecksum);
                    }
                    rowOffset = rowOffset + ROW_LENGTH + rowLength + CHECK_SUM_LENGTH;
                    if (rowOffset >= byteBuffer.limit()) {
                        break;
                    }
                    byteBuffer.position(rowOffset);
                }
            } catch (Exception e) {
                // Any failure, including a truncated row that underflows the buffer, writes the
                // batch to a side file named after the log plus .checksum.error, replacing any
                // earlier dump, then logs and throws.
                File file = new File(filePath + ".checksum.error");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // dump the data
                    fileOutputStream.write(bytes, offset, size);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }

        /**
         * 编码 --> LENGTH | BUFFER | CRC
         *
         * @param bytes BUFFER
         * @return Codec
         */
        protected final byte[] construct(byte[] bytes) {
            // Example: a 5-byte payload becomes 17 bytes: length 5 in bytes 0-3, the payload in
            // 4-8, and in 9-16 the CRC32 of bytes 0-8 stored as a long.
            int rowLength = bytes.length;
            ByteBuffer rowByteBuffer = ByteBuffer.allocate(ROW_LENGTH + rowLength + CHECK_SUM_LENGTH);
            rowByteBuffer.putInt(rowLength);
            rowByteBuffer.put(bytes);
            CRC32 crc32 = new CRC32();
            // The CRC covers the length prefix as well as the payload, so a damaged length is
            // caught too.
            crc32.update(rowByteBuffer.array(), 0, ROW_LENGTH + rowLength);
            long checksum = crc32.getValue();
            rowByteBuffer.putLong(checksum);
            return rowByteBuffer.array();
        }


        @Override
        public synchronized int freeSize() {
            // Capacity minus used bytes minus one more RESERVE_SIZE. Example: size 1,048,576 on a
            // fresh file, write position 1024, gives 1,046,528.
            return (int) (this.size - this.writePosition - RESERVE_SIZE);
        }

        @Override
        public long freeSize4G() {
            return this.size - this.writePosition - RESERVE_SIZE;
        }


        @Override
        public final synchronized void scan(RowListener rowListener) {
            try {
                scan0(rowListener);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Reads rows from offset 1024 to the end of the file: the length prefix, then the rest of
         * the row into a buffer sized for length, payload and CRC, then a CRC check before the
         * listener gets offset 4. Only rows already in the file are seen; rows still held in a
         * BufferedAppendLogImpl buffer are not.
         */
        private void scan0(RowListener rowListener) throws IOException {
            FileChannel channel = accessFile.getChannel();
            channel.position(RESERVE_SIZE);
            ByteBuffer byteBuffer = ByteBuffer.allocate(ROW_LENGTH);
            int rowLength = 0;
            ByteBuffer rowByteBuffer = null;
            try {
                int read;
                while ((read = channel.read(byteBuffer)) != -1) {
                    // A partial length prefix at the end counts as a damaged file, not as the end
                    // of data.
                    if (read != ROW_LENGTH) {
                        throw DBOpeException.from("\u6587\u4ef6\u9519\u8bef!!! : " + filePath);
                    }
                    byteBuffer.flip();
                    rowLength = byteBuffer.getInt();
                    // A new array for each row, so the listener may keep the buffer it receives.
                    rowByteBuffer = ByteBuffer.allocate(ROW_LENGTH + rowLength + CHECK_SUM_LENGTH);
                    rowByteBuffer.put(byteBuffer.array());
                    channel.read(rowByteBuffer);
                    rowByteBuffer.flip();
                    ByteBuffer slice = rowByteBuffer.slice();
                    slice.position(ROW_LENGTH + rowLength);
                    long checksum = slice.getLong();
                    CRC32 crc32 = new CRC32();
                    crc32.update(rowByteBuffer.array(), 0, ROW_LENGTH + rowLength);
                    long doChecksum = crc32.getValue();
                    if (doChecksum != checksum) {
                        throw new IllegalStateException("\u884c\u6570\u636e\u4e0d\u5bf9: " + checksum + "," + doChecksum);
                    }
                    rowListener.onRow(rowByteBuffer.array(), ROW_LENGTH, rowLength);
                    byteBuffer = ByteBuffer.allocate(ROW_LENGTH);
                }
                // Puts the channel back at the write position once the whole file has been read.
                channel.position(writePosition);
            } catch (Exception e) {
                // Logs where reading stopped and the framed size of the failing row before
                // rethrowing.
                log.warn("file read position: " + channel.position() + ", file size: " + channel.size() + ", row: " + (ROW_LENGTH + rowLength));
                log.error(e.getMessage(), e);
                throw DBOpeException.from(e);
            }
        }

        @Override
        public synchronized void advancedScan(long start, long end, AdvancedRowListener advancedRowListener) {
            try {
                advancedScan0(start, end, advancedRowListener);
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        /**
         * Loops because one channel read may return fewer bytes than asked; end of file before the
         * buffer is full throws EOFException.
         */
        private static void readFully(FileChannel ch, ByteBuffer buf) throws IOException {
            while (buf.hasRemaining()) {
                int n = ch.read(buf);
                if (n < 0) {
                    throw new EOFException("Unexpected EOF");
                }
            }
        }

        // buf 需支持边界flip: 返回时 buf.position=0, buf.limit=cap,且可写 cap 字节
        private static ByteBuffer ensureCapacity(ByteBuffer buf, int cap) {
            // Contents are not kept, so the buffer serves only the next read. Example: capacity
            // 65,536 and a 100,000-byte row give a new 131,072-byte buffer limited to 100,000,
            // while a 500-byte row reuses the old one limited to 500.
            if (buf.capacity() >= cap) {
                buf.clear();      // position=0, limit=capacity
                buf.limit(cap);   // 只读到 cap
                return buf;
            }
            // 扩容：至少翻倍，避免频繁重建
            int newCap = Math.max(cap, buf.capacity() * 2);
            ByteBuffer grown = ByteBuffer.allocate(newCap);
            grown.clear();
            grown.limit(cap);
            return grown;
        }

        /**
         * Reads rows from start, raised to at least 1024, and stops before the first row that ends
         * past end; start must sit on a row boundary, since its first four bytes are read as a
         * length. Example: rows at 1024-1041 and 1041-1058 with end 1050 deliver only the first,
         * reported with positions 1024 and 1041.
         */
        private void advancedScan0(long start, long end, AdvancedRowListener advancedRowListener) throws IOException {
            final FileChannel channel = accessFile.getChannel();
            start = Math.max(RESERVE_SIZE, start);

            final ByteBuffer lenBuf = ByteBuffer.allocate(ROW_LENGTH);
            ByteBuffer rowBuf = ByteBuffer.allocate(64 * 1024);         // 预估一个初始容量
            final ByteBuffer tailBuf = ByteBuffer.allocate(CHECK_SUM_LENGTH);
            final CRC32 crc = new CRC32();

            int rowLength = 0;
            channel.position(start);
            try {
                long rowStartPos = channel.position();

                int n;
                // 固定 4 字节长度
                while ((n = channel.read(lenBuf)) != -1) {
                    if (n != ROW_LENGTH) {
                        throw DBOpeException.from("\u6587\u4ef6\u9519\u8bef!!! : " + filePath);
                    }
                    lenBuf.flip();
                    rowLength = lenBuf.getInt();

                    // 读 payload
                    rowBuf = ensureCapacity(rowBuf, rowLength);
                    readFully(channel, rowBuf);
                    rowBuf.flip();

                    // 读 8 字节校验
                    tailBuf.clear();
                    readFully(channel, tailBuf);
                    tailBuf.flip();
                    long checksum = tailBuf.getLong();

                    // 取行末位置
                    long rowEndPos = channel.position();

                    // The end test comes after the row is read but before its CRC is checked, so a
                    // row beyond the range is never verified or reported.
                    if (rowEndPos > end) {
                        return;
                    }

                    // CRC：只对 lenBuf + payload 计算
                    crc.reset();
                    crc.update(lenBuf.array(), 0, ROW_LENGTH);
                    // After the flip, position is 0; hashing the length bytes and then the payload
                    // gives the same CRC32 as construct computed over both together.
                    crc.update(rowBuf.array(), rowBuf.position(), rowLength);
                    long doChecksum = crc.getValue();

                    if (doChecksum != checksum) {
                        throw new IllegalStateException("\u884c\u6570\u636e\u4e0d\u5bf9: " + checksum + "," + doChecksum);
                    }

                    // 暴露 payload（供 onRow 消费）
                    advancedRowListener.onRow(rowBuf.array(), 0, rowLength, rowStartPos, rowEndPos);
                    rowStartPos = channel.position();
                    lenBuf.clear();
                }

                // 收尾
                channel.position(writePosition);

            } catch (Exception e) {
                log.warn("file read position: " + channel.position() +
                        ", file size: " + channel.size() +
                        ", row: " + (ROW_LENGTH + rowLength));
                log.error(e.getMessage(), e);
                throw DBOpeException.from(e);
            }

        }

        /**
         * Forces file contents and metadata to the storage device through the file descriptor; a
         * read-only log throws instead.
         */
        @Override
        public synchronized void fsync() {
            if (readonly) {
                throw DBOpeException.from("the file is readonly: " + this.filePath);
            }
            try {
                accessFile.getFD().sync();
            } catch (IOException e) {
                throw DBOpeException.from(e);
            }
        }

        @Override
        public String filePath() {
            return this.filePath;
        }

        /**
         * Repeat calls return at once, and a read-only log skips the sync; the file is closed even
         * when the sync throws, and that failure is rethrown as RuntimeException.
         */
        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            try {
                if (!readonly) {
                    fsync();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                accessFile.close();
                closed = true;
            }
        }

        @Override
        public boolean compressed() {
            // The flag is only recorded in the header; rows are stored exactly as appended, and
            // StringLogImpl compresses its rows itself with Util.compress.
            return this.fileHead.compressed == 1;
        }

        /**
         * Offset where the next row goes in the file; rows pending in a BufferedAppendLogImpl
         * buffer are not counted.
         */
        public long getWritePosition() {
            return this.writePosition;
        }

        /**
         * Header record stored in the first 1024 bytes; time is taken when a new file is created,
         * and compressed holds 1 or 0.
         */
        @Data
        static class FileHead {
            public final static int SIZE = 1024;
            private String fileName;
            private String tag;
            private long time;
            private byte compressed;

            FileHead() {
            }

            FileHead(String fileName, String tag) {
                this(fileName, tag, false);
            }

            FileHead(String fileName, String tag, boolean compressed) {
                this.tag = tag;
                this.time = System.currentTimeMillis();
                this.fileName = fileName;
                this.compressed = (byte) (compressed ? 1 : 0);
            }
        }

        /**
         * Header layout: the tag in 32 bytes, the file name in 128, the creation time as an 8-byte
         * long, then the flag byte; the rest of the 1024 bytes stays zero.
         */
        private static final class FileHeadFormat {

            private FileHead fileHead;

            private static final int TAG_LENGTH = 32;
            private static final int FILE_NAME_LENGTH = 128;
            private static final int TIME_LENGTH = 8;

            public FileHeadFormat(FileHead fileHead) {
                this.fileHead = fileHead;
            }

            public FileHeadFormat() {
            }

            /**
             * An empty buffer yields null; otherwise the fields are read in the fixed order above,
             * and trimming strips the leading zero padding that write puts before each string.
             */
            public static FileHead read(ByteBuffer byteBuffer) {
                int position = byteBuffer.position();
                int limit = byteBuffer.limit();
                if (limit - position == 0) {
                    return null;
                }
                byte[] strBytes = new byte[TAG_LENGTH];
                byteBuffer.get(strBytes);
                String tag = new String(strBytes, StandardCharsets.UTF_8).trim();
                strBytes = new byte[FILE_NAME_LENGTH];
                byteBuffer.get(strBytes);
                String fileName = new String(strBytes, StandardCharsets.UTF_8).trim();

                long time = byteBuffer.getLong();
                byte compressed = byteBuffer.get();

                FileHead fileHead = new FileHead();
                fileHead.setTag(tag);
                fileHead.setFileName(fileName);
                fileHead.setTime(time);
                fileHead.setCompressed(compressed);
                return fileHead;
            }

            /**
             * Each string is right-aligned, zeros first and then its bytes, so a 3-byte tag has 29
             * zeros before it; a file name over 128 UTF-8 bytes is rejected.
             */
            public ByteBuffer write() {
                ByteBuffer byteBuffer = ByteBuffer.allocate(FileHead.SIZE);
                byte[] tagBytes = fileHead.getTag().getBytes(StandardCharsets.UTF_8);
                int length = tagBytes.length;
                int i = length;
                for (; i < TAG_LENGTH; i++) {
                    byteBuffer.put((byte) 0);
                }
                byteBuffer.put(tagBytes);
                byte[] fileNameBytes = fileHead.getFileName().getBytes(StandardCharsets.UTF_8);
                length = fileNameBytes.length;
                if (length > FILE_NAME_LENGTH) {
                    throw new IllegalArgumentException("file path is too long: " + FILE_NAME_LENGTH);
                }
                i = length;
                for (; i < FILE_NAME_LENGTH; i++) {
                    byteBuffer.put((byte) 0);
                }
                byteBuffer.put(fileNameBytes);
                //8
                byteBuffer.putLong(fileHead.getTime());
                byteBuffer.put(fileHead.getCompressed());

                return byteBuffer;
            }
        }

    }

    /**
     * 1. 行监听器: 用于读取日志
     */
    interface RowListener {

        /**
         * In scan, buffer holds the whole framed row, offset is 4 and len is the payload length;
         * each row comes in a fresh array.
         */
        void onRow(byte[] buffer, int offset, int len);
    }

    /**
     * The payload arrives at offset 0 in a buffer reused across rows, together with the row's file
     * start and its end just past the CRC.
     */
    interface AdvancedRowListener {

        /**
         * 高级行监听: 附带每个行数据的位置信息.
         *
         * @param buffer        buf
         * @param offset        offset
         * @param len           length
         * @param startPosition start
         * @param endPosition   end
         */
        void onRow(byte[] buffer, int offset, int len, long startPosition, long endPosition);
    }


    /**
     * 字符串化的 AppendLog. 以压缩形式存储到日志文件中
     */
    interface StringLog extends Closeable {

        /**
         * Returns the file offset where the batch holding this string will be written, so all
         * strings of one batch share a position.
         */
        long append(String str);

        /**
         * 提交
         */
        default void commit() {
            fsync();
        }

        /**
         * 刷盘
         */
        void fsync();

        /**
         * 文件路径
         */
        String filePath();

        void scan(StringListener stringListener);

        interface StringListener {
            void onContent(String str);
        }
    }


    /**
     * Collects strings in a StringRegion until it holds fixSize of them, then writes the region as
     * compressed JSON, one row of a buffered log with tag log. Read-only mode opens a plain file
     * log and supports only scan, filePath and close.
     */
    class StringLogImpl implements StringLog {

        private final AppendLog appendLog;
        private StringRegion stringRegion;
        final int fixSize;
        final boolean readonly;
        /**
         * Where the next batch starts: the write position at open, plus each flushed batch's row.
         */
        private long nextBatchPosition;

        public StringLogImpl(String filePath, boolean readonly) {
            this(filePath, 100, readonly);
        }

        public StringLogImpl(String filePath, int fixSize, boolean readonly) {
            this.readonly = readonly;
            if (readonly) {
                appendLog = new AppendLogFileImpl("log", filePath);
            } else {
                AppendLogConf appendLogConf = new AppendLogConf();
                appendLogConf.setCompressed(true);
                appendLog = new BufferedAppendLogImpl("log", filePath, appendLogConf);
                // Offsets start at the end of the file as opened, 1024 for a new file; read-only
                // logs never use this value.
                nextBatchPosition = ((BufferedAppendLogImpl) appendLog).getWritePosition();
            }
            this.fixSize = fixSize;
            stringRegion = new StringRegion(this.fixSize);
        }

        @Override
        public synchronized long append(String str) {
            if (readonly) {
                throw new UnsupportedOperationException();
            }
            // Flushing before adding means a full region is written when the next string arrives,
            // not when it fills. Example: fixSize 100 on a new file: strings 1-100 return 1024;
            // string 101 writes that batch, say as a 600-byte row, and returns 1624 for the batch
            // it starts.
            long position = flushRegion0(false);
            stringRegion.list.add(str);
            return position;
        }

        private long flushRegion0(boolean force) {
            int listSize = stringRegion.list.size();
            // Returns without writing unless the region is full or the call is forced; a forced
            // call writes a row even for an empty region, which scan later reads as no strings.
            if (listSize != fixSize && !force) {
                return nextBatchPosition;
            }
            byte[] bytes = Util.compress(JSONAccessor.impl().formatAsBytes(stringRegion));
            // Adds the framed length that append returns, which equals the bytes this row will
            // take in the file once committed.
            nextBatchPosition += appendLog.append(bytes);
            stringRegion = new StringRegion(fixSize);
            return nextBatchPosition;
        }

        @Override
        public synchronized void fsync() {
            if (readonly) {
                throw new UnsupportedOperationException();
            }
            // Writes the partial region before syncing, so every string appended so far is in the
            // file afterwards.
            flushRegion0(true);
            appendLog.fsync();
        }

        @Override
        public String filePath() {
            return appendLog.filePath();
        }

        @Override
        public void scan(StringListener stringListener) {
            appendLog.scan((row, offs, len) -> {
                // Each row is decompressed and parsed back into a region; strings still in the
                // open region or in the write buffer are not seen.
                StringRegion region = JSONAccessor.impl().read(Util.decompress(row, offs, len), StringRegion.class);
                region.list.forEach(stringListener::onContent);
            });
        }

        /**
         * The final fsync writes the partial region; a read-only log only closes its file.
         */
        @Override
        public synchronized void close() throws IOException {
            if (!readonly) {
                fsync();
            }
            appendLog.close();
        }


        /**
         * JSON body of one batch; the sized constructor only preallocates list capacity, and the
         * no-argument one leaves list null until it is set.
         */
        @Data
        static class StringRegion {
            List<String> list;

            public StringRegion(int size) {
                list = new ArrayList<>(size);
            }

            public StringRegion() {
            }
        }
    }
}
