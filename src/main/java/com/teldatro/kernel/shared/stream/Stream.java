/*
 * A small push-based reactive pipeline: sources turn an iterator, a list, one value or a paged
 * database supplier into a publisher, and operators (map, filter, log, error policy, cap,
 * partition, executor hand-off, finally hooks) each wrap the subscriber below them. Building a
 * chain only links stages; nothing runs until subscribe walks from the outermost operator toward
 * the source, wrapping the subscriber once per stage, then hands the innermost wrapper to the
 * source. Demand travels up through request, and the sources push items synchronously inside
 * request before signalling completion. Alongside sit a size-rotating file writer, a fluent
 * builder that keeps replacing its wrapped stream, and a per-message context with attributes,
 * caches and level-checked logging helpers.
 */
package com.teldatro.kernel.shared.stream;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheService;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

/**
 * Every stage is a Stream: the factories build a StreamSource, and each operator method returns a
 * new StreamOperator whose upstream is this one, so a chain is a linked list from the last
 * operator back to the source and earlier stages are never changed.
 */
public abstract class Stream<T> implements Publisher<T> {

    private static final Logger log = LoggerFactory.getLogger(Stream.class);

    /**
     * subscribe later reaches this publisher through StreamSource.subscribe0, after all operator
     * wrappers have been applied.
     */
    public static <T> Stream<T> from(Publisher<T> publisher) {
        return new StreamSource<>(publisher);
    }

    /**
     * The iterator is held by the publisher, not copied, so a second subscribe to the same stream
     * carries on from wherever the first one stopped.
     */
    public static <T> Stream<T> from(Iterator<T> iterator) {
        return Stream.from(new IteratorPublisher<>(iterator));
    }

    /**
     * The iterator is taken when the stream is built, so this stream is one-shot in the same way
     * as the iterator form.
     */
    public static <T> Stream<T> from(List<T> list) {
        return Stream.from(new IteratorPublisher<>(list.iterator()));
    }

    public static <T> Stream<T> from(T one) {
        return Stream.from(new IteratorPublisher<>(one));
    }

    /**
     * Without a SyncConfFsync, null is passed through to every get and onComplete call on the
     * supplier.
     */
    public static <T> Stream<T> from(DBEntrySupplier<T> dbEntrySupplier) {
        return Stream.from(dbEntrySupplier, null);
    }

    public static <T> Stream<T> from(DBEntrySupplier<T> dbEntrySupplier, DBEntrySupplier.SyncConfFsync syncConfFsync) {
        return Stream.from(new DBEntryPublisher<>(dbEntrySupplier, syncConfFsync));
    }

    /**
     * Pages through a supplier: the first batch is fetched with a null cursor, each later batch
     * with the greatest element delivered so far, until continueGet says stop or a batch comes
     * back empty. All paging state is created inside subscribe, so each subscriber pages on its
     * own.
     */
    static final class DBEntryPublisher<T> implements Publisher<T> {
        private static final Logger log = LoggerFactory.getLogger(DBEntryPublisher.class);
        private final DBEntrySupplier<T> entrySupplier;
        public final DBEntrySupplier.SyncConfFsync syncConfFsync;

        public DBEntryPublisher(DBEntrySupplier<T> entrySupplier, DBEntrySupplier.SyncConfFsync syncConfFsync) {
            this.entrySupplier = entrySupplier;
            this.syncConfFsync = syncConfFsync;
        }

        @Override
        public void subscribe(Subscriber<? super T> subscriber) {
            // Per-subscription state: position in the current batch, the batch itself, the cursor
            // for the next fetch, and counters for fetches, entries fetched and entries delivered,
            // which only feed the progress logs and onComplete.
            AtomicInteger index = new AtomicInteger(0);
            AtomicReference<List<T>> listRef = new AtomicReference<>();
            AtomicReference<T> nextCompareRef = new AtomicReference<>();
            AtomicLong fetchCount = new AtomicLong(0);
            AtomicLong sumCount = new AtomicLong(0);
            AtomicLong doneCount = new AtomicLong(0);
            long start = System.currentTimeMillis();
            Subscription subscription = new Subscription() {
                volatile boolean cancelled;

                @Override
                public void request(long n) {
                    // Delivers up to n items; the loop ends early when the data runs out, and
                    // whichever way it ends, completion is signalled below unless the subscription
                    // was cancelled.
                    for (long i = 0; i < n; i++) {
                        if (cancelled) {
                            return;
                        }
                        // A null batch reference means nothing has been fetched yet, so this
                        // branch runs once per subscription and calls the supplier with a null
                        // cursor.
                        if (listRef.get() == null) {
                            log.info("first, to fetch data from supplier: " + entrySupplier.getClass().getName());
                            List<T> list = entrySupplier.get(null, syncConfFsync);
                            fetchCount.incrementAndGet();
                            sumCount.getAndAdd(list == null ? 0 : list.size());
                            // A null batch is stored as the empty list so the size checks below
                            // never meet null; an empty first batch goes straight to completion.
                            listRef.set(list == null ? Collections.EMPTY_LIST : list);
                            if (list == null || list.isEmpty()) {
                                log.info("first,no data,exit. cost: " + Util.costTime(start));
                                break;
                            }
                        }
                        // The current batch is used up. continueGet receives the size of that
                        // batch, and false ends the stream without another fetch.
                        if (index.get() >= listRef.get().size()) {
                            if (!entrySupplier.continueGet(listRef.get().size())) {
                                log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + "),no data,exit. cost: " + Util.costTime(start));
                                break;
                            }
                            // The cursor is the greatest element delivered so far according to the
                            // supplier's compare, so the supplier can resume after it.
                            List<T> list = entrySupplier.get(nextCompareRef.get(), syncConfFsync);
                            fetchCount.incrementAndGet();
                            sumCount.getAndAdd(list == null ? 0 : list.size());
                            log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + "),to fetch data from supplier: " + entrySupplier.getClass().getName());
                            listRef.set(list == null ? Collections.EMPTY_LIST : list);
                            if (list == null || list.isEmpty()) {
                                log.info(fetchCount.get() + ",(" + doneCount.get() + "/" + sumCount.get() + "),no data,exit. cost: " + Util.costTime(start));
                                break;
                            }
                            // The position is reset only once a non-empty batch has arrived, so an
                            // empty batch never leaves the index pointing past a fresh list.
                            index.set(0);
                        }
                        // The cursor keeps the maximum, not the last item. With ascending order
                        // and a batch 3, 7, 5: after 3 it is 3, compare(3, 7) < 0 makes it 7, and
                        // compare(7, 5) > 0 leaves it at 7.
                        T t = listRef.get().get(index.getAndIncrement());
                        if (nextCompareRef.get() == null) {
                            nextCompareRef.set(t);
                        } else if (entrySupplier.compare(nextCompareRef.get(), t) < 0) {
                            nextCompareRef.set(t);
                        }
                        // Checked again just before delivery, so a cancel that arrived during a
                        // fetch or compare stops the item from reaching the subscriber.
                        if (cancelled) {
                            return;
                        }
                        subscriber.onNext(t);
                        doneCount.incrementAndGet();
                    }
                    if (cancelled) {
                        return;
                    }
                    // Any throwable from the subscriber's onComplete is caught here and handed to
                    // the supplier in the finally block, not rethrown.
                    Throwable t = null;
                    try {
                        subscriber.onComplete();
                    } catch (Throwable throwable) {
                        t = throwable;
                    } finally {
                        // The supplier hears the final cursor and the total number of entries
                        // fetched. A cancel, or an exception from onNext, leaves request before
                        // this point, so the supplier is not told then.
                        entrySupplier.onComplete(nextCompareRef.get(), sumCount.get(), syncConfFsync, t);
                    }
                }

