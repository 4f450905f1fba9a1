/*
 * Static helpers used across the library: exception wrapping, time formatting with cached
 * formatters, lenient number conversion, null-safe comparison, map building, GZIP compression,
 * atomic file writes, thread pools and self-rescheduling tasks, per-key locks and top-level reads
 * from JSON maps. Mutable shared state is the formatter cache and the group map, both
 * ConcurrentHashMaps, plus the global GroupLock behind lock. The lock helpers sit on KeyLockLock
 * and turn checked exceptions into RuntimeExceptions through convert2RuntimeException, the same
 * path JSONAccessor uses.
 */
package com.teldatro.kernel.shared;

import com.teldatro.kernel.shared.concurrent.KeyLockLock;
import com.teldatro.kernel.shared.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Shared helpers: exceptions, time, conversion, strings, compression, files, threads and locks.
 */
public final class Util {

    public static final Logger log = LoggerFactory.getLogger(Util.class);

    public static final ZoneOffset GMT_08 = ZoneOffset.ofHours(8);

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * One formatter per pattern, built on first use; DateTimeFormatter is immutable, so the cached
     * instance serves all threads.
     */
    private static final Map<String, DateTimeFormatter> FORMATTERS = new ConcurrentHashMap<>();

    /**
     * Groups are created on demand by groupLock and never removed, so each distinct name stays for
     * the life of the JVM.
     */
    private static final Map<String, GroupLock> GROUP_LOCKS = new ConcurrentHashMap<>();

    /**
     * Backs the static lock(key, callable); its keys are apart from those of any named group, so
     * the same key in a group from groupLock does not exclude it.
     */
    private static final GroupLock LOCK = new GroupLock();

    private Util() {
    }

    // ---------------------------------------------------------------- exceptions

