/*
 * Append-only file of checksummed rows behind a 1024-byte header, read and written through one
 * RandomAccessFile. The constructor either creates the file and writes the header, or reopens it,
 * checks the stored tag and places the write offset at the file's end. Writers frame payloads with
 * construct and go through appendDirect, which validates each row's CRC32 before writing at
 * writePosition; scan and advancedScan reread rows from after the header, verify checksums and
 * pass them to listeners. Public I/O methods lock the instance, so scans and appends never
 * interleave on the shared file position.
 */
package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.DataCorruptAssert;
import com.teldatro.kernel.shared.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 基于NIO实现的顺序追加文件
 * 文件总体结构如下：
 *                  [header 1024 BYTES]: 保留区
 *                  [row 1]:          第一行
 *                  [row 2]:          第二行
 *                  [row 3]:          第三行
 *                  [row ...]:             .....  ....
 *                  [row n]           第n行
 *
 * 行数据格式：
 *                   bytes
 *     [row length]:    (  0 ~  3) 行数据长度
 *     [rowData]:       (  4 ~ n ) 行数据
 *     [CHECKSUM]:      (n+1 ~ n+8) 校验和
 * </pre>
 */
public class SequenceFileImpl implements SequenceFile {

    private final static Logger log = LoggerFactory.getLogger(SequenceFileImpl.class);

    /**
     * Bytes reserved for the header; row data always begins at this offset.
     */
    private static final int RESERVE_SIZE = 1024;
    /**
     * 校验和长度
     */
    final static int CHECK_SUM_LENGTH = 8;

    /**
     * 数据长度在文件中的存储字节数
     */
    final static int ROW_LENGTH = 4;
    private final String filePath;
    /**
     * Capacity limit, read only by freeSize; 0 for read-only instances.
     */
    private final long size;
    private RandomAccessFile accessFile = null;
    /**
     * Offset where the next append lands: 1024 for a new file, the file length when reopening.
     */
    private long writePosition;
    private final boolean readonly;
    /**
     * Set by close so a second close returns at once.
     */
    private volatile boolean closed;
    private final SequenceFileHead sequenceFileHead;

    public SequenceFileImpl(final String tag, final String path) {
        // Read-only with size 0. A missing path fails when RandomAccessFile is opened in "r" mode,
        // ending in a DBOpeException.
        this(tag, path, 0L, true);
    }

    public SequenceFileImpl(final String tag, final String path, final long size) {
        this(tag, path, size, false);
    }

    public SequenceFileImpl(final String tag, final String path, final long size, final boolean readonly) {
        this(tag, path, size, readonly, false);
    }

