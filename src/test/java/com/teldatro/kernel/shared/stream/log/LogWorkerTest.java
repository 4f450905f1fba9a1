/*
 * Runs LogWorker on real files: it tails a log on its own thread, hands each line, or each merged
 * group of lines, to a subscriber as a LogLine, saves progress into the sync directory, and closes
 * once the LogFileManager reports rollover. RolloverFlag lets a test choose when rollover happens
 * and counts how often it is asked. Each call to progress() builds a new FileSyncConfFsyncImpl
 * over the same directory, so reading progress back proves it was stored on disk. await polls a
 * condition for up to five seconds. The tests cover resuming after a stop, merging with a
 * predicate, and a gzip file read once.
 */
package com.teldatro.kernel.shared.stream.log;

import com.teldatro.kernel.shared.stream.CoreSubscriber;
import com.teldatro.kernel.shared.stream.TextStream;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogWorkerTest {

    @TempDir
    Path dir;

    /** The caller's manager: the file has rolled once the test says so. */
    static final class RolloverFlag implements LogFileManager {
        /**
         * rolled decides the answer to isRollover, and asked counts the queries, which the gzip
         * test expects to stay at zero.
         */
        final AtomicBoolean rolled = new AtomicBoolean();
        final AtomicInteger asked = new AtomicInteger();

        @Override
        public boolean isRollover(File file) {
            asked.incrementAndGet();
            return rolled.get();
        }

        /**
         * The other LogFileManager methods return fixed values. Only isRollover has behaviour a
         * test controls.
         */
        public String module() {
            return "test";
        }

        public String logPath() {
            return null;
        }

        public void watch() {
        }

        public boolean submit(String filePath) {
            return true;
        }

        public List<String> inProcessingFiles() {
            return Collections.emptyList();
        }

        public boolean isProcessing(String filePath) {
            return false;
        }

        public Lag lag(String file) {
            return null;
        }

        public FileManagerStat managerStat() {
            return null;
        }

        public void close() {
        }
    }

    /**
     * A listener with no overrides, so only its default methods apply.
     */
    static final TextStream.FileEntrySupplier.FileSyncConfFsyncListener QUIET = new TextStream.FileEntrySupplier.FileSyncConfFsyncListener() {
    };

    LogWorker.FileSyncConfFsyncImpl progress() {
        // The module is "app" and progress lives under dir/sync.
        return new LogWorker.FileSyncConfFsyncImpl("app", dir.resolve("sync").toString(), topic -> null);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Fails the test if the condition is still false after 5000 ms, checking every 10 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void append(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** Collects the text of each delivered LogLine, its Parts joined by '|'. */
    static LogWorker start(LogWorker worker, List<String> out) {
        worker.start(logLine -> {
            StringBuilder text = new StringBuilder();
            // Parts are joined with '|' and no leading separator, so a single-Part line is just
            // its text.
            logLine.getLine().forEach(p -> text.append(text.length() == 0 ? "" : "|").append(p.getText()));
            out.add(logLine.getFilePath() + ":" + text);
        });
        return worker;
    }

    @Test
    void tailsTheLogUntilRolloverAndANewWorkerGoesOnFromTheSavedProgress() throws Exception {
        Path file = Files.write(dir.resolve("app.log"), "l1\nl2\n".getBytes(StandardCharsets.UTF_8));
        // The sync directory is created before the worker starts, since progress is written
        // beneath it.
        Files.createDirectories(dir.resolve("sync"));
        String p = file.toString();
        RolloverFlag manager = new RolloverFlag();
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        LogWorker worker = start(new LogWorker(p, progress(), QUIET, manager), out);
        try {
            // each line is handed on as it is read
            await(() -> out.size() == 2, "l1 and l2");
            append(file, "l3\n");
            await(() -> out.size() == 3, "l3 once it was appended");
            manager.rolled.set(true);
            await(worker::isClosed, "the worker to stop at rollover");
        } finally {
            manager.rolled.set(true);
        }
        assertEquals(Arrays.asList(p + ":l1", p + ":l2", p + ":l3"), out);

        // the progress file, read back by a new FileSyncConfFsyncImpl
        assertNotNull(progress().configPath(p));
        TextStream.FileEntrySupplier.FileSyncConf saved = progress().syncConf(p);
        // 9 bytes for l1, l2 and l3 with their newlines, 3 lines, and the status "complete".
        assertEquals(Files.size(file), saved.syncPosition());
        assertEquals("complete", saved.syncStatus());
        assertEquals(3L, saved.syncCount());

        append(file, "l4\nl5\n");
        out.clear();
        // rolled is still true, so the second worker reads the two appended lines from the saved
        // position and then closes.
        LogWorker next = start(new LogWorker(p, progress(), QUIET, manager), out);
        await(next::isClosed, "the second worker");
        assertEquals(Arrays.asList(p + ":l4", p + ":l5"), out);
    }

    @Test
    void aWorkerStoppedWhileTailingLosesNoLineOnRestart() throws Exception {
        Path file = Files.write(dir.resolve("app-2.log"), "b1\nb2\nb3\n".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("sync"));
        String p = file.toString();
        RolloverFlag manager = new RolloverFlag();
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        LogWorker worker = new LogWorker(p, progress(), QUIET, manager);
        CoreSubscriber<LogWorker.LogLine> tail = new CoreSubscriber<LogWorker.LogLine>() {
            public void onNext(LogWorker.LogLine logLine) {
                out.add(logLine.getLine().get(0).getText());
            }
        };
        worker.start(tail);
        // 9 is the byte length of b1 to b3 with their newlines, so progress covers every line
        // before the stop.
        await(() -> progress().syncConf(p) != null && progress().syncConf(p).syncPosition() == 9, "progress past b3");
        tail.cancel();
        // Cancelling and closing while rolled is false stops the worker in the middle of tailing.
        worker.close();

        append(file, "b4\nb5\n");
        // Rollover is set now so the second worker stops once it reaches the end.
        manager.rolled.set(true);
        LogWorker next = new LogWorker(p, progress(), QUIET, manager);
        next.start(logLine -> out.add(logLine.getLine().get(0).getText()));
        await(next::isClosed, "the second worker");
        // b1 to b3 appear once, so the restart neither repeats nor skips lines.
        assertEquals(Arrays.asList("b1", "b2", "b3", "b4", "b5"), out);
    }

    @Test
    void mergesContinuationLinesWithTheCallersPredicate() throws Exception {
        Path file = Files.write(dir.resolve("err.log"), "E1\n at a\n at b\nE2\n".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("sync"));
        RolloverFlag manager = new RolloverFlag();
        // Set before start, so the worker closes after one pass over the file.
        manager.rolled.set(true);
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        // Lines starting with "E" begin a new LogLine, and the indented ones join it.
        LogWorker worker = start(new LogWorker(file.toString(), s -> s.startsWith("E"), progress(), QUIET, manager), out);
        await(worker::isClosed, "the worker");
        assertEquals(Arrays.asList(file + ":E1| at a| at b", file + ":E2"), out);
    }

    @Test
    void gzipLogIsReadOnceWithoutAskingForRollover() throws Exception {
        Path file = dir.resolve("old.log.gz");
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(file))) {
            gz.write("g1\ng2\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(dir.resolve("sync"));
        RolloverFlag manager = new RolloverFlag();
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        LogWorker worker = start(new LogWorker(file.toString(), progress(), QUIET, manager), out);
        await(worker::isClosed, "the gzip worker");
        assertEquals(Arrays.asList(file + ":g1", file + ":g2"), out);
        // The gzip file never caused a rollover query.
        assertEquals(0, manager.asked.get());
        // 6 is the decompressed size of "g1\ng2\n".
        assertEquals(6L, progress().syncConf(file.toString()).syncPosition());
    }
}
