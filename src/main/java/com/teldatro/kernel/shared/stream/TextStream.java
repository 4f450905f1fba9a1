/*
 * Reads a plain or gzip text file as a pull-driven stream of lines, resuming from a stored read
 * position and saving progress as it goes. A supplier reads the file in 1 MiB chunks and cuts
 * complete lines at CR or LF through lines(). It carries any unfinished tail into the next read
 * and returns a batch once more than 1000 lines are gathered or reading stops. FileEntryPublisher
 * pulls these batches as the subscriber requests items, then completes the subscriber and lets the
 * supplier store a final position. Before each later batch the supplier stores progress through
 * FileSyncConfFsync, with the listener's before and post calls around it. mergeLine can group
 * consecutive Parts into Line lists by a predicate.
 */
package com.teldatro.kernel.shared.stream;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheService;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed stream wrapper whose static factories build the file-reading pipeline and whose mergeLine
 * adds the line-grouping stage.
 */
public class TextStream<T> extends Stream.StreamExt<T, TextStream<T>> {
    private TextStream(Stream stream) {
        super(stream);
    }

    /**
     * Wraps the supplier in a publisher that pulls batches on demand; the supplier is asked for
     * data only once a subscriber requests items.
     */
    public static <T> TextStream<T> from(FileEntrySupplier<Part> fileEntrySupplier, FileEntrySupplier.FileSyncConfFsync syncConfFsync) {
        //在这一步处理DoFinally
        FileEntryPublisher fileEntryPublisher = new FileEntryPublisher(fileEntrySupplier, syncConfFsync);
        Stream<Part> partStream = Stream.from(fileEntryPublisher);
        // Suppliers that hold an open file implement DoFinally, so closing the file is tied to the
        // stream's termination here.
        if (fileEntrySupplier instanceof Stream.DoFinally) {
            partStream = partStream.doFinally(type -> ((Stream.DoFinally) fileEntrySupplier).runFinally(type), false);
        }
        return new TextStream<>(partStream);
    }

    /**
     * Passes a listener whose before and post methods are the empty defaults, so progress is saved
     * with no extra callbacks.
     */
    public static <T> TextStream<T> from(String filePath, ContinueGet continueGet, FileEntrySupplier.FileSyncConfFsync syncConfFsync) {
        return from(filePath, continueGet, syncConfFsync, new FileEntrySupplier.FileSyncConfFsyncListener() {
        });
    }

