/*
 * Reads plain and gzip text files through TextStream as Parts, one per non-blank line, and saves
 * progress through MemorySync so that a later read of the same path resumes after the saved byte
 * position. Positions are byte counts of uncompressed text, and counts are numbers of delivered
 * lines. The helpers lines and gzLines subscribe and collect texts in order, and firstBatch stops
 * right after the first saved progress. JUnit makes a new instance per test, so each test starts
 * with an empty sync and its own temp directory. The cases cover line endings, lines longer than a
 * read, resuming, progress counts and mergeLine.
 */
package com.teldatro.kernel.shared.stream;

import com.teldatro.kernel.shared.stream.log.LogWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextStreamTest {

    @TempDir
    Path dir;

    /** Keeps progress in memory and records every fsync as "status:count@position". */
    static final class MemorySync implements TextStream.FileEntrySupplier.FileSyncConfFsync<LogWorker.FileSyncConfImpl> {
        /**
         * Keyed by syncId. The tests look progress up by the file's path string.
         */
        final Map<String, LogWorker.FileSyncConfImpl> confs = new HashMap<>();
        final List<String> calls = new ArrayList<>();

        @Override
        public void fsync(String syncId, String syncTime, String taskTime, long syncCount, String syncStatus, long syncPosition, String syncFile) {
            LogWorker.FileSyncConfImpl conf = new LogWorker.FileSyncConfImpl();
            conf.setSyncCount(syncCount);
            conf.setSyncStatus(syncStatus);
            conf.setSyncPosition(syncPosition);
            // Only the latest progress per id is kept, and each call builds a fresh conf.
            confs.put(syncId, conf);
            calls.add(syncStatus + ":" + syncCount + "@" + syncPosition);
        }

        @Override
        public LogWorker.FileSyncConfImpl syncConf(String syncId) {
            return confs.get(syncId);
        }
    }

    /**
     * A new instance per test means no test sees progress saved by another.
     */
    final MemorySync sync = new MemorySync();

    Path write(String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    Path gzip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Files.write(dir.resolve(name), bytes.toByteArray());
    }

    List<String> lines(Path file, TextStream.ContinueGet continueGet) throws Exception {
        List<String> out = new ArrayList<>();
        // A null continueGet is passed in most tests, which lets reading end at the end of the
        // file.
        TextStream.<TextStream.Part>from(file.toString(), continueGet, sync).subscribe(p -> out.add(p.getText()));
        return out;
    }

    List<String> gzLines(Path file) throws Exception {
        List<String> out = new ArrayList<>();
        TextStream.<TextStream.Part>fromGZIP(file.toString(), sync).subscribe(p -> out.add(p.getText()));
        return out;
    }

    /** Long lines shortened to length and hash, so a failure stays readable. */
    static List<String> brief(List<String> lines) {
        List<String> out = new ArrayList<>();
        // Lines over 20 characters become "length#hash", so a failing assertion does not print
        // megabytes of text.
        lines.forEach(l -> out.add(l.length() > 20 ? l.length() + "#" + l.hashCode() : l));
        return out;
    }

    static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    void readsEveryLineOfAPlainFileInOrder() throws Exception {
        Path file = write("a.log", "one\ntwo\n\nthree");
        // blank lines are dropped; the last line needs no newline
        assertEquals(Arrays.asList("one", "two", "three"), lines(file, null));
        // A single fsync marks completion with 3 lines at the full file size, so the skipped blank
        // line still counts toward the byte position.
        assertEquals(Collections.singletonList("complete:3@" + Files.size(file)), sync.calls);
    }

    @Test
    void crlfFileEndsWithoutAnEmptyLine() throws Exception {
        assertEquals(Arrays.asList("l1", "l2"), lines(write("crlf.log", "l1\r\nl2\r\n"), null));
        assertEquals(Arrays.asList("a", "b"), lines(write("lf.log", "a\nb\n\n"), null));
        // the LF of the last CRLF falls alone into a second read of the file
        String first = repeat('x', 1024 * 1024 - 1);
        // 1,048,575 x's plus the CR fill 1,048,576 bytes exactly, leaving the LF alone. The result
        // must still be one line with no empty line after it.
        assertEquals(brief(Collections.singletonList(first)), brief(lines(write("edge.log", first + "\r\n"), null)));
    }

    @Test
    void lineLongerThanOneRead() throws Exception {
        // A 1.5 MiB line, checked for both the plain reader and the gzip reader.
        String longLine = repeat('y', 1024 * 1024 + 1024 * 512);
        List<String> expected = brief(Arrays.asList(longLine, "short"));
        assertEquals(expected, brief(lines(write("long.log", longLine + "\nshort\n"), null)));
        assertEquals(expected, brief(gzLines(gzip("long.log.gz", longLine + "\nshort\n"))));
    }

    @Test
    void secondRunResumesAfterTheSavedPosition() throws Exception {
        Path file = write("r.log", "l1\nl2\n");
        assertEquals(Arrays.asList("l1", "l2"), lines(file, null));
        // Appended after the first run, so the second run must deliver only the new lines.
        Files.write(file, "l3\nl4\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertEquals(Arrays.asList("l3", "l4"), lines(file, null));
        // The saved position covers the whole 12-byte file after both runs.
        assertEquals(Files.size(file), sync.syncConf(file.toString()).syncPosition());
    }

    @Test
    void progressCountIncludesSmallBatches() throws Exception {
        Path file = write("small.log", "a\nb\nc\n");
        // go on once past the end of the file, so a second fetch saves the progress of the first
        int[] eofSeen = {0};
        // The lambda returns true for every non-EOF event and for the first EOF only, because
        // eofSeen[0]++ compares before incrementing. The second EOF ends the read.
        List<String> out = lines(file, (count, f, event) -> event != TextStream.Event.EOF || eofSeen[0]++ == 0);
        assertEquals(Arrays.asList("a", "b", "c"), out);
        // "a\nb\nc\n" is 6 bytes, and both the syncing and the complete call report all 3 lines.
        assertEquals(Arrays.asList("syncing:3@6", "complete:3@6"), sync.calls);
    }

    @Test
    void gzipLinesInOrderAndResumed() throws Exception {
        Path file = gzip("g.log.gz", "g1\r\ng2\r\ng3\r\n");
        assertEquals(Arrays.asList("g1", "g2", "g3"), gzLines(file));
        // Three "gN\r\n" lines make 12 bytes of decompressed text, so the position is not measured
        // in compressed bytes.
        assertEquals(Collections.singletonList("complete:3@12"), sync.calls);
        // the same file written again with more lines: the saved (uncompressed) position is skipped
        gzip("g.log.gz", "g1\r\ng2\r\ng3\r\ng4\ng5");
        // The first 12 decompressed bytes are skipped. g5 has no trailing newline and is still
        // delivered.
        assertEquals(Arrays.asList("g4", "g5"), gzLines(file));
    }

    @Test
    void gzipBatchesOfOverAThousandLinesCountProgress() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            text.append("line").append(i).append('\n');
        }
        List<String> out = gzLines(gzip("big.log.gz", text.toString()));
        assertEquals(1500, out.size());
        assertEquals("line1499", out.get(1499));
        // Every character is one byte, so text.length() is the decompressed size, and all 1500
        // lines are counted in the syncing call.
        assertEquals(Arrays.asList("syncing:1500@" + text.length(), "complete:1500@" + text.length()), sync.calls);
    }

    /** Hands out the first batch, then stops on the next one, once its progress is saved. */
    List<String> firstBatch(TextStream<TextStream.Part> stream) {
        List<String> out = new ArrayList<>();
        stream.subscribe(new CoreSubscriber<TextStream.Part>() {
            public void onNext(TextStream.Part p) {
                // As soon as any progress is recorded, the next Part cancels, so out holds only
                // the lines delivered before that first fsync.
                if (sync.calls.isEmpty()) {
                    out.add(p.getText());
                } else {
                    cancel();
                }
            }
        });
        return out;
    }

    @Test
    void restartFromMidRunProgressReadsTheStraddlingLineWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 3000; i++) {
            text.append(String.format("L%05d ", i)).append(repeat('y', 420)).append("\r\n");
        }
        Path plain = write("mid.log", text.toString());
        Path gz = gzip("mid.log.gz", text.toString());
        // 429-byte lines: the first 1 MB read ends inside line 2445
        String next = String.format("L%05d ", 2445) + repeat('y', 420);
        assertEquals(2444, firstBatch(TextStream.from(plain.toString(), null, sync)).size());
        String plainRestart = lines(plain, null).get(0);
        // Cleared so that firstBatch on the gzip file again delivers until its first fsync. The
        // gzip path has its own sync id, so it starts from zero.
        sync.calls.clear();
        assertEquals(2444, firstBatch(TextStream.fromGZIP(gz.toString(), sync)).size());
        assertEquals(brief(Arrays.asList(next, next)), brief(Arrays.asList(plainRestart, gzLines(gz).get(0))));
    }

    @Test
    void mergeLineGroupsContinuationLines() throws Exception {
        Path file = write("m.log", "2024 start\n  at a\n  at b\n2024 next\n");
        List<List<String>> out = new ArrayList<>();
        TextStream.<TextStream.Part>from(file.toString(), null, sync)
                .mergeLine(s -> s.startsWith("2024"), 10)
                .subscribe(line -> {
                    List<String> texts = new ArrayList<>();
                    line.forEach(p -> texts.add(p.getText()));
                    out.add(texts);
                });
        assertEquals(Arrays.asList(Arrays.asList("2024 start", "  at a", "  at b"), Collections.singletonList("2024 next")), out);

        // a Line may not grow past maxLineCount
        RuntimeException e = assertThrows(RuntimeException.class, () -> TextStream.<TextStream.Part>from(file.toString(), null, new MemorySync())
                .mergeLine(s -> s.startsWith("2024"), 2)
                .subscribe(line -> {
                }));
        // A fresh MemorySync was used above because sync already holds this file's end position.
        // The first group has three Parts, more than the limit of 2, so subscribe throws.
        assertTrue(e.getMessage().startsWith("avoid OOM"), e.getMessage());
    }
}