    /**
     * A RuntimeException is returned as it is; anything else is wrapped.
     */
    public static RuntimeException convert2RuntimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        // Keeps the original as the cause, so the stack trace of a checked exception is not lost.
        return new RuntimeException(t);
    }

    public static List<String> errorStackList(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        // printStackTrace ends with a line separator and split drops the trailing empty string, so
        // the list holds only real lines, for both \n and \r\n endings.
        return Arrays.asList(writer.toString().split("\\r?\\n"));
    }

    // ---------------------------------------------------------------- time

    private static DateTimeFormatter formatter(String pattern) {
        // An invalid pattern throws IllegalArgumentException from ofPattern and leaves nothing in
        // the cache.
        return FORMATTERS.computeIfAbsent(pattern, DateTimeFormatter::ofPattern);
    }

    public static String formatTime(LocalDateTime time) {
        return formatTime(time, TIME_PATTERN);
    }

    public static String formatTime(LocalDateTime time, String pattern) {
        return time.format(formatter(pattern));
    }

    /**
     * Epoch milliseconds in the system zone.
     */
    public static LocalDateTime dateTime(long epochMs) {
        // The same epochMs gives different wall-clock times on machines set to different zones.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault());
    }

    /**
     * Reads back what formatTime(LocalDateTime) writes.
     */
    public static LocalDateTime dateTime(String time) {
        return dateTime(time, TIME_PATTERN);
    }

    public static LocalDateTime dateTime(String time, String pattern) {
        // Throws DateTimeParseException when the text does not match the pattern.
        return LocalDateTime.parse(time, formatter(pattern));
    }

    public static String costTime(long startMs) {
        long ms = System.currentTimeMillis() - startMs;
        // Below a second the result is whole milliseconds, otherwise seconds with three decimals:
        // 850 gives "850ms", 1500 gives "1.500s".
        return ms < 1000 ? ms + "ms" : String.format("%.3fs", ms / 1000D);
    }

    // ---------------------------------------------------------------- conversion and comparison

    /**
     * def when value is null or an empty String.
     */
    public static <T> T convert2Self(T value, T def) {
        // A string of spaces is not empty and is returned as it is.
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return def;
        }
        return value;
    }

    private static <T> T convertNumber(Object value, T def, Function<Number, T> fromNumber, Function<String, T> parser) {
        if (value instanceof Number) {
            // Numbers are narrowed without range checks: convert2Byte(300, d) gives 44, since 300
            // wraps past 127 to 300 - 256.
            return fromNumber.apply((Number) value);
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 12 " parses; text that does not parse, such
                // as "1.5" for a Long, gives def instead of throwing.
                return parser.apply(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        // null and any other type, such as Boolean, fall back to def.
        return def;
    }

    public static Long convert2Long(Object value, Long def) {
        return convertNumber(value, def, Number::longValue, Long::valueOf);
    }

    public static Short convert2Short(Object value, Short def) {
        return convertNumber(value, def, Number::shortValue, Short::valueOf);
    }

    public static Byte convert2Byte(Object value, Byte def) {
        return convertNumber(value, def, Number::byteValue, Byte::valueOf);
    }

    public static Float convert2Float(Object value, Float def) {
        return convertNumber(value, def, Number::floatValue, Float::valueOf);
    }

    public static Double convert2Double(Object value, Double def) {
        return convertNumber(value, def, Number::doubleValue, Double::valueOf);
    }

    public static String convert2String(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Null-safe: null sorts first, two nulls are equal.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int compare2(Comparable o1, Comparable o2) {
        // Covers two nulls as well as the same reference before either is dereferenced.
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return o1.compareTo(o2);
    }

    /**
     * Ascending order; values that are not Comparable keep their order.
     */
    @SuppressWarnings("rawtypes")
    public static <T> int asc(T o1, T o2) {
        // A null on either side still goes through compare2 and sorts first; a single
        // non-Comparable value makes the pair equal.
        if ((o1 == null || o1 instanceof Comparable) && (o2 == null || o2 instanceof Comparable)) {
            return compare2((Comparable) o1, (Comparable) o2);
        }
        return 0;
    }

    // ---------------------------------------------------------------- strings and collections

    /**
     * Zero padded to width, so numbers sort as strings.
     */
    public static String leftPad(long n, int width) {
        // leftPad(42, 5) gives "00042"; a wider number is not cut, and a negative one keeps its
        // sign inside the width: leftPad(-5, 4) gives "-005".
        return String.format("%0" + width + "d", n);
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Collection<?> value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Map<?, ?> value) {
        return !isEmpty(value);
    }

    public static Map<String, Object> mapOf(String k1, Object v1) {
        // LinkedHashMap keeps keys in argument order; each longer mapOf builds on the shorter one,
        // so a repeated key keeps its first position and takes the later value.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = mapOf(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        Map<String, Object> map = mapOf(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2, String k3, Object v3,
                                            String k4, Object v4) {
        Map<String, Object> map = mapOf(k1, v1, k2, v2, k3, v3);
        map.put(k4, v4);
        return map;
    }

    public static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2, String k3, Object v3,
                                            String k4, Object v4, String k5, Object v5) {
        Map<String, Object> map = mapOf(k1, v1, k2, v2, k3, v3, k4, v4);
        map.put(k5, v5);
        return map;
    }

    /**
     * Consecutive chunks of size, the last one shorter.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // size must be positive; an empty list gives no chunks. Five items with size 2 give chunks
        // of 2, 2 and 1, each copied so it does not share the source list.
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /**
     * A shard number in [0, n) that stays the same across restarts.
     */
    public static int shard(String key, int n) {
        CRC32 crc32 = new CRC32();
        crc32.update(utf8(key));
        // getValue is an unsigned 32-bit value in a long, so the remainder is never negative; n of
        // zero throws ArithmeticException.
        return (int) (crc32.getValue() % n);
    }

    /**
     * The first part of a random UUID: eight hex characters, no '-'.
     */
    public static String uniqueFirstPart() {
        // Only 32 random bits, so two calls can collide; writeAtomic uses it for short-lived
        // temporary names.
        return UUID.randomUUID().toString().split("-")[0];
    }

    public static String toSlashPath(String path) {
        return path.replace('\\', '/');
    }

    public static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    public static String utf8(byte[] value, int off, int len) {
        return new String(value, off, len, StandardCharsets.UTF_8);
    }

    /**
     * 32 lowercase hex characters.
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(utf8(value));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte, signed in Java, prints as two hex digits, so the 16-byte digest gives
                // 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw convert2RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- compression

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIP trailer is written when the stream closes, so out is read only after the try
        // block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw convert2RuntimeException(e);
        }
        return out.toByteArray();
    }

    /**
     * Data that does not start with the GZIP magic bytes was never compressed and comes back as
     * it is.
     */
    public static byte[] decompress(byte[] buf, int off, int len) {
        // Fewer than two bytes cannot hold the magic pair and are copied back unchanged, like any
        // data without it.
        if (len < 2 || buf[off] != (byte) 0x1f || buf[off + 1] != (byte) 0x8b) {
            return Arrays.copyOfRange(buf, off, off + len);
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(buf, off, len))) {
            // Four times the compressed size is only a starting capacity; the buffer grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(len * 4);
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw convert2RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- files

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Writes a temporary file in the same folder, syncs it and moves it over file, so a crash
     * leaves the old or the new content, never half of it.
     */
    public static void writeAtomic(File file, byte[] data) throws IOException {
        // getAbsoluteFile keeps the parent from being null for a bare name, and the same folder
        // keeps the move on one file system, which ATOMIC_MOVE needs.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + "." + uniqueFirstPart() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                // The data reaches the disk before the rename, so after a crash the name never
                // points at unwritten content.
                out.getFD().sync();
            }
            // ATOMIC_MOVE throws when the file system cannot rename atomically, rather than
            // falling back to a copy.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    public static void deleteRecursively(File file) throws IOException {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because a folder must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (NoSuchFileException ignored) {
            // gone already
        }
    }

    // ---------------------------------------------------------------- threads

    public interface CatchRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the task, logging and swallowing whatever it throws.
     */
    public static Runnable catchRunnable(CatchRunnable catchRunnable) {
        return () -> {
            try {
                catchRunnable.run();
            } catch (Throwable t) {
                // Throwable includes Errors, so nothing escapes to the executor and the runnable
                // always returns normally.
                log.error(t.getMessage(), t);
            }
        };
    }

    /**
     * Daemon threads named name-1, name-2, ...
     */
    public static ThreadFactory newThreadFactory(String name) {
        AtomicInteger index = new AtomicInteger();
        return r -> {
            // The counter belongs to this factory, so each pool numbers its threads from 1; daemon
            // threads do not keep the JVM alive.
            Thread thread = new Thread(r, name + "-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ExecutorService defaultExecutorService(String name, int coreCount, int maxCount, int queueCapacity,
                                                         RejectedExecutionHandler handler) {
        // With a bounded queue, threads beyond coreCount start only once the queue is full; when
        // maxCount threads are busy and the queue is full, handler takes the task. Idle threads
        // above the core end after 60 seconds.
        return new ThreadPoolExecutor(coreCount, maxCount, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity), newThreadFactory(name), handler);
    }

    /**
     * Runs task every period, the first time one period from now, while continueIf holds. When
     * the task throws, onError decides: true goes on, false stops.
     */
    public static void schedule(ScheduledExecutorService scheduledExecutorService, CatchRunnable task, long period,
                                TimeUnit unit, Predicate<Throwable> onError, BooleanSupplier continueIf) {
        schedule(scheduledExecutorService, task, period, unit, onError, continueIf, period, unit);
    }

    public static void schedule(ScheduledExecutorService scheduledExecutorService, CatchRunnable task, long period,
                                TimeUnit unit, Predicate<Throwable> onError, BooleanSupplier continueIf,
                                long initialDelay, TimeUnit initialDelayUnit) {
        // Each run schedules itself again after it finishes, so period is the gap between the end
        // of one run and the start of the next, and runs never overlap.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked before the task too, so a run already queued when the condition turns
                // false does nothing.
                if (!continueIf.getAsBoolean()) {
                    return;
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    // An exception thrown by onError itself escapes to the executor and ends the
                    // chain.
                    if (!onError.test(t)) {
                        return;
                    }
                }
                if (continueIf.getAsBoolean()) {
                    try {
                        scheduledExecutorService.schedule(this, period, unit);
                    } catch (RejectedExecutionException e) {
                        log.debug("schedule stopped: " + e.getMessage());
                    }
                }
            }
        };
        // Unlike the later runs, a rejection of this first one reaches the caller.
        scheduledExecutorService.schedule(runnable, initialDelay, initialDelayUnit);
    }

    public static Stream.StreamExecutor wrap(ExecutorService executorService) {
        return new Stream.StreamExecutor() {
            @Override
            public void shutdown() {
                executorService.shutdown();
            }

            @Override
            public Future<?> submit(Runnable requestRunnable) {
                return executorService.submit(requestRunnable);
            }

            @Override
            public void execute(Runnable command) {
                executorService.execute(command);
            }
        };
    }

    // ---------------------------------------------------------------- locks

    /**
     * Mutual exclusion per key across the JVM.
     */
    public static <T> T lock(String key, Callable<T> callable) {
        return LOCK.lock(key, callable);
    }

    /**
     * The same GroupLock for the same name.
     */
    public static GroupLock groupLock(String name) {
        // Concurrent first calls for one name still yield one GroupLock, since computeIfAbsent is
        // atomic on ConcurrentHashMap.
        return GROUP_LOCKS.computeIfAbsent(name, n -> new GroupLock());
    }

    /**
     * Mutual exclusion per key within one group; the lock is reentrant for the same thread.
     */
    public static final class GroupLock {

        private final KeyLockLock keyLockLock = new KeyLockLock();

        private GroupLock() {
        }

        public <T> T lock(String key, Callable<T> callable) {
            // Closing the KeyLock unlocks the key even when callable throws; a checked exception
            // then comes out wrapped, a RuntimeException as it is.
            try (KeyLockLock.KeyLock ignored = keyLockLock.lock(key)) {
                return callable.call();
            } catch (Exception e) {
                throw convert2RuntimeException(e);
            }
        }

        /**
         * Throws when the key is not acquired within the time.
         */
        public <T> T lock(String key, Callable<T> callable, long timeout, TimeUnit unit) {
            try (KeyLockLock.KeyLock lock = keyLockLock.lock(key, timeout, unit)) {
                // try-with-resources skips closing a null resource, so nothing is unlocked when
                // the lock was not taken.
                if (lock == null) {
                    throw new TimeoutException("lock timeout: " + key);
                }
                return callable.call();
            } catch (Exception e) {
                // Wraps the TimeoutException above and an InterruptedException from waiting, as
                // well as whatever callable throws.
                throw convert2RuntimeException(e);
            }
        }
    }

    // ---------------------------------------------------------------- JSON maps

    public static JSONMapAccessor.GetResult jsonGet(Map<String, Object> map, String path,
                                                    Function<String, JSONMapAccessor.MapPath> compiler) {
        // The path is compiled on every call through compiler, for example
        // JSONMapAccessor::compile.
        return compiler.apply(path).get(map);
    }

    /**
     * Reads values out of JSON maps by path; a path names a top-level key.
     */
    public static final class JSONMapAccessor {

        private JSONMapAccessor() {
        }

        public static MapPath compile(String path) {
            return new MapPath(path);
        }

        public static final class MapPath {
            private final String key;

            private MapPath(String key) {
                this.key = key;
            }

            GetResult get(Map<String, Object> map) {
                // exists tells a key holding null apart from a missing key, though both give a
                // null value; a null map counts as missing.
                boolean exists = map != null && map.containsKey(key);
                Object value = exists ? map.get(key) : null;
                // The value is read now, so later changes to the map do not show in the result.
                return new GetResult() {
                    @Override
                    public boolean exists() {
                        return exists;
                    }

                    @Override
                    public Object value() {
                        return value;
                    }
                };
            }
        }

        public interface GetResult {
            boolean exists();

            Object value();
        }
    }
}