    public SequenceFileImpl(final String tag, final String path, final long size, final boolean readonly, final boolean compressed) {

        if (Util.isEmpty(tag)) {
            throw new IllegalArgumentException("tag: " + tag);
        }
        if (Util.isEmpty(path)) {
            throw new IllegalArgumentException("path: " + path);
        }
        // Capped at 4 GiB.
        if (size > 4L * 1024 * 1024 * 1024) {
            throw new IllegalArgumentException("cannot exceed max file size: " + 4L * 1024 * 1024 * 1024);
        }
        this.filePath = path;
        this.size = size;
        this.readonly = readonly;
        // "rw" creates the file when it is missing; "r" requires it to exist.
        final String mode = readonly ? "r" : "rw";
        try {
            final File file = new File(filePath);
            /* 文件不存在 打开并刷新 head */
            if (!file.exists()) {
                // New file: the full 1024-byte header buffer, zero tail included, is written and
                // forced to disk before any row.
                accessFile = new RandomAccessFile(filePath, mode);
                final FileChannel channel = accessFile.getChannel();
                this.sequenceFileHead = new SequenceFileHead(filePath, tag, compressed);
                final ByteBuffer buffer = new SequenceFileHeadFormat(sequenceFileHead).write();
                channel.write(ByteBuffer.wrap(buffer.array()));
                channel.force(true);
                this.writePosition = RESERVE_SIZE;
            } else {
                accessFile = new RandomAccessFile(filePath, mode);
                final FileChannel channel = accessFile.getChannel();
                // Reading the header consumes its first 169 bytes; the rest of the reserved area
                // is ignored.
                final ByteBuffer byteBuffer = ByteBuffer.allocate(RESERVE_SIZE);
                channel.read(byteBuffer);
                byteBuffer.flip();
                this.sequenceFileHead = SequenceFileHeadFormat.read(byteBuffer);
                assert sequenceFileHead != null;
                // A file written under another tag is rejected.
                if (!tag.equals(sequenceFileHead.getTag())) {
                    throw new IllegalStateException("file不合法: " + filePath);
                }
                // Appends resume right after whatever bytes are already in the file.
                accessFile.seek(accessFile.length());
                this.writePosition = accessFile.length();
            }
        } catch (final Exception e) {
            // The handle is closed on failure; if that close fails too, the original exception is
            // still the one wrapped.
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (final IOException ex) {
                    throw DBOpeException.from(e);
                }
            }
            throw DBOpeException.from(e);
        }
    }

    @Override
    public synchronized long append(final byte[] bytes) throws IOException {
        // construct adds the length prefix and checksum, then appendDirect validates and writes
        // the framed row.
        return appendDirect(construct(bytes));
    }

    /**
     * 直接注入io流
     *
     * @param bytes io流
     * @return 成功处理长度
     */
    protected synchronized long appendDirect(final byte[] bytes) throws IOException {
        return appendDirect(bytes, 0, bytes.length);
    }

    /**
     * 直接注入io流
     *
     * @param bytes  io流
     * @param offset 偏移量
     * @param length 长度
     * @return 成功处理长度
     */
    protected synchronized long appendDirect(final byte[] bytes, int offset, int length) throws IOException {
        if (readonly) {
            throw DBOpeException.from("the file is readonly: " + filePath);
        }

        // Validation runs before seek and write, so a rejected batch puts nothing into this file.
        this.validateChecksum(bytes,offset,length);

        accessFile.seek(writePosition);
        accessFile.write(bytes, offset, length);
        // Only the offset advances here; data reaches stable storage when fsync runs.
        writePosition += length;
        return length;
    }

    /**
     * Rows are parsed in sequence: read the 4-byte length, jump to the checksum, compare it with a
     * CRC32 over length plus payload, then advance by 12 + rowLength. Two rows with payloads of 10
     * and 5 bytes are 22 and 17 bytes long, so rowOffset goes 22, then 39, which reaches the limit
     * of 39 and stops. Any exception, including an underflow from a truncated row, goes to the
     * catch.
     */
    private void validateChecksum(final byte[] bytes, int offset, int length) {
        try {
            // An empty array fails this assertion and takes the same failure path.
            DataCorruptAssert.assertTrue(bytes.length > 0);
            final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, offset, length);
            /* 逐行进行检验和处理, 解析失败就全失败 */
            int rowOffset = 0;
            while (true) {
                /* 开始计算校验和 */
                final int rowLength = byteBuffer.getInt();
                byteBuffer.position(rowOffset + ROW_LENGTH + rowLength);
                /* 校验和 */
                final long checksum = byteBuffer.getLong();
                final CRC32 crc32 = new CRC32();
                crc32.update(bytes, rowOffset, ROW_LENGTH + rowLength);
                final long doChecksum = crc32.getValue();
                if (doChecksum != checksum) {
                    throw new IllegalStateException("行数据不对: " + checksum + "," + doChecksum);
                }
                rowOffset += ROW_LENGTH + rowLength + CHECK_SUM_LENGTH;
                final int limit = byteBuffer.limit();
                if (rowOffset >= limit) {
                    break;
                }
                byteBuffer.position(rowOffset);
            }
        } catch (final Exception e) {
            // The rejected bytes are dumped to the path plus ".checksum.error", replacing any
            // earlier dump; the error is then logged and rethrown as a RuntimeException.
            final File file = new File(filePath + ".checksum.error");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(bytes, offset, length);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Frames a payload: a 10-byte payload gives a 22-byte array holding the big-endian int 10, the
     * payload, and the CRC32 of the first 14 bytes as an 8-byte long.
     */
    protected final byte[] construct(final byte[] bytes) {
        final int rowLength = bytes.length;
        final ByteBuffer rowByteBuffer = ByteBuffer.allocate(ROW_LENGTH + rowLength + CHECK_SUM_LENGTH);
        rowByteBuffer.putInt(rowLength);
        rowByteBuffer.put(bytes);
        final CRC32 crc32 = new CRC32();
        crc32.update(rowByteBuffer.array(), 0, ROW_LENGTH + rowLength);
        long checksum = crc32.getValue();
        rowByteBuffer.putLong(checksum);
        return rowByteBuffer.array();
    }

    @Override
    public synchronized long freeSize() {
        // Capacity minus the write offset, which already counts the header; with size 0
        // (read-only) this is negative.
        return size - writePosition;
    }

    @Override
    public final synchronized void scan(final SequenceFile.SequenceRowListener sequenceRowListener) throws IOException {
        // The channel shares its position with accessFile, so moving it here moves the point where
        // accessFile reads and writes.
        final FileChannel channel = accessFile.getChannel();
        channel.position(RESERVE_SIZE);
        // 数据长度, 所占字节: ROW_LENGTH
        ByteBuffer byteBuffer = ByteBuffer.allocate(ROW_LENGTH);
        int read;
        /* 这里一行接着一行地读 */
        int rowLength = 0;
        ByteBuffer rowByteBuffer = null;
        try {
            // The loop ends cleanly at EOF; a read of 1 to 3 bytes means a truncated length prefix
            // and is reported as a file error.
            while ((read = channel.read(byteBuffer)) != -1) {
                if (read != ROW_LENGTH) {
                    throw DBOpeException.from("文件错误!!! : " + filePath);
                }
                byteBuffer.flip();
                /* 数据长度 */
                rowLength = byteBuffer.getInt();
                /* 数据防溢出 */
                rowByteBuffer = ByteBuffer.allocate(ROW_LENGTH + rowLength + CHECK_SUM_LENGTH);
                rowByteBuffer.put(byteBuffer.array());
                // If the file ends mid-row, the buffer is not filled and the checksum step below
                // throws, which leads to the catch.
                channel.read(rowByteBuffer);
                rowByteBuffer.flip();
                /* 开始计算校验和 */
                ByteBuffer slice = rowByteBuffer.slice();
                slice.position(ROW_LENGTH + rowLength);
                long checksum = slice.getLong();
                CRC32 crc32 = new CRC32();
                crc32.update(rowByteBuffer.array(), 0, ROW_LENGTH + rowLength);
                long doChecksum = crc32.getValue();
                if (doChecksum != checksum) {
                    throw new IllegalStateException("行数据不对: " + checksum + "," + doChecksum);
                }
                sequenceRowListener.onRow(rowByteBuffer.array(), ROW_LENGTH, rowLength);
                // A fresh 4-byte buffer receives the next length prefix.
                byteBuffer = ByteBuffer.allocate(ROW_LENGTH);
            }
            // After a full scan, the position goes back to the end of the data.
            channel.position(writePosition);
        } catch (final Exception e) {
            /* fail fast */
            sequenceRowListener.onException(rowByteBuffer, channel.position(), channel.size());
            log.warn("file read position: " + channel.position() + ", file size: " + channel.size() + ", row: " + (ROW_LENGTH + rowLength));
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void advancedScan(long start, long end, AdvancedSequenceRowListener advancedSequenceRowListener) throws IOException {
        final FileChannel channel = accessFile.getChannel();
        // Starts below 1024 are raised to 1024; start must fall on a row boundary, since a length
        // prefix is read from there.
        channel.position(Math.max(RESERVE_SIZE, start));
        // 数据长度, 所占字节: ROW_LENGTH
        ByteBuffer byteBuffer = ByteBuffer.allocate(ROW_LENGTH);
        int read;
        /* 这里一行接着一行地读 */
        int rowLength = 0;
        ByteBuffer rowByteBuffer = null;
        try {
            long rowStartPosition = channel.position();
            while ((read = channel.read(byteBuffer)) != -1) {
                if (read != ROW_LENGTH) {
                    throw DBOpeException.from("文件错误!!! : " + filePath);
                }
                byteBuffer.flip();
                /* 数据长度 */
                rowLength = byteBuffer.getInt();
                /* 数据防溢出 */
                rowByteBuffer = ByteBuffer.allocate(ROW_LENGTH + rowLength + CHECK_SUM_LENGTH);
                rowByteBuffer.put(byteBuffer.array());
                channel.read(rowByteBuffer);
                long rowEndPosition = channel.position();
                // A row ending past end is neither checked nor delivered and stops the scan. With
                // 22-byte rows from 1024 and end 1100, rows end at 1046, 1068 and 1090, and the
                // one ending at 1112 stops it.
                if (rowEndPosition > end) {
                    break;
                }
                rowByteBuffer.flip();
                /* 开始计算校验和 */
                ByteBuffer slice = rowByteBuffer.slice();
                slice.position(ROW_LENGTH + rowLength);
                long checksum = slice.getLong();
                CRC32 crc32 = new CRC32();
                crc32.update(rowByteBuffer.array(), 0, ROW_LENGTH + rowLength);
                long doChecksum = crc32.getValue();
                if (doChecksum != checksum) {
                    throw new IllegalStateException("行数据不对: " + checksum + "," + doChecksum);
                }
                // The start and end positions let a caller resume a later scan from endPosition.
                advancedSequenceRowListener.onRow(rowByteBuffer.array(), ROW_LENGTH, rowLength, rowStartPosition, rowEndPosition);
                rowStartPosition = channel.position();
                // clear resets the prefix buffer for reuse instead of allocating a new one.
                byteBuffer.clear();
            }
            // The scan moves the shared channel position; it is restored here so appends still land
            // at writePosition.
            channel.position(writePosition);
        } catch (final Exception e) {
            /* fail fast */
            advancedSequenceRowListener.onException(rowByteBuffer, channel.position(), channel.size());
            log.warn("file read position: " + channel.position() + ", file size: " + channel.size() + ", row: " + (ROW_LENGTH + rowLength));
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void fsync() throws IOException {
        if (readonly) {
            throw DBOpeException.from("the file is readonly: " + filePath);
        }
        // Syncing the descriptor pushes buffered writes to the storage device.
        accessFile.getFD().sync();
    }

    @Override
    public String filePath() {
        return filePath;
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            // Read-only files skip the sync, since fsync throws for them.
            if (!readonly) {
                fsync();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The file is closed and marked closed even when the sync fails.
            accessFile.close();
            closed = true;
        }
    }

    @Override
    public boolean compressed() {
        // Header byte 1 means compressed; it is set at creation and read back on reopen.
        return this.sequenceFileHead.compressed == 1;
    }

    public long getWritePosition() {
        return writePosition;
    }

    /**
     * In-memory form of the header: tag, file name, creation time and compression flag.
     */
    static class SequenceFileHead {
        public static final int size = 1024;
        private String fileName;
        private String tag;
        private long time;
        /**
         * 0 未压缩 1 已压缩
         */
        private byte compressed;

        public SequenceFileHead() {
        }

        public SequenceFileHead(final String fileName, final String tag) {
            this(fileName, tag, false);
        }

        /**
         * time records creation in epoch milliseconds; compressed is stored as 1 or 0.
         */
        public SequenceFileHead(final String fileName, final String tag, final boolean compressed) {
            this.tag = tag;
            this.time = System.currentTimeMillis();
            this.fileName = fileName;
            this.compressed = (byte) (compressed ? 1 : 0);
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getTag() {
            return this.tag;
        }

        public long getTime() {
            return this.time;
        }

        public byte getCompressed() {
            return this.compressed;
        }

        public void setFileName(final String fileName) {
            this.fileName = fileName;
        }

        public void setTag(final String tag) {
            this.tag = tag;
        }

        public void setTime(final long time) {
            this.time = time;
        }

        public void setCompressed(final byte compressed) {
            this.compressed = compressed;
        }

        /**
         * Two headers are equal when time, compression flag, file name and tag all match, with
         * nulls counting as equal only to nulls.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SequenceFileHead)) {
                return false;
            }
            final SequenceFileHead other = (SequenceFileHead) o;
            if (!other.canEqual(this)) {
                return false;
            }
            if (this.getTime() != other.getTime()) {
                return false;
            }
            if (this.getCompressed() != other.getCompressed()) {
                return false;
            }
            final Object this$fileName = this.getFileName();
            final Object other$fileName = other.getFileName();
            if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) {
                return false;
            }
            final Object this$tag = this.getTag();
            final Object other$tag = other.getTag();
            if (this$tag == null ? other$tag != null : !this$tag.equals(other$tag)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof SequenceFileHead;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $time = this.getTime();
            // Folds the 64-bit time into an int by XOR-ing its high and low halves.
            result = result * PRIME + (int) ($time >>> 32 ^ $time);
            result = result * PRIME + this.getCompressed();
            final Object $fileName = this.getFileName();
            result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
            final Object $tag = this.getTag();
            result = result * PRIME + ($tag == null ? 43 : $tag.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SequenceFileImpl.SequenceFileHead(fileName=" + this.getFileName() + ", tag=" + this.getTag() + ", time=" + this.getTime() + ", compressed=" + this.getCompressed() + ")";
        }
    }

    /**
     * Fixed header layout: tag 32 bytes, file name 128, big-endian time 8, flag 1, so 169 bytes
     * used, with the rest of the 1024 left zero.
     */
    final static class SequenceFileHeadFormat {

        private SequenceFileHead sequenceFileHead;
        private static final int TAG_LENGTH = 32;
        private static final int FILE_NAME_LENGTH = 128;
        private static final int TIME_LENGTH = 8;

        public SequenceFileHeadFormat(final SequenceFileHead sequenceFileHead) {
            this.sequenceFileHead = sequenceFileHead;
        }

        public SequenceFileHeadFormat() {
        }

        /**
         * 被读的byteBuffer会发生指针更新
         *
         * @param byteBuffer buffer内存
         * @return 头
         */
        public static SequenceFileHead read(final ByteBuffer byteBuffer) {

            final int position = byteBuffer.position();
            final int limit = byteBuffer.limit();
            final int remaining = limit - position;
            // An empty buffer, such as one read from an existing zero-length file, gives null.
            if (remaining == 0) {
                return null;
            }
            byte[] strBytes = new byte[TAG_LENGTH];
            byteBuffer.get(strBytes);
            // trim strips characters up to U+0020, NUL included, so the zero padding is removed.
            final String tag = new String(strBytes, StandardCharsets.UTF_8).trim();
            strBytes = new byte[FILE_NAME_LENGTH];
            byteBuffer.get(strBytes);
            final String fileName = new String(strBytes, StandardCharsets.UTF_8).trim();
            final long time = byteBuffer.getLong();
            final byte compressed = byteBuffer.get();
            final SequenceFileHead sequenceFileHead = new SequenceFileHead();
            sequenceFileHead.setTag(tag);
            sequenceFileHead.setFileName(fileName);
            sequenceFileHead.setTime(time);
            sequenceFileHead.setCompressed(compressed);
            return sequenceFileHead;
        }

        public ByteBuffer write() {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(RESERVE_SIZE);
            /* tag */
            final byte[] tagBytes = sequenceFileHead.getTag().getBytes(StandardCharsets.UTF_8);
            int length = tagBytes.length;
            // The padding zeros are written before the bytes, so the value sits right-aligned
            // within its field.
            while (length < TAG_LENGTH) {
                byteBuffer.put((byte) 0);
                length++;
            }
            byteBuffer.put(tagBytes);
            /* fileName */
            final byte[] fileNameBytes = sequenceFileHead.getFileName().getBytes(StandardCharsets.UTF_8);
            length = fileNameBytes.length;
            // A file path over 128 bytes is rejected, which aborts creation of a new file in the
            // constructor.
            if (length > FILE_NAME_LENGTH) {
                throw new IllegalArgumentException("file path is too long: " + FILE_NAME_LENGTH);
            }
            while (length < FILE_NAME_LENGTH) {
                byteBuffer.put((byte) 0);
                length++;
            }
            byteBuffer.put(fileNameBytes);
            /* time */
            final long time = sequenceFileHead.getTime();
            byteBuffer.putLong(time);
            /* compressed */
            final byte compressed = sequenceFileHead.getCompressed();
            byteBuffer.put(compressed);
            return byteBuffer;
        }

    }
}
