/*
 * Write-ahead log that collects framed rows in a heap buffer and writes them to the underlying
 * sequence file only when a flush runs. append frames each row with construct and flushes the
 * pending batch first when the buffer lacks room or the configured interval has passed; null or
 * empty rows act as timer ticks. Each flush writes and syncs the batch, then replaces the buffer
 * and resets the timer and row count, all under the object lock.
 */
package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.DBOpeException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * <pre>
 * wal 混缓输出文件
 * </pre>
 */
public final class MixedTransLogImpl extends SequenceFileImpl implements TransLog {

    /**
     * Rows buffered since the last flush; only empty-row ticks read it, so they skip flushing when
     * nothing is pending.
     */
    private int commitRowCount;
    private final TransLogConfig transLogConfig;
    /**
     * Pending framed rows, with position equal to the bytes awaiting a flush; reallocated after
     * each successful fsync and nulled on close.
     */
    private ByteBuffer byteBuffer;
    /**
     * Time of the last flush in ms. It starts at 0, so the first real append always flushes, which
     * writes nothing but starts the interval clock.
     */
    private long commitTime;
    private final long intervalMilli;
    private volatile boolean closed = false;

    public MixedTransLogImpl(final String tag, final String filePath, final TransLogConfig transLogConfig) {
        // Capacity in bytes from the MiB setting, e.g. 64 gives 67,108,864; the log is always
        // opened writable.
        super(tag, filePath, 1024L * 1024 * transLogConfig.getWalDiskSizeMb(), false, transLogConfig.isCompressed());
        this.transLogConfig = transLogConfig;
        this.byteBuffer = ByteBuffer.allocate(1024 * 1024 * transLogConfig.getWalBufferSizeMb());
        intervalMilli = TimeUnit.SECONDS.toMillis(transLogConfig.getWalIntervalSec());
    }

    @Override
    public synchronized long append(final byte[] rowVerFormat) {
        if (rowVerFormat == null || rowVerFormat.length == 0) {
            // Tick path: flush only if the interval has passed and at least one row is waiting,
            // and never after close.
            if (System.currentTimeMillis() - commitTime > intervalMilli && commitRowCount > 0) {
                if (!closed) {
                    commit();
                }
            }
            return 0;
        }
        if (closed) {
            throw new IllegalStateException("closed.");
        }
        final byte[] rowBufferCache = construct(rowVerFormat);
        // Flush before putting, e.g. 100 bytes left and a 150-byte framed row means the row goes
        // into a fresh empty buffer. A framed row bigger than the whole buffer still fails in put
        // with BufferOverflowException.
        if (byteBuffer.limit() - byteBuffer.position() < rowBufferCache.length
                || System.currentTimeMillis() - commitTime > intervalMilli) {
            commit();
        }
        // Counted after the flush check, so the row stays counted until a later commit writes it.
        commitRowCount++;
        byteBuffer.put(rowBufferCache);
        return rowBufferCache.length;
    }

    @Override
    public synchronized void commit() {
        fsync();
    }

    @Override
    public synchronized void fsync() throws DBOpeException {
        // If fsync0 throws, the buffer, timestamp and count below are left unchanged, so the rows
        // stay pending.
        fsync0();
        byteBuffer = ByteBuffer.allocate(1024 * 1024 * transLogConfig.getWalBufferSizeMb());
        this.commitTime = System.currentTimeMillis();
        this.commitRowCount = 0;
    }

    private void fsync0() {
        if (byteBuffer.position() == 0) {
            return;
        }
        try {
            // appendDirect checks every row's CRC in the batch before anything is written.
            super.appendDirect(byteBuffer.array(), 0, byteBuffer.position());
            super.fsync();
        } catch (final IOException e) {
            throw DBOpeException.from(e);
        }
    }

    @Override
    public long freeSize() {
        final long fileFreeSize = super.freeSize();
        // Buffered bytes are subtracted so rows not yet flushed already count against the file's
        // capacity.
        return fileFreeSize - byteBuffer.position();
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            // The finally block closes the file and marks this log closed even when the last flush
            // throws.
            fsync();
        } finally {
            super.close();
            closed = true;
            this.byteBuffer = null;
        }
    }

    /**
     * Walks the rows buffered but not yet flushed; an empty buffer gives no rows.
     */
    void scanOnMemory(final SequenceFile.AdvancedSequenceRowListener advancedSequenceRowListener) {
        final ByteBuffer memory = memory();
        int startPosition = memory.position();
        while (memory.hasRemaining()) {

            final int rowLength = memory.getInt();
            memory.position(startPosition + ROW_LENGTH + rowLength);
            /* 校验和 */
            final long checksum = memory.getLong();
            final CRC32 crc32 = new CRC32();
            crc32.update(memory.array(), startPosition, ROW_LENGTH + rowLength);
            final long doChecksum = crc32.getValue();
            if (doChecksum != checksum) {
                throw new IllegalStateException("行数据不对: " + checksum + "," + doChecksum);
            }
            final int endPosition = memory.position();
            // The positions given to the listener are offsets inside the buffer, not file
            // positions.
            advancedSequenceRowListener.onRow(memory.array(), startPosition + ROW_LENGTH, rowLength, startPosition, endPosition);
            if (endPosition >= memory.limit()) {
                break;
            }
            startPosition = endPosition;
        }
    }

    private ByteBuffer memory() {
        final Buffer duplicate = byteBuffer.duplicate();
        // The duplicate shares content but has its own position and limit; limiting it to the
        // writer's position and rewinding exposes exactly the buffered bytes without moving the
        // writer.
        return (ByteBuffer) duplicate.limit(duplicate.position()).position(0);
    }
}