                @Override
                public void cancel() {
                    cancelled = true;
                }
            };
            // Nothing is fetched here; the first get happens when the subscriber calls request.
            subscriber.onSubscribe(subscription);
        }
    }

    /**
     * Extends Comparator so the publisher can keep the greatest delivered element as the cursor
     * for the next get.
     */
    public interface DBEntrySupplier<T> extends Comparator<T> {
        /**
         * fetches the next batch after nextCompare; nextCompare is null on the first call
         *
         * @param nextCompare
         * @param syncConf
         * @return
         */
        List<T> get(T nextCompare, DBEntrySupplier.SyncConfFsync syncConf);

        /**
         * whether another batch should be fetched after the last one
         *
         * @param lastFetchSize size of the last fetched batch
         * @return
         */
        boolean continueGet(int lastFetchSize);

        @Override
        default int compare(T o1, T o2) {
            // The publisher keeps whichever element compares greatest under this order, so
            // overriding it changes the cursor passed to get.
            return Util.asc(o1, o2);
        }

        /**
         * Called once after the subscriber's onComplete, with the final cursor, the count of
         * entries fetched and the throwable raised by onComplete, or null if none was raised.
         */
        default void onComplete(T nextCompare, long sumSize, DBEntrySupplier.SyncConfFsync syncConf, Throwable t) {
        }

        /**
         * Persists sync progress fields for a sync id and loads the stored configuration of type T
         * for that id.
         */
        public interface SyncConfFsync<T extends SyncConf> {

            /**
             * update status
             *
             * @param syncId
             * @param syncTime
             * @param syncPk
             * @param syncCount
             * @param syncStatus
             */
            void fsync(String syncId, String syncTime, String syncPk, int syncCount, String syncStatus);

            /***
             * update with a version
             * @param ver
             * @param syncId
             * @param syncTime
             * @param syncPk
             * @param syncCount
             * @param syncStatus
             * @return
             */
            default long fsyncWithVcc(long ver, String syncId, String syncTime, String syncPk, int syncCount, String syncStatus) {
                // Implementations that do not override the versioned update return -1.
                return -1L;
            }

            T syncConf(String syncId);
        }

        /**
         * Read-only view of stored sync state. ver returns -1 unless overridden, the same value
         * fsyncWithVcc returns by default.
         */
        public static interface SyncConf {
            String syncId();

            String syncTime();

            String syncPk();

            LocalDateTime taskTime();

            String syncText();

            Integer syncCount();

            String syncStatus();

            default long ver() {
                return -1;
            }

        }
    }

    /**
     * Status strings for the syncStatus fields used by SyncConf and SyncConfFsync.
     */
    public static interface SyncStatus {
        public static final String SYNCING = "syncing";

        public static final String COMPLETE = "complete";
    }

    /**
     * All subscribers of one instance share its single iterator.
     */
    static class IteratorPublisher<T> implements Publisher<T> {
        private static final Logger log = LoggerFactory.getLogger(IteratorPublisher.class);
        protected final Iterator<T> iterator;

        public IteratorPublisher(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        public IteratorPublisher(T one) {
            this(Arrays.asList(one).iterator());
        }

        @Override
        public void subscribe(Subscriber<? super T> subscriber) {
            Subscription subscription = new Subscription() {
                volatile boolean cancelled;

                @Override
                public void request(long n) {
                    // Sends up to n items, stopping early once hasNext is false.
                    for (long i = 0; i < n; i++) {
                        if (cancelled) {
                            return;
                        }
                        // Hitting the end of the iterator breaks to the completion step below
                        // instead of returning.
                        if (!iterator.hasNext()) {
                            break;
                        }
                        T message = iterator.next();
                        // Re-checked after next so a cancel that arrives while the item is
                        // produced keeps it from the subscriber.
                        if (cancelled) {
                            return;
                        }
                        subscriber.onNext(message);
                    }

                    if (cancelled) {
                        return;
                    }

                    // Completion follows the loop whether it stopped at n items or at the end of
                    // the iterator.
                    subscriber.onComplete();
                }

                @Override
                public void cancel() {
                    cancelled = true;
                }
            };
            subscriber.onSubscribe(subscription);
        }

    }

    /**
     * writes into files group_offset under filePath, starting a new file once maxFileLength is exceeded
     */
    public static class FileGroupOut implements Stream.Out {
        private final String filePath;
        private final String group;
        private final long maxFileLength;
        /**
         * Bytes written to the file currently open; reset to zero each time a new file is opened.
         */
        private long writingLength;
        private OutputStream outputStream;
        /**
         * Bytes written across all files. New files are named from it, so each name is the offset
         * of its first byte. With a 100-byte limit and 60-byte writes, group_0 takes 60, then 60
         * more reaches 120 and closes it, and the next file is group_120.
         */
        private long sumLength;

        /**
         * @param filePath
         * @param group
         * @param maxFileLength 单位b
         */
        public FileGroupOut(String filePath, String group, long maxFileLength) {
            // A zero or negative limit is rejected at construction, before any file is touched.
            if (maxFileLength <= 0) {
                throw new IllegalArgumentException("maxFileLength");
            }
            this.filePath = filePath;
            this.group = group;
            this.maxFileLength = maxFileLength;
        }

        @Override
        synchronized public void write(byte[] bytes) throws IOException {

            // Files are opened lazily on the first write after construction or after a rotation,
            // so a rotation never leaves an empty file behind.
            if (outputStream == null) {
                // The file is created in the directory filePath; FileOutputStream truncates any
                // existing file with the same name.
                outputStream = new BufferedOutputStream(new FileOutputStream(new File(new File(filePath), group + "_" + sumLength)));
                writingLength = 0;
            }
            outputStream.write(bytes);
            writingLength += bytes.length;
            sumLength += bytes.length;
            // Rotation is checked after the write, so a file always ends past the limit and one
            // write is never split. A single 500-byte write with a 100-byte limit goes whole into
            // one file.
            if (writingLength > maxFileLength) {
                flushAndClose(outputStream);
                outputStream = null;
            }
        }

        @Override
        synchronized public void write(String text) throws IOException {
            // Text is encoded as UTF-8. The nested write(bytes) takes the same monitor again,
            // which Java allows, so the two calls act as one locked step.
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            write(bytes);
        }

        private void flushAndClose(OutputStream out) throws IOException {
            out.flush();
            out.close();
        }

        @Override
        synchronized public void close() throws IOException {
            // After a rotation no file may be open, so close has nothing to do then. A write after
            // close opens a new file.
            if (outputStream != null) {
                flushAndClose(outputStream);
                outputStream = null;
            }
        }
    }

    /**
     * Sink interface for text and raw bytes; FileGroupOut implements it.
     */
    public static interface Out extends Closeable {
        void write(String text) throws IOException;

        void write(byte[] bytes) throws IOException;
    }

    /**
     * Marker value that SubscribeOnSubscriber stores in its subscription slot to mean cancelled.
     * Its methods do nothing, so calls made on it have no effect.
     */
    static final class CancelledSubscription implements Subscription {
        static final CancelledSubscription INSTANCE = new CancelledSubscription();

        @Override
        public void cancel() {
            //do nothing
        }

        @Override
        public void request(long n) {
            //do nothing
        }
    }

    /**
     * The innermost link of every chain; subscribe0 passes the fully wrapped subscriber straight
     * to the publisher.
     */
    private static class StreamSource<T> extends Stream<T> {
        final Publisher<? extends T> publisher;

        public StreamSource(Publisher<? extends T> publisher) {
            this.publisher = publisher;
        }

        public final void subscribe0(Subscriber<? super T> actual) {
            publisher.subscribe(actual);
        }

    }

    private static class Context {
        /**
         * Thread-local flag that is set while an OnErrorSubscriber applies its policy; another
         * OnErrorSubscriber reached on the same thread during that time only forwards the error.
         */
        final static ThreadLocal<Boolean> upOnError = new ThreadLocal<>();

        static ThreadLocal<Boolean> upOnError() {
            return upOnError;
        }
    }

    /**
     * Base for every operator stage. streamOperator holds the upstream when it is itself an
     * operator and is null where the chain reaches its source.
     */
    abstract static class StreamOperator<IN, OUT> extends Stream<OUT> {
        protected final Stream<? extends IN> stream;
        protected final StreamOperator<?, ? extends OUT> streamOperator;// may be null

        public StreamOperator(Stream<? extends IN> stream) {
            this.stream = stream;
            if (stream instanceof StreamOperator) {
                streamOperator = (StreamOperator) stream;
            } else {
                streamOperator = null;
            }
        }

        /**
         * Wraps the downstream subscriber and returns the subscriber the upstream stage should
         * receive. A null return tells Stream.subscribe to stop its walk, which SubscribeOn relies
         * on.
         */
        abstract Subscriber<? super IN> subscribeOrReturn(Subscriber<? super OUT> actual);

        /**
         * Derived from stream on each call; it gives the same result as the streamOperator field.
         */
        protected StreamOperator<?, ? extends OUT> nextStreamOperator() {
            return (stream instanceof StreamOperator) ? (StreamOperator) stream : null;
        }

        /**
         * Used by Stream.subscribe once no operator remains upstream, to find the publisher that
         * starts delivery.
         */
        protected Publisher<? extends IN> source() {
            return stream;
        }
    }

    private static class MapOperator<T, R> extends StreamOperator<T, R> {
        private static final Logger log = LoggerFactory.getLogger(MapOperator.class);

        final Function<? super T, ? extends R> mapper;

        public MapOperator(Stream<? extends T> stream, Function<? super T, ? extends R> mapper) {
            super(stream);
            this.mapper = mapper;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super R> actual) {
            // A fresh wrapper is built on every subscribe, so no per-subscription state is shared
            // between subscribers.
            return new MapSubscriber(actual, mapper);
        }

        private class MapSubscriber<T, R> implements Subscriber<T>, Subscription {
            final Subscriber<? super R> actual;

            final Function<? super T, ? extends R> mapper;

            Subscription subscription;

            public MapSubscriber(Subscriber<? super R> actual, Function<? super T, ? extends R> mapper) {
                this.actual = actual;
                this.mapper = mapper;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                // The upstream subscription is stored before the wrapper presents itself
                // downstream, so a request made inside the downstream onSubscribe can already be
                // forwarded.
                this.subscription = subscription;

                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                R v;
                try {
                    // A mapper exception is sent into onError and the item is dropped; whether the
                    // stream keeps going depends on the error operators and subscriber below.
                    v = mapper.apply(record);
                } catch (Throwable e) {
                    onError(e);
                    return;
                }
                // Forwarded outside the try, so an exception thrown downstream propagates instead
                // of being reported as a mapper error.
                actual.onNext(v);
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                subscription.cancel();
            }

        }
    }

    private static class FilterOperator<T> extends StreamOperator<T, T> {
        private static final Logger log = LoggerFactory.getLogger(FilterOperator.class);

        final Predicate<? super T> filter;

        public FilterOperator(Stream<? extends T> stream, Predicate<? super T> filter) {
            super(stream);
            this.filter = filter;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            // One FilterSubscriber per subscribe, carrying the shared predicate.
            return new FilterSubscriber(actual, filter);
        }

        private class FilterSubscriber<T> implements Subscriber<T>, Subscription {
            final Subscriber<? super T> actual;

            final Predicate<? super T> filter;

            Subscription subscription;

            public FilterSubscriber(Subscriber<? super T> actual, Predicate<? super T> filter) {
                this.actual = actual;
                this.filter = filter;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;

                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                boolean accepted;
                try {
                    // A predicate exception becomes onError and the item is neither delivered nor
                    // filtered out silently.
                    accepted = filter.test(record);
                } catch (Throwable e) {
                    onError(e);
                    return;
                }
                // Rejected items are not made up with extra demand; request counts upstream items,
                // so a request for 10 can deliver fewer than 10.
                if (accepted) {
                    actual.onNext(record);
                }
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                subscription.cancel();
            }

        }
    }

    private static class LoggerOperator<T> extends StreamOperator<T, T> {
        private static final Logger log = LoggerFactory.getLogger(LoggerOperator.class);
        /**
         * The caller's logger, which receives the stage traffic; the static log field of the
         * operator is not used for it.
         */
        private final org.slf4j.Logger logger;
        private final Level level;
        private final EntryLogger entryLogger;

        public LoggerOperator(Stream<? extends T> stream, org.slf4j.Logger logger, Level level, EntryLogger entryLogger) {
            super(stream);
            this.logger = logger;
            this.level = level;
            this.entryLogger = entryLogger;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            return new LoggerSubscriber(actual);
        }

        private class LoggerSubscriber<T> implements Subscriber<T>, Subscription {
            final Subscriber<? super T> actual;
            Subscription subscription;

            public LoggerSubscriber(Subscriber<? super T> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                // Names the downstream subscriber and the upstream subscription class, which shows
                // how the chain was wrapped.
                log(actual.getClass().getSimpleName() + " onSubscribe: " + subscription.getClass().getName());
                this.subscription = subscription;
                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                // entryLogger runs and the message string is built for every item, even when the
                // chosen level is disabled on the logger.
                log(actual.getClass().getSimpleName() + " onNext: " + entryLogger.log(record));
                actual.onNext(record);
            }

            /**
             * The level is matched against each Level constant in turn; a null level matches none,
             * so nothing is logged.
             */
            private void log(Object record) {
                if (Level.DEBUG == level) {
                    logger.debug("log:" + Thread.currentThread().getName() + " > " + record);
                } else if (Level.INFO == level) {
                    logger.info("log:" + Thread.currentThread().getName() + " > " + record);
                } else if (Level.TRACE == level) {
                    logger.trace("log:" + Thread.currentThread().getName() + " > " + record);
                } else if (Level.WARN == level) {
                    logger.warn("log:" + Thread.currentThread().getName() + " > " + record);
                } else if (Level.ERROR == level) {
                    logger.error("log:" + Thread.currentThread().getName() + " > " + record);
                }
            }

            @Override
            public void onError(Throwable t) {
                log(actual.getClass().getSimpleName() + " onError: " + t);
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                log(actual.getClass().getSimpleName() + " onComplete");
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                // Requests and cancels are logged under the upstream subscription's class name
                // before being forwarded.
                log(subscription.getClass().getSimpleName() + " request: " + n);
                subscription.request(n);
            }

            @Override
            public void cancel() {
                log(subscription.getClass().getSimpleName() + " cancel");
                subscription.cancel();
            }

        }
    }

    private static class OnErrorOperator<T> extends StreamOperator<T, T> {
        private static final Logger log = LoggerFactory.getLogger(OnErrorOperator.class);

        final OnError onError;

        public OnErrorOperator(Stream<? extends T> stream, OnError onError) {
            super(stream);
            this.onError = onError;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            return new OnErrorSubscriber(actual);
        }

        private class OnErrorSubscriber<T> implements Subscriber<T>, Subscription {
            final Subscriber<? super T> actual;

            Subscription subscription;

            public OnErrorSubscriber(Subscriber<? super T> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;

                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                actual.onNext(record);
            }

            @Override
            public void onError(Throwable t) {
                // only the outermost error operator on this thread applies its policy
                if (Context.upOnError.get() == null || !Context.upOnError.get()) {
                    try {
                        Context.upOnError.set(true);
                        // STOP passes the error downstream, then cancels upstream in the finally
                        // block, so cancellation happens even if the downstream onError throws.
                        if (onError == OnError.STOP) {
                            try {
                                actual.onError(t);
                            } finally {
                                cancel();
                            }
                        } else if (onError == OnError.CONTINUE) {
                            // CONTINUE logs and swallows exceptions from the downstream onError
                            // and does not cancel. With map(f).onErrorContinue() and
                            // subscribe(consumer), a mapper failure on item 2 reaches the
                            // consumer's onError, its throw is logged here, and the source goes on
                            // to item 3.
                            try {
                                actual.onError(t);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    } finally {
                        // The flag is removed in finally so the thread, which may be reused,
                        // starts clean for its next error.
                        Context.upOnError.remove();
                    }
                } else {
                    // An error operator reached while an outer one is active just forwards,
                    // leaving the policy to the outer one.
                    actual.onError(t);
                }

            }

            @Override
            public void onComplete() {
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                subscription.cancel();
            }

        }
    }

    private static class CancelOnMaxOperator<T> extends StreamOperator<T, T> {
        private static final Logger log = LoggerFactory.getLogger(CancelOnMaxOperator.class);
        final int max;

        public CancelOnMaxOperator(Stream<? extends T> stream, int max) {
            super(stream);
            this.max = max;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            return new CancelOnMaxSubscriber(actual);
        }

        private class CancelOnMaxSubscriber<T> implements Subscriber<T>, Subscription {
            final Subscriber<? super T> actual;
            Subscription subscription;

            /**
             * The counter lives in the subscriber, so each subscription counts from zero.
             */
            private AtomicInteger count = new AtomicInteger(0);

            public CancelOnMaxSubscriber(Subscriber<? super T> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;
                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                // Every item is counted and the first one past max triggers cancel. With max 2,
                // items one and two pass under the limit and the third makes the count 3, which
                // cancels upstream.
                if (count.incrementAndGet() > max) {
                    log.info("cancel: > max(" + max + ")");
                    cancel();
                }
                actual.onNext(record);
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                subscription.cancel();
            }

        }
    }

    private static class PartitionOperator<T> extends StreamOperator<T, List<T>> {
        private static final Logger log = LoggerFactory.getLogger(PartitionOperator.class);
        final int partition;

        public PartitionOperator(Stream<? extends T> stream, int partition) {
            super(stream);
            this.partition = partition;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super List<T>> actual) {
            return new PartitionSubscriber(actual);
        }

        private class PartitionSubscriber<T> implements Subscriber<T>, Subscription {
            final Subscriber<? super List<T>> actual;
            Subscription subscription;

            /**
             * Buffer for the partition being filled; it is replaced after each emission so a list
             * already sent downstream is never changed.
             */
            List<T> list = new ArrayList<>();

            public PartitionSubscriber(Subscriber<? super List<T>> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;
                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                list.add(record);
                // Emits when exactly partition items have gathered. With a size of 3 and seven
                // items, downstream receives [1,2,3] and [4,5,6] as they arrive and [7] at
                // completion.
                if (list.size() == partition) {
                    actual.onNext(list);
                    list = new ArrayList<>();
                }
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                // The tail is flushed before completion. Replacing the list with a new one keeps a
                // repeated completion from sending the tail twice, and records that a later request
                // brings start a fresh partition.
                if (list != null && !list.isEmpty()) {//尾巴
                    actual.onNext(list);
                    list = new ArrayList<>();
                }
                actual.onComplete();
            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                subscription.cancel();
            }

        }
    }

    private static class SubscribeOn<T> extends StreamOperator<T, T> {
        private static final Logger log = LoggerFactory.getLogger(SubscribeOn.class);
        private final StreamExecutor streamExecutor;

        public SubscribeOn(Stream<? extends T> stream, StreamExecutor streamExecutor) {
            super(stream);
            this.streamExecutor = streamExecutor;
        }

        @SuppressWarnings("unchecked")
        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            SubscribeOnSubscriber subscribeOnSubscriber = new SubscribeOnSubscriber(actual);
            // upstream is subscribed on the executor; null ends the caller's chain
            actual.onSubscribe(subscribeOnSubscriber);
            // start submits the upstream subscribe to the executor, and the null returned below
            // makes the caller's subscribe return without touching the source.
            subscribeOnSubscriber.start();
            return null;
        }

        private class SubscribeOnSubscriber<T> implements Subscriber<T>, Subscription {
            protected final Subscriber<? super T> actual;
            /**
             * Holds null until the upstream subscribes, then the upstream subscription, or
             * CancelledSubscription.INSTANCE once cancel has run.
             */
            final AtomicReference<Subscription> subscriptionRef = new AtomicReference<>();
            Future<?> future;
            /**
             * Demand that arrived before the upstream existed; drained by onSubscribe or by a
             * later request.
             */
            final AtomicLong requests = new AtomicLong(0);

            public SubscribeOnSubscriber(Subscriber<? super T> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                // Stores the upstream atomically unless cancel already put the marker in place, so
                // a cancel that wins the race is not overwritten.
                Subscription s = subscriptionRef.updateAndGet(new UnaryOperator<Subscription>() {
                    @Override
                    public Subscription apply(Subscription s) {
                        if (s == CancelledSubscription.INSTANCE) {
                            return s;
                        }

                        return subscription;
                    }
                });

                // Cancellation came first: the executor is shut down and the new upstream is
                // cancelled at once; the finally block makes sure the cancel happens even if
                // shutdown throws.
                if (s == CancelledSubscription.INSTANCE) {
                    try {
                        streamExecutor.shutdown();
                    } finally {
                        log.info("cancel upstream: " + subscription.getClass().getSimpleName());
                        subscription.cancel();
                    }
                } else {
                    // Any demand buffered before the upstream existed is now sent to it. A
                    // request(5) made before subscription becomes one request(5) upstream here.
                    long buffered = requests.getAndSet(0);
                    if (buffered > 0) {
                        requestUpstream(buffered, subscription);
                    }
                }
            }

            @Override
            public void onNext(T record) {
                // After a cancel, items and completion are dropped here even if the upstream still
                // sends them; errors are still forwarded.
                if (subscriptionRef.get() == CancelledSubscription.INSTANCE) {
                    return;
                }
                actual.onNext(record);
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                if (subscriptionRef.get() == CancelledSubscription.INSTANCE) {
                    return;
                }
                actual.onComplete();
            }

            /**
             * Demand is not forwarded once cancelled, even if a request raced with cancel.
             */
            void requestUpstream(long n, Subscription s) {
                if (subscriptionRef.get() == CancelledSubscription.INSTANCE) {
                    return;
                }
                s.request(n);
            }

            /**
             * Before the upstream is stored, demand only accumulates. After that, any leftover
             * buffered amount is added to n and forwarded, so a concurrent buffer entry is not
             * lost. Demand buffered while onSubscribe stores the upstream and drains the buffer is
             * drained here once the upstream is seen.
             */
            @Override
            public void request(long n) {
                if (subscriptionRef.get() == null) {
                    requests.addAndGet(n);
                    // The second check covers an upstream stored between the first check and the
                    // add; getAndSet takes the buffered demand so it is sent only once.
                    if (subscriptionRef.get() != null && (n = requests.getAndSet(0)) > 0) {
                        requestUpstream(n, subscriptionRef.get());
                    }
                } else {
                    long buffered = requests.getAndSet(0);
                    requestUpstream(buffered + n, subscriptionRef.get());
                }
            }

            @Override
            public void cancel() {
                // A null slot is also turned into the marker, so an upstream that arrives later is
                // cancelled in onSubscribe instead of being used.
                Subscription subscription = subscriptionRef.updateAndGet(new UnaryOperator<Subscription>() {
                    @Override
                    public Subscription apply(Subscription subscription) {
                        if (subscription == null || subscription == CancelledSubscription.INSTANCE) {
                            return CancelledSubscription.INSTANCE;
                        }
                        return subscription;
                    }
                });
                // Only a real upstream subscription is cancelled here; a repeat cancel finds the
                // marker and does nothing.
                if (subscription != null && subscription != CancelledSubscription.INSTANCE) {
                    try {
                        streamExecutor.shutdown();
                    } finally {
                        log.info("cancel upstream: " + subscription.getClass().getSimpleName());
                        subscription.cancel();
                    }
                }

            }

            void start() {
                // The MDC values are read on the caller's thread and set again on the executor
                // thread so its logs carry the same request and trace ids.
                String requestId = MDC.get("requestId");
                String traceId = MDC.get("traceId");
                String msgTraceId = MDC.get(_trace_id_static_);
                future = streamExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        MDC.put("requestId", requestId);
                        MDC.put("traceId", traceId);
                        MDC.put(_trace_id_static_, msgTraceId);
                        try {
                            // Subscribing the upstream stream walks the remaining operators and
                            // starts the source on the executor thread, with this wrapper as the
                            // subscriber.
                            stream.subscribe((Subscriber) SubscribeOnSubscriber.this);
                        } catch (Throwable e) {
                            log.error(e.getMessage(), e);
                            // The error is logged before being rethrown as a runtime exception on
                            // the executor thread.
                            throw Util.convert2RuntimeException(e);
                        } finally {
                            // The executor is shut down once the upstream subscribe returns,
                            // normally or by exception, and the MDC keys are removed so the thread
                            // does not carry them into later work.
                            streamExecutor.shutdown();
                            MDC.remove("requestId");
                            MDC.remove("traceId");
                            MDC.remove(_trace_id_static_);
                        }
                    }
                });
            }
        }
    }

    /**
     * Error policies applied by OnErrorOperator.
     */
    static enum OnError {
        STOP, CONTINUE
    }

    /**
     * do finally used for close resource
     *
     * @param <T>
     */
    private static class DoFinallyOperator<T> extends StreamOperator<T, T> {

        private final Stream.DoFinally doFinally;

        /**
         * When true, the hook fires on downstream completion or cancel; either way it also fires
         * from the ANY pass that Stream.subscribe runs after the source returns.
         */
        private final boolean consumer;//true default,or produce!
        /**
         * Belongs to the operator, not the subscriber, so the hook runs at most once for this
         * stage across all subscriptions made through it.
         */
        private final AtomicBoolean once = new AtomicBoolean(false);

        public DoFinallyOperator(Stream<? extends T> stream, Stream.DoFinally doFinally, boolean consumer) {
            super(stream);
            this.doFinally = doFinally;
            this.consumer = consumer;
        }

        @Override
        Subscriber<? super T> subscribeOrReturn(Subscriber<? super T> actual) {
            // The returned subscriber implements DoFinally, which is how Stream.subscribe finds it
            // and adds it to its list of hooks.
            return new DoFinallySubscriber(actual);
        }

        private class DoFinallySubscriber<T> implements Subscriber<T>, Subscription, Stream.DoFinally {
            final Subscriber<? super T> actual;
            Subscription subscription;

            public DoFinallySubscriber(Subscriber<? super T> actual) {
                this.actual = actual;
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                this.subscription = subscription;

                actual.onSubscribe(this);
            }

            @Override
            public void onNext(T record) {
                actual.onNext(record);
            }

            @Override
            public void onError(Throwable t) {
                actual.onError(t);
            }

            @Override
            public void onComplete() {
                try {
                    // Downstream completion runs first; the hook runs in finally, so it still runs
                    // if downstream throws.
                    actual.onComplete();
                } finally {
                    if (consumer) {
                        runFinally("ON_COMPLETE");
                    }
                }

            }

            @Override
            public void request(long n) {
                subscription.request(n);
            }

            @Override
            public void cancel() {
                try {

                    // Upstream is cancelled before the hook runs, so resources are released only
                    // after the source has been told to stop.
                    subscription.cancel();

                } finally {
                    if (consumer) {
                        runFinally("CANCEL");
                    }
                }
            }

            @Override
            public void runFinally(String type) {
                // Whichever of ON_COMPLETE, CANCEL or ANY arrives first runs the hook; later calls
                // do nothing. The hook's exceptions are rethrown as runtime exceptions.
                if (once.compareAndSet(false, true)) {
                    try {
                        DoFinallyOperator.this.doFinally.runFinally(type);
                    } catch (Throwable e) {
                        throw Util.convert2RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Turns a record into the text that LoggerOperator logs for each item.
     */
    public interface EntryLogger {
        /**
         * to string
         *
         * @param record
         * @return
         */
        String log(Object record);
    }

    @Override
    public final void subscribe(Subscriber<? super T> actual) {
        // Raw types let one variable hold either this stream or the source found at the end of the
        // walk; a stream that is not an operator is subscribed directly.
        Publisher publisher = this;
        Subscriber<? super T> subscriber = actual;
        List<Stream.DoFinally> doFinallyList = new ArrayList<>();
        if (this instanceof StreamOperator) {

            // wrap the subscriber by every operator up to the source
            StreamOperator upStreamOperator = (StreamOperator) this;
            // For from(list).map(f).filter(p).subscribe(s): the filter wraps s, the map wraps the
            // filter wrapper, the map has no operator upstream so the source is taken, and the
            // source then delivers to the map wrapper, which hands items on to the filter wrapper
            // and then to s.
            while (true) {

                subscriber = upStreamOperator.subscribeOrReturn(subscriber);
                // Null comes from SubscribeOn: the stages above it now run on its executor, so the
                // source is not subscribed from here.
                if (subscriber == null) {
                    return;
                }

                // Hooks are gathered during the walk so each gets an ANY call once the source's
                // subscribe returns.
                if (subscriber instanceof Stream.DoFinally) {
                    doFinallyList.add((Stream.DoFinally) subscriber);
                }

                StreamOperator nextStreamOperator = upStreamOperator.nextStreamOperator();
                if (nextStreamOperator == null) {
                    publisher = upStreamOperator.source();
                    break;
                }

                upStreamOperator = nextStreamOperator;
            }

        }

        try {
            // subscribe0 passes the wrapper straight to the wrapped publisher, skipping a second
            // pass through this method that would reach the same call.
            if (publisher instanceof StreamSource) {
                ((StreamSource) publisher).subscribe0(subscriber);
            } else {
                publisher.subscribe(subscriber);
            }
        } finally {
            // The ANY pass runs after synchronous delivery ends, normally or by exception; each
            // hook's exception is logged so the remaining hooks still run, and an exception from
            // the source still propagates.
            for (Stream.DoFinally doFinally : doFinallyList) {
                try {
                    doFinally.runFinally("ANY");
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public final Stream<T> onErrorStop() {
        // Raw construction; the element type passes through unchanged because the error operator
        // only forwards items.
        return new OnErrorOperator(this, OnError.STOP);
    }

    public final Stream<T> onErrorContinue() {
        return new OnErrorOperator(this, OnError.CONTINUE);
    }

    public final Stream<List<T>> partition(int partition) {
        // Each emitted element is a list of up to partition upstream items; only the final list at
        // completion can be shorter.
        return new PartitionOperator(this, partition);
    }

    public final Stream<T> cancelOnMax(int max) {
        return new CancelOnMaxOperator(this, max);
    }

    public final Stream<T> subscribeOn(StreamExecutor streamExecutor) {
        // A null executor leaves the chain unchanged, so it runs on the subscribing thread.
        if (streamExecutor == null) {
            return this;
        }
        return new SubscribeOn(this, streamExecutor);
    }

    /**
     * --简化Subscriber方式
     *
     * @param consumer
     */
    public final void subscribe(Consumer<? super T> consumer) {
        subscribe(new CoreSubscriber<T>() {

            @Override
            public void onNext(T t) {
                // Each item goes straight to the consumer on whichever thread the source delivers
                // on.
                consumer.accept(t);
            }

            @Override
            public void onError(Throwable t) {
                // Errors are rethrown as runtime exceptions to whatever delivered them; with
                // onErrorContinue upstream that throw is logged and delivery goes on.
                throw Util.convert2RuntimeException(t);
            }
        });
    }

    public final Stream<T> log(org.slf4j.Logger logger, EntryLogger entryLogger) {
        // Defaults to the INFO level.
        return log(logger, org.slf4j.event.Level.INFO, entryLogger);
    }

    public final Stream<T> log(org.slf4j.Logger logger) {
        // String.valueOf prints a null record as the text null.
        return log(logger, record -> String.valueOf(record));
    }

    /**
     * @param logger
     * @param level
     * @param entryLogger
     * @return
     */
    public final Stream<T> log(org.slf4j.Logger logger, org.slf4j.event.Level level, EntryLogger entryLogger) {
        return new LoggerOperator(this, logger, level, entryLogger);
    }

    public final Stream<T> filter(Predicate<? super T> filter) {
        return new FilterOperator(this, filter);
    }

    public final <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
        return new MapOperator(this, mapper);
    }

    /**
     * try to close the resource when subscribe over.eg ,output io close
     *
     * @param doFinally
     * @return
     */
    public final Stream<T> doFinally(Stream.DoFinally doFinally) {
        // Defaults to a consumer hook, which also fires on completion and cancel.
        return doFinally(doFinally, true);
    }

    /**
     * @param doFinally
     * @param consumer  false for produce doFinally
     * @return
     */
    public final Stream<T> doFinally(Stream.DoFinally doFinally, boolean consumer) {
        return new DoFinallyOperator(this, doFinally, consumer);
    }

    public static interface DoFinally {

        /**
         * triggered once on complete, cancel or when the subscription ends
         *
         * @param type
         */
        void runFinally(String type);
    }

    /**
     * Read once when the class loads; the second getString supplies the fallback for the first,
     * with unnamed as the last default, and the value is used as the MDC key carried across
     * SubscribeOn.
     */
    public static final String _trace_id_static_ = Config.ConfigPriority.option().getString("shared.jdk8.module.traceId", Config.ConfigPriority.option().getString("spring.application.name.traceId", "unnamed"));

    /**
     * Mutable fluent builder: each method replaces the wrapped stream with a new stage and returns
     * this cast to SE, so a subclass keeps its own type through the chain and every holder of the
     * builder sees the change.
     */
    public static class StreamExt<T, SE extends StreamExt<T, SE>> {
        private Stream stream;

        protected StreamExt(Stream stream) {
            this.stream = stream;
        }

        protected Stream getStream() {
            return stream;
        }

        public final <R> SE map(Function<? super T, ? extends R> mapper) {
            this.stream = stream.map(mapper);
            return (SE) this;
        }

        public final SE filter(Predicate<? super T> filter) {
            this.stream = stream.filter(filter);
            return (SE) this;
        }

        public final SE log(org.slf4j.Logger logger, EntryLogger entryLogger) {
            return log(logger, org.slf4j.event.Level.INFO, entryLogger);
        }

        public final SE log(org.slf4j.Logger logger) {
            return log(logger, record -> String.valueOf(record));
        }

        /**
         * @param logger
         * @param level
         * @param entryLogger
         * @return
         */
        public final SE log(org.slf4j.Logger logger, org.slf4j.event.Level level, EntryLogger entryLogger) {
            this.stream = stream.log(logger, level, entryLogger);
            return (SE) this;
        }

        public final SE onErrorStop() {
            this.stream = stream.onErrorStop();
            return (SE) this;
        }

        public final SE onErrorContinue() {
            this.stream = stream.onErrorContinue();
            return (SE) this;
        }

        public final SE partition(int partition) {
            this.stream = stream.partition(partition);
            return (SE) this;
        }

        public final SE cancelOnMax(int max) {
            this.stream = stream.cancelOnMax(max);
            return (SE) this;
        }

        public final SE subscribeOn(StreamExecutor streamExecutor) {
            this.stream = stream.subscribeOn(streamExecutor);
            return (SE) this;
        }

        public final SE doFinally(Stream.DoFinally doFinally) {
            this.stream = stream.doFinally(doFinally);
            return (SE) this;
        }

        public final SE doFinally(Stream.DoFinally doFinally, boolean consumer) {
            this.stream = stream.doFinally(doFinally, consumer);
            return (SE) this;
        }

        public final void subscribe(Consumer<? super T> consumer) throws Exception {
            stream.subscribe(consumer);
        }

        public final void subscribe(Subscriber<? super T> actual) {
            stream.subscribe(actual);
        }

        /**
         * Lets a subclass swap in a stream it built itself and keep chaining from it.
         */
        protected final SE linkStream(Stream stream) {
            this.stream = stream;
            return (SE) this;
        }
    }

    /**
     * SubscribeOn calls shutdown both after the upstream subscribe ends and on cancel, so shutdown
     * can be called more than once.
     */
    public static interface StreamExecutor extends Executor {

        public void shutdown();

        Future<?> submit(Runnable requestRunnable);// as SubscribeOn input.

    }

    /**
     * Per-message context: an attribute map, deprecated cache helpers, a sequence id and
     * level-checked logging helpers.
     */
    public static interface MsgPerContext {
        public Object getAttr(String key);

        public void setAttr(String key, Object value);

        public <V> V setAttrIfAbsentAndGet(String key, Function<String, ? extends V> mappingFunction);

        /**
         * @param key   set the entry key
         * @param value see result is in {@link Supplier#get}
         * @param <T>   result
         * @return
         */
        @Deprecated
        public <T> T cache(String key, Supplier<T> value);

        /**
         * delete
         *
         * @param key
         * @param <T> result
         * @return
         */
        @Deprecated
        public <T> T evict(String key);

        /**
         * @param key the entry key
         * @param <T> result
         * @return
         * @see CacheService
         */
        @Deprecated
        public <T> T jvmCache(String key);

        /**
         * @param key   set the entry key
         * @param value value may null
         * @param <T>   result
         * @return
         * @see CacheService
         */
        @Deprecated
        public <T> T jvmCache(String key, Supplier<T> value);

        /**
         * @param key   set the entry key
         * @param value may null
         * @param time
         * @param <T>   result
         * @return
         * @see CacheService
         */
        @Deprecated
        public <T> T jvmCache(String key, Supplier<T> value, long time, TimeUnit timeUnit);

        @Deprecated
        public String clusterCache(String key);

        @Deprecated
        public String clusterCache(String key, Supplier<String> value);

        @Deprecated
        public String clusterCache(String key, Supplier<String> value, long time, TimeUnit timeUnit);

        @Deprecated
        public CacheService<String, String> cluster();

        public String seq();

        public PerLogger logger();

        public static interface SeqGenerator {
            public String seq();
        }

        /**
         * Each helper checks the level before logging, so a disabled level costs one check.
         */
        public static interface PerLogger {
            default void debug(Logger logger, String message) {
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            }

            default void info(Logger logger, String message) {
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
            }

            /**
             * The exception's own message is used as the log message.
             */
            default void error(Logger logger, Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }

            default void error(Logger logger, Throwable e, String message) {
                if (logger.isErrorEnabled()) {
                    logger.error(message, e);
                }
            }

            default void error(Logger logger, String message) {
                if (logger.isErrorEnabled()) {
                    logger.error(message);
                }
            }

            default void warn(Logger logger, String message) {
                if (logger.isWarnEnabled()) {
                    logger.warn(message);
                }
            }
        }
    }

    public static abstract class MsgPerContextImpl implements MsgPerContext {
        private final String seq;
        /**
         * A ConcurrentHashMap rejects null keys and values, so setAttr with a null value throws
         * NullPointerException.
         */
        private final Map<String, Object> attrs = new ConcurrentHashMap<>();
        @Deprecated
        private final CacheService jvmCacheService;
        @Deprecated
        private final CacheService<String, String> clusterCacheService;

        protected MsgPerContextImpl(String seq) {
            // This constructor sets no cluster cache, so cluster() returns null for contexts built
            // this way.
            this.jvmCacheService = CacheService.staticCache();
            this.seq = seq;
            this.clusterCacheService = null;
        }

        @Deprecated
        public MsgPerContextImpl(String seq, CacheService clusterCacheService) {
            this.jvmCacheService = CacheService.staticCache();
            this.seq = seq;
            this.clusterCacheService = clusterCacheService;
        }

        @Override
        public final Object getAttr(String key) {
            return attrs.get(key);
        }

        @Override
        public final void setAttr(String key, Object value) {
            attrs.put(key, value);
        }

        @Override
        public <V> V setAttrIfAbsentAndGet(String key, Function<String, ? extends V> mappingFunction) {
            // computeIfAbsent calls the function at most once per absent key; if it returns null,
            // nothing is stored and null is returned.
            return (V) attrs.computeIfAbsent(key, mappingFunction);
        }

        @Override
        public final synchronized <T> T cache(String key, Supplier<T> value) {
            // containsKey is checked first, so a stored value is returned without calling the
            // supplier.
            if (attrs.containsKey(key)) {
                return (T) attrs.get(key);
            }
            T t = value.get();
            // A null result is not stored, so the supplier runs again on the next call for that
            // key.
            if (t == null) {
                return null;
            }
            attrs.put(key, t);
            return t;
        }


        @Override
        public final synchronized <T> T evict(String key) {
            // Returns the removed value, or null when the key was absent.
            return (T) attrs.remove(key);
        }

        @Override
        public <T> T jvmCache(String key) {
            return (T) jvmCacheService.get(key);
        }

        @Override
        public final <T> T jvmCache(String key, Supplier<T> value) {
            // value.get() runs on every call, before the cache is consulted; whatever it yields is
            // passed to expire with the key.
            return (T) jvmCacheService.expire(key, value.get());
        }

        @Override
        public final <T> T jvmCache(String key, Supplier<T> value, long time, TimeUnit timeUnit) {
            // Same eager evaluation, with the time and unit passed on to expire.
            return (T) jvmCacheService.expire(key, value.get(), time, timeUnit);
        }

        @Override
        public String clusterCache(String key) {
            return clusterCacheService.get(key);
        }

        @Override
        public final String clusterCache(String key, Supplier<String> value) {
            // The supplier runs on every call before the cluster cache is consulted.
            return clusterCacheService.expire(key, value.get());
        }

        @Override
        public final String clusterCache(String key, Supplier<String> value, long time, TimeUnit timeUnit) {
            return clusterCacheService.expire(key, value.get(), time, timeUnit);
        }

        @Override
        public final CacheService<String, String> cluster() {
            return clusterCacheService;
        }

        @Override
        public final String seq() {
            // Fixed at construction; the context never changes it.
            return seq;
        }
    }

}