    /**
     * Opening the file can fail with IOException; it is rethrown unchecked so callers need no
     * checked handling.
     */
    public static <T> TextStream<T> from(String filePath, ContinueGet continueGet, FileEntrySupplier.FileSyncConfFsync syncConfFsync,
        FileEntrySupplier.FileSyncConfFsyncListener fileSyncConfFsyncListener) {
        try {
            return from(new FileEntrySupplierImpl(filePath, continueGet, fileSyncConfFsyncListener), syncConfFsync);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Gzip files take no ContinueGet: their supplier always uses EndAtEOF, so reading stops at the
     * end of the decompressed data.
     */
    public static <T> TextStream<T> fromGZIP(String filePath, FileEntrySupplier.FileSyncConfFsync syncConfFsync) {
        return fromGZIP(filePath, syncConfFsync, new FileEntrySupplier.FileSyncConfFsyncListener() {
        });
    }

    public static <T> TextStream<T> fromGZIP(String filePath, FileEntrySupplier.FileSyncConfFsync syncConfFsync,
        FileEntrySupplier.FileSyncConfFsyncListener fileSyncConfFsyncListener) {
        try {
            return from(new GZFileEntrySupplierImpl(filePath, fileSyncConfFsyncListener), syncConfFsync);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Adds a MergeOperator after the current stage; the raw cast changes the element type from
     * Part to Line.
     */
    public final TextStream<Line> mergeLine(final NewLinePredicate newLinePredicate, final int maxLineCount) {
        return (TextStream) this.linkStream(new MergeOperator(this.getStream(), newLinePredicate, maxLineCount));
    }

    public enum Event {
        EOF
    }

    /**
     * Asked by suppliers whether to keep polling after a batch; event is EOF once a read found no
     * more bytes, so a tailing reader can return true to wait for growth.
     */
    public interface ContinueGet {
        boolean continueGet(int lastGetCount, File file, Event event);
    }

    public interface NewLinePredicate extends Predicate<String> {
    }

    /**
     * The publisher passes back, as nextCompare, the greatest entry delivered so far by compare;
     * the file suppliers here ignore it.
     */
    public interface FileEntrySupplier<T> extends Comparator<T> {
        List<T> get(T nextCompare, FileSyncConfFsync fileSyncConfFsync);

        boolean continueGet(int lastGetCount);

        @Override
        default int compare(T o1, T o2) {
            return Util.asc(o1, o2);
        }

        /**
         * Called by the publisher after subscriber.onComplete, with the total entries fetched and
         * any throwable that completion raised.
         */
        default void onComplete(T nextCompare, long sum, FileSyncConfFsync fileSyncConfFsync, Throwable t) {
        }

        /**
         * Progress store keyed by sync id; the file suppliers use the file path as the id and read
         * syncPosition only on their first get.
         */
        interface FileSyncConfFsync<T extends FileSyncConf> {
            void fsync(String syncId, String syncTime, String taskTime, long syncCount, String syncStatus, long syncPosition, String syncFile);

            T syncConf(String syncId);

            /**
             * @param baseId
             * @return 通过baseId, 得到自定义的同步配置的保存位置
             */
            default String configPath(String baseId) {
                return null;
            }
        }

        /**
         * Hooks run just before and just after each fsync call, with the status being written
         * ("syncing" or "complete").
         */
        interface FileSyncConfFsyncListener {
            default void before(String logFilePath, String syncStatus) {
            }

            default void post(String logFilePath, String syncStatus) {
            }
        }

        /**
         * Stored progress record; of its values the suppliers here read only syncPosition, to know
         * where to resume.
         */
        interface FileSyncConf {
            String syncId();

            String syncTime();

            LocalDateTime taskTime();

            String syncText();

            Long syncCount();

            String syncStatus();

            long syncPosition();

            String syncFile();

            long lastModifiedTime();
        }

        /**
         * One entry carrying a line of text, with a logger whose methods are the interface
         * defaults.
         */
        class FileEntry extends Stream.MsgPerContextImpl {
            private final Stream.MsgPerContext.PerLogger perLogger = new Stream.MsgPerContext.PerLogger() {
            };
            private final String line;

            public FileEntry(String seq, String line) {
                this(seq, null, line);
            }

            @Deprecated
            public FileEntry(String seq, CacheService clusterCacheService, String line) {
                super(seq, clusterCacheService);
                this.line = line;
            }

            @Override
            public Stream.MsgPerContext.PerLogger logger() {
                return this.perLogger;
            }

            public String getLine() {
                return this.line;
            }
        }
    }


    /**
     * 按照某种规则合并多行
     */
    private static class MergeOperator extends Stream.StreamOperator<Part, Line> {
        private final static Logger log = LoggerFactory.getLogger(MergeOperator.class);

        /**
         * A record for which this returns true starts a new merged Line; maxLineCount bounds how
         * many records one Line may hold.
         */
        private final NewLinePredicate newLinePredicate;
        private final int maxLineCount;

        public MergeOperator(Stream<? extends Part> stream, NewLinePredicate newLinePredicate, int maxLineCount) {
            super(stream);
            this.newLinePredicate = newLinePredicate;
            this.maxLineCount = maxLineCount;
        }

        @Override
        Subscriber<? super Part> subscribeOrReturn(Subscriber<? super Line> actual) {
            return new MergeSubscriber(actual);
        }

        /**
         * Acts as the upstream subscriber and as the downstream subscription, so request and
         * cancel pass straight through to the source.
         */
        private class MergeSubscriber implements Subscriber<Part>, Subscription {
            final Subscriber<? super Line> actual;
            Subscription subscription;
            /**
             * The Line being built; it is replaced by a new list after each send, so a sent Line
             * is not changed later.
             */
            Line line = new Line();

            public MergeSubscriber(Subscriber<? super Line> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;
                // The downstream gets this object, so its requests reach the upstream subscription
                // through request below.
                this.actual.onSubscribe(this);
            }

            @Override
            public void onNext(Part record) {
                // A record matching the predicate starts a new merged line, so the lines gathered
                // so far are sent first; with ANY every record is its own Line, sent as it comes.
                if (TextStream.MergeOperator.this.newLinePredicate.test(record.getText())) {
                    if (!this.line.isEmpty()) {
                        this.actual.onNext(this.line);
                        this.line = new Line();
                    }
                }
                this.line.add(record);
                // ANY is matched by reference, so another always-true predicate still buffers
                // lines and goes through the size check.
                if (TextStream.MergeOperator.this.newLinePredicate == ANY) {
                    this.actual.onNext(this.line);
                    this.line = new Line();
                    return;
                }
                // Checked after adding, so with maxLineCount 500 the 501st record throws; the
                // message quotes the first two buffered records.
                if (this.line.size() > TextStream.MergeOperator.this.maxLineCount) {
                    throw new RuntimeException("avoid OOM," + "exceed max line: " + this.line.size() + ">\r\n" + this.line.get(0) + "\r\n" + this.line.get(1) + "\r\n");
                }
            }

            @Override
            public void onError(Throwable t) {
                this.actual.onError(t);
            }

            @Override
            public void onComplete() {
                // Sends the last partly built Line, which no later record will close.
                if (this.line != null) {
                    if (!this.line.isEmpty()) {
                        this.actual.onNext(this.line);
                        this.line = new Line();
                    }
                }
                this.actual.onComplete();
            }

            @Override
            public void request(long n) {
                this.subscription.request(n);
            }

            @Override
            public void cancel() {
                this.subscription.cancel();
            }

        }
    }

    /**
     * Always-true predicate; mergeLine treats it as one Line per record.
     */
    public final static NewLinePredicate ANY = l -> true;

    /**
     * One decoded line; blockPosition is the read position when the supplier's get started, so
     * every line of a batch shares it.
     */
    public static class Part {
        private final String text;
        private final long blockPosition;

        public Part(String text, long blockPosition) {
            this.text = text;
            this.blockPosition = blockPosition;
        }

        public String getText() {
            return this.text;
        }

        public long getBlockPosition() {
            return this.blockPosition;
        }

        /**
         * Two Parts are equal only when both blockPosition and text match; a null text equals only
         * another null text.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Part)) return false;
            final Part other = (Part) o;
            if (!other.canEqual(this)) return false;
            if (this.getBlockPosition() != other.getBlockPosition()) return false;
            final Object this$text = this.getText();
            final Object other$text = other.getText();
            if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Part;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $blockPosition = this.getBlockPosition();
            result = result * PRIME + (int) ($blockPosition >>> 32 ^ $blockPosition);
            final Object $text = this.getText();
            result = result * PRIME + ($text == null ? 43 : $text.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TextStream.Part(text=" + this.getText() + ", blockPosition=" + this.getBlockPosition() + ")";
        }
    }

    /**
     * A merged group of Parts, with helpers that join their texts up to a rough size cap.
     */
    public static class Line extends ArrayList<Part> {
        public String limit_1KB(String split) {
            return limitAny(1024, split);
        }

        public String limit_1MB(String split) {
            return limitAny(1024 * 1024, split);
        }

        public String limit_10MB(String split) {
            return limitAny(10 * 1024 * 1024, split);
        }

        /**
         * Counts chars, not bytes, and leaves the separator out of the count; the Part that
         * crosses the cap is kept whole. Example: cap 1024, texts of 600 and 600 chars give 600,
         * then 1200 > 1024, so both are joined and the loop stops.
         */
        private String limitAny(long length, String split) {
            StringBuffer stringBuffer = new StringBuffer();
            long totalLength = 0;
            for (Part part : this) {
                String line = part.getText();
                totalLength += line.length();
                stringBuffer.append(line + split);
                if (totalLength > length) {
                    break;
                }
            }
            return stringBuffer.toString();
        }
    }

    /**
     * Keeps polling until a read has hit the end of the file, then stops.
     */
    static class EndAtEOF implements ContinueGet {
        @Override
        public boolean continueGet(int lastGetCount, File file, Event event) {
            return Event.EOF != event;
        }
    }

    /**
     * Reads a gzip file; its positions are offsets in the decompressed bytes, since readLength
     * adds up what the decompressor returns.
     */
    static class GZFileEntrySupplierImpl implements FileEntrySupplier<Part>, Stream.DoFinally {
        private final static Logger log = LoggerFactory.getLogger(GZFileEntrySupplierImpl.class);
        private final String filePath;
        private final File file;
        private final GZIPInputStream gzipInputStream;
        /**
         * A batch is returned as soon as it holds more than 1000 lines.
         */
        private final int lineCount = 1000;
        private final ContinueGet continueGet = new EndAtEOF();
        private volatile Event event;
        private long lineSumCount;
        /**
         * Bytes after the last line end of the previous read, put in front of the next chunk.
         */
        private byte[] previousPart = new byte[0];
        private volatile int lastGetCount;
        private volatile long readLength;
        private volatile boolean firstGet = true;
        private final FileSyncConfFsyncListener fileSyncConfFsyncListener;

        public GZFileEntrySupplierImpl(String filePath, FileSyncConfFsyncListener fileSyncConfFsyncListener) throws IOException {
            this.filePath = filePath;
            this.file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(this.file);
            try {
                this.gzipInputStream = new GZIPInputStream(fileInputStream);
            } catch (IOException e) {
                // Not gzip, or a corrupt header: the file opened above is closed.
                fileInputStream.close();
                throw e;
            }
            this.fileSyncConfFsyncListener = fileSyncConfFsyncListener;
        }

        /**
         * Loops because one read may return fewer bytes than asked; at end of stream it returns
         * the count so far, 0 if nothing was left, and never -1.
         */
        private int readNBytes(byte[] b, int off, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int count = gzipInputStream.read(b, off + n, len - n);
                if (count < 0) {
                    break;
                }
                n += count;
            }
            return n;
        }

        @Override
        public List<Part> get(Part nextCompare, FileSyncConfFsync fileSyncConfFsync) {
            long position = -1;
            // Only the first call loads the stored position; readLength starts from it, so saved
            // positions keep counting from the file start.
            if (this.firstGet) {
                final FileSyncConf fileSyncConf = fileSyncConfFsync.syncConf(this.filePath);
                if (fileSyncConf != null) {
                    position = fileSyncConf.syncPosition();
                }
                //直接将成员变量设置为position
                if (position > 0) {
                    readLength = position;
                }
                this.firstGet = false;
            } else {
                // Each call after the first saves progress for the batch already handed out before
                // reading more, so a restart resumes after delivered lines. The carried-over
                // partial line is left out, so a restart reads it whole.
                fileSyncConfFsyncListener.before(filePath, "syncing");
                fileSyncConfFsync.fsync(this.filePath, Util.formatTime(LocalDateTime.now()), null, lineSumCount, "syncing", readLength - previousPart.length, this.filePath);
                fileSyncConfFsyncListener.post(filePath, "syncing");
            }
            // Only the first call can get here with a positive position, since later calls leave
            // it at -1; skipping discards that many decompressed bytes.
            if (position > 0) {
                try {
                    log.info("set the read position: " + position + ",file: " + this.filePath);
                    final long skip = this.gzipInputStream.skip(position);
                    log.info("read skip: " + skip + ",file: " + this.filePath);
                } catch (EOFException e) {
                    this.event = Event.EOF;
                    //以EOF结束, 没有数据
                    return Collections.EMPTY_LIST;
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
            }
            // Captured before reading, so every Part of this batch gets the offset at which this
            // call began.
            final long blockPosition = this.readLength;
            final List<Part> lineList = new ArrayList<>();
            byte[] bytes;
            int readInputLength;
            int availablePosition;
            while (true) {
                try {
                    readInputLength = -1;
                    availablePosition = -1;
                    // A fresh array leaves room for the carried tail at the front; the new data is
                    // read in after it and the tail copied in afterwards.
                    bytes = new byte[this.previousPart.length + 1024 * 1024];
                    // readNBytes returns 0 when the stream is exhausted, so that case is what
                    // marks EOF here.
                    if ((readInputLength = readNBytes(bytes, this.previousPart.length, bytes.length - this.previousPart.length)) == -1 || readInputLength == 0) {
                        this.event = Event.EOF;
                        break;
                    }
                    readLength += readInputLength;
                    // Count of valid bytes; the array can be longer when less than 1 MiB was read,
                    // so lines() is told where to stop.
                    availablePosition = this.previousPart.length + readInputLength;
                    for (int i = 0; i < this.previousPart.length; ++i) {
                        bytes[i] = this.previousPart[i];
                    }
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
                previousPart = TextStream.lines(lineList, bytes, availablePosition, blockPosition);
                // Returning early keeps the tail in previousPart, so the next call goes on from
                // it.
                if (lineList.size() > this.lineCount) {
                    log.info("get enough lines: " + lineList.size());
                    this.lineSumCount += lineList.size();
                    this.lastGetCount = lineList.size();
                    return lineList;
                }
            }
            //结束时, 还有未解析的剩余字节
            if (this.previousPart.length > 0) {
                // With EndAtEOF, continueGet is false once EOF is set, so a last line with no line
                // end is emitted, trimmed.
                if (!continueGet(this.lastGetCount)) {
                    final String line = new String(previousPart, StandardCharsets.UTF_8);
                    lineList.add(new Part(line.trim(), blockPosition));
                }
            }
            // lastGetCount is not updated on this path, so continueGet still sees the size of the
            // last early-returned batch.
            this.lineSumCount += lineList.size();
            return lineList;
        }

        @Override
        public boolean continueGet(int lastGetCount) {
            return this.continueGet.continueGet(lastGetCount, this.file, this.event);
        }

        @Override
        public void onComplete(Part nextCompare, long sum, FileSyncConfFsync fileSyncConfFsync, Throwable t) {
            // As for plain files, a failed downstream completion leaves the progress as it was.
            if (t != null) {
                log.error("encountered exception, cannot fsync config: " + this.filePath, t);
                return;
            }
            fileSyncConfFsyncListener.before(filePath, "complete");
            fileSyncConfFsync.fsync(this.filePath, Util.formatTime(LocalDateTime.now()), null, sum, "complete", readLength, this.filePath);
            fileSyncConfFsyncListener.post(filePath, "complete");
        }

        /**
         * Run through doFinally when the stream ends; closing the gzip stream also closes the file
         * it wraps.
         */
        @Override
        public void runFinally(String type) {
            try {
                this.gzipInputStream.close();
                log.info("close io: " + this.filePath);
            } catch (IOException e) {
                throw Util.convert2RuntimeException(e);
            }
        }
    }

    /**
     * Reads a plain file through a FileChannel; positions are byte offsets taken from the channel.
     */
    static class FileEntrySupplierImpl implements FileEntrySupplier<Part>, Stream.DoFinally {
        private final static Logger log = LoggerFactory.getLogger(FileEntrySupplierImpl.class);
        private final String filePath;
        private final File file;
        private final FileChannel fileChannel;
        /**
         * One 1 MiB buffer reused by every read; its contents are copied out before the next read.
         */
        private final ByteBuffer sharedByteBuffer = ByteBuffer.allocate(1024 * 1024);
        private final int lineCount = 1000;
        private final ContinueGet continueGet;
        private volatile Event event;
        private long lineSumCount;
        private byte[] previousPart = new byte[0];
        private volatile int lastGetCount;
        private volatile boolean firstGet = true;
        private final FileSyncConfFsyncListener fileSyncConfFsyncListener;

        public FileEntrySupplierImpl(String filePath, ContinueGet continueGet, FileSyncConfFsyncListener fileSyncConfFsyncListener) throws IOException {
            this.filePath = filePath;
            this.file = new File(filePath);
            this.fileChannel = new FileInputStream(this.file).getChannel();
            // A null ContinueGet falls back to stopping at end of file.
            this.continueGet = continueGet == null ? new EndAtEOF() : continueGet;
            this.fileSyncConfFsyncListener = fileSyncConfFsyncListener;
        }

        @Override
        public List<Part> get(final Part nextCompare, final FileSyncConfFsync fileSyncConfFsync) {
            long position = -1;
            // Only the first call loads a stored position; later calls save progress before
            // reading.
            if (this.firstGet) {
                final FileSyncConf fileSyncConf = fileSyncConfFsync.syncConf(this.filePath);
                if (fileSyncConf != null) {
                    position = fileSyncConf.syncPosition();
                }
                this.firstGet = false;
            } else {
                fileSyncConfFsyncListener.before(this.filePath, "syncing");
                try {
                    // The channel position is already past any carried-over partial line, so that
                    // line's bytes are taken off and a restart reads it whole.
                    fileSyncConfFsync.fsync(this.filePath, Util.formatTime(LocalDateTime.now()), null, lineSumCount, "syncing", this.fileChannel.position() - previousPart.length, this.filePath);
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
                fileSyncConfFsyncListener.post(filePath, "syncing");
            }
            // Moves the channel to the stored offset, so reading resumes there rather than at the
            // file start.
            if (position > 0) {
                try {
                    log.info("set the read position: " + position + ",file: " + this.filePath);
                    this.fileChannel.position(position);
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
            }
            // Read after any seek, so this batch's Parts carry the offset where this call's
            // reading began.
            long blockPosition = -1;
            try {
                blockPosition = this.fileChannel.position();
            } catch (IOException e) {
                throw Util.convert2RuntimeException(e);
            }
            final List<Part> lineList = new ArrayList<>();
            while (true) {
                // Clearing resets position and limit so the read fills the whole buffer again.
                this.sharedByteBuffer.clear();
                try {
                    if (this.fileChannel.read(this.sharedByteBuffer) == -1) {
                        this.event = Event.EOF;
                        break;
                    }
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
                // The array is sized to exactly the tail plus the bytes just read, so its length
                // equals the count of valid bytes.
                final ByteBuffer allocate = ByteBuffer.allocate(this.previousPart.length + this.sharedByteBuffer.position());
                allocate.put(this.previousPart);
                this.previousPart = new byte[0];
                this.sharedByteBuffer.flip();
                allocate.put(this.sharedByteBuffer);
                final byte[] bytes = allocate.array();
                // Lines cut here share blockPosition; whatever follows the last line end becomes
                // the new tail.
                previousPart = TextStream.lines(lineList, bytes, bytes.length, blockPosition);
                if (lineList.size() > this.lineCount) {
                    log.info("get enough lines: " + lineList.size());
                    this.lineSumCount += lineList.size();
                    this.lastGetCount = lineList.size();
                    return lineList;
                }
            }
            // With a tailing ContinueGet that still returns true at EOF, the tail stays in
            // previousPart and the next call appends new data to it.
            if (this.previousPart.length > 0) {
                if (!continueGet(this.lastGetCount)) {
                    final String line = new String(previousPart, StandardCharsets.UTF_8);
                    lineList.add(new Part(line.trim(), blockPosition));
                }
            }
            this.lineSumCount += lineList.size();
            return lineList;
        }

        @Override
        public boolean continueGet(int lastGetCount) {
            return this.continueGet.continueGet(lastGetCount, this.file, this.event);
        }

        /**
         * On success stores the channel position as the final offset with status "complete"; on
         * failure only logs and leaves the saved progress as it was.
         */
        @Override
        public void onComplete(Part nextCompare, long sum, FileSyncConfFsync fileSyncConfFsync, Throwable t) {
            //没有异常
            if (t == null) {
                fileSyncConfFsyncListener.before(filePath, "complete");
                try {
                    fileSyncConfFsync.fsync(this.filePath, Util.formatTime(LocalDateTime.now()), null, sum, "complete", this.fileChannel.position(), this.filePath);
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
                fileSyncConfFsyncListener.post(filePath, "complete");
            } else {
                log.error("encountered exception, cannot fsync config: " + this.filePath, t);
            }
        }

        /**
         * Run through doFinally when the stream ends, releasing the file channel.
         */
        @Override
        public void runFinally(String type) {
            try {
                this.fileChannel.close();
                log.info("close io: " + this.filePath);
            } catch (IOException e) {
                throw Util.convert2RuntimeException(e);
            }
        }
    }

    /**
     * Scans bytes[0..position), appends a Part for each run of bytes ended by CR or LF, skips
     * empty runs, and returns what follows the last line end. Example: "ab\ncd" with position 5
     * adds "ab" and returns "cd".
     */
    private static byte[] lines(final List<Part> lineList, byte[] bytes, int position, long blockPosition) {
        int newLineStartInclude = 0;
        boolean hasChar = false;
        final int preSize = lineList.size();
        int lastNewLinePosition = 0;
        // Both bounds are needed because the gzip caller passes an array longer than its valid
        // data.
        for (int i = 0; i < bytes.length && i < position; ++i) {
            byte b = bytes[i];
            // Line-end bytes seen before a line starts also move lastNewLinePosition, so a run
            // such as CRLF leaves no empty line and no leftover LF in the tail.
            if (!hasChar) {
                if (b != '\r' && b != '\n') {
                    hasChar = true;
                    newLineStartInclude = i;
                } else {
                    lastNewLinePosition = i;
                }
            }
            if (hasChar) {
                if (b == '\n' || b == '\r') {
                    lastNewLinePosition = i;
                    hasChar = false;
                    int lineLength = i - newLineStartInclude;
                    if (lineLength != 0) {
                        final byte[] lineBytes = new byte[lineLength];
                        System.arraycopy(bytes, newLineStartInclude, lineBytes, 0, lineLength);
                        // Lines are cut only at CR or LF bytes, which never occur inside a
                        // multi-byte UTF-8 sequence, so each slice decodes whole characters.
                        String line = new String(lineBytes, StandardCharsets.UTF_8);
                        TextStream.Part part = new TextStream.Part(line, blockPosition);
                        lineList.add(part);
                    }
                }
            }
        }
        final int size = lineList.size();
        // When this chunk yielded no complete line and ends inside one, the whole buffer is
        // carried over so the next read appends to it; a line longer than one read keeps growing
        // the carry-over until a newline arrives.
        if (size - preSize == 0 && bytes.length > 0 && hasChar) {
            return bytes;
        }
        // The tail after the last CR or LF (the LF of a CRLF included) is returned as the next
        // carry-over, so a trailing line end is never emitted as an empty line. Example: position
        // 10, last newline at 6, so bytes 7..9 (length 3) are carried.
        if (lastNewLinePosition < position) {
            int restLength = position - lastNewLinePosition - 1;
            byte[] lineBytes = new byte[restLength];
            System.arraycopy(bytes, lastNewLinePosition + 1, lineBytes, 0, restLength);
            return lineBytes;
        }
        // Reached only when position is 0, since otherwise the last line end found lies below
        // position.
        return new byte[0];
    }

    /**
     * Turns a batch-returning supplier into a publisher that hands out one Part per requested
     * item.
     */
    final static class FileEntryPublisher implements Publisher<Part> {
        private final static Logger log = LoggerFactory.getLogger(FileEntryPublisher.class);
        private final FileEntrySupplier<Part> entrySupplier;
        public final FileEntrySupplier.FileSyncConfFsync syncConfFsync;

        public FileEntryPublisher(final FileEntrySupplier<Part> entrySupplier, final FileEntrySupplier.FileSyncConfFsync syncConfFsync) {
            this.entrySupplier = entrySupplier;
            this.syncConfFsync = syncConfFsync;
        }

        //一次一次的从supplier中拉取, 没有异常, 除了supplier的逻辑, 不会在这个类中发生异常
        @Override
        public void subscribe(final Subscriber<? super Part> subscriber) {
            // State for one subscription, shared by every request call: the current batch, the
            // read index in it, and counters for logging and the final save.
            final AtomicInteger index = new AtomicInteger(0);
            final AtomicReference<List<Part>> listRef = new AtomicReference<>();
            final AtomicReference<Part> nextCompareRef = new AtomicReference<>();
            final AtomicLong fetchCount = new AtomicLong(0);
            final AtomicLong sumCount = new AtomicLong(0);
            final AtomicLong doneCount = new AtomicLong(0);
            final long start = System.currentTimeMillis();
            final Subscription subscription = new Subscription() {
                volatile boolean cancelled;

                @Override
                public void request(long n) {
                    // Each turn delivers at most one Part; a turn that fetches an empty batch and
                    // continues still uses up one of the n requested items.
                    for (long i = 0; i < n; ++i) {
                        if (this.cancelled) {
                            return;
                        }
                        //第一次
                        if (listRef.get() == null) {
                            log.info("first, to fetch data from supplier: " + entrySupplier.getClass().getName());
                            final List<Part> list = entrySupplier.get(null, syncConfFsync);
                            fetchCount.incrementAndGet();
                            sumCount.getAndAdd(list == null ? 0 : list.size());
                            listRef.set(list == null ? Collections.EMPTY_LIST : list);
                            //第一次没有数据
                            if (list == null || list.isEmpty()) {
                                // An empty first batch ends the run unless the supplier's
                                // ContinueGet asks to keep polling.
                                if (!entrySupplier.continueGet(listRef.get().size())) {
                                    log.info("first,no data,exit. cost: " + Util.costTime(start));
                                    break;
                                } else {
                                    log.info("continue fetching data later.");
                                    continue;
                                }
                            }
                        }
                        //看index与list的大小
                        if (index.get() >= listRef.get().size()) {
                            if (!entrySupplier.continueGet(listRef.get().size())) {
                                log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + ")," + "no data,exit. cost: " + Util.costTime(start));
                                break;
                            }
                            final List<Part> list = entrySupplier.get(nextCompareRef.get(), syncConfFsync);
                            fetchCount.incrementAndGet();
                            sumCount.getAndAdd(list == null ? 0 : list.size());
                            log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + ")," + "to fetch data from supplier: " + entrySupplier.getClass().getName());
                            listRef.set(list == null ? Collections.EMPTY_LIST : list);
                            //没有取到数据
                            if (list == null || list.isEmpty()) {
                                if (!entrySupplier.continueGet(listRef.get().size())) {
                                    log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + ")," + "no data,exit. cost: " + Util.costTime(start));
                                    break;
                                } else {
                                    log.info("continue fetching data later.");
                                    continue;
                                }
                            }
                            // Reset only after a non-empty batch, so the next Part comes from its
                            // start.
                            index.set(0);
                        }
                        final Part t = listRef.get().get(index.getAndIncrement());
                        // Keeps the greatest Part delivered so far by the supplier's compare; it
                        // is passed to later get calls and to onComplete.
                        if (nextCompareRef.get() == null) {
                            nextCompareRef.set(t);
                        } else {
                            if (entrySupplier.compare(nextCompareRef.get(), t) < 0) {
                                nextCompareRef.set(t);
                            }
                        }
                        // Checked again after the fetch, so no Part is sent once the subscriber
                        // has cancelled.
                        if (this.cancelled) {
                            return;
                        }
                        subscriber.onNext(t);
                        doneCount.incrementAndGet();
                    }
                    if (this.cancelled) {
                        return;
                    }
                    // Completion follows the loop whether it stopped because the supplier had no
                    // more data or after n items; an error thrown by the subscriber's onComplete
                    // is handed to the supplier, which then skips the final save.
                    Throwable t = null;
                    try {
                        subscriber.onComplete();
                    } catch (final Throwable throwable) {
                        t = throwable;
                    } finally {
                        entrySupplier.onComplete(nextCompareRef.get(), sumCount.get(), syncConfFsync, t);
                    }
                }

                @Override
                public void cancel() {
                    this.cancelled = true;
                }
            };
            // Nothing is read until the subscriber calls request on the subscription given here.
            subscriber.onSubscribe(subscription);
        }
    }
}
