/*
 * Checks the Stream pipeline end to end: several kinds of source, operators that reshape, cut
 * short or recover a flow, running on an executor, the paging DBEntrySupplier source, and the
 * FileGroupOut and MsgPerContext helpers. Each test builds a chain, subscribes a Recorder, a plain
 * consumer or an anonymous CoreSubscriber, and asserts the exact order of data and terminal
 * signals. The counted iterator lets a test prove how far a source was actually pulled after a
 * cancel or an error. Every test runs on the calling thread except the subscribeOn one, which
 * waits for the executor to terminate before it asserts.
 */
package com.teldatro.kernel.shared.stream;

import com.teldatro.kernel.shared.Util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamTest {

    /** Records what a subscriber sees; requests everything. */
    static final class Recorder<T> extends CoreSubscriber<T> {
        /**
         * Holds data and terminal signals in arrival order. An error is kept as "error:" plus the
         * exception's simple class name and completion as "complete", so one list equality checks
         * both the values and how the flow ended.
         */
        final List<Object> seen = new ArrayList<>();

        @Override
        public void onNext(T t) {
            seen.add(t);
        }

        @Override
        public void onError(Throwable t) {
            seen.add("error:" + t.getClass().getSimpleName());
        }

        @Override
        public void onComplete() {
            seen.add("complete");
        }
    }

    /** An iterator over 0..n-1 that counts how many items were pulled. */
    static Iterator<Integer> counted(int n, AtomicInteger pulled) {
        // peek runs only as each element is pulled through the iterator, so pulled counts what the
        // stream really consumed, not what the range could produce.
        return IntStream.range(0, n).boxed().peek(i -> pulled.incrementAndGet()).iterator();
    }

    @Test
    void pipelineMapsFiltersPartitionsAndRunsFinallyOnce() {
        List<String> finallyTypes = new ArrayList<>();
        Recorder<List<Integer>> recorder = new Recorder<>();
        // Traced: 1..10 times 10 gives 10..100, and the filter keeps 20, 40, 60, 80 and 100.
        // partition(2) emits [20,40] and [60,80], and the leftover [100] comes out before
        // "complete".
        Stream.from(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
                .map(i -> i * 10)
                .filter(i -> i % 20 == 0)
                .partition(2)
                .doFinally(finallyTypes::add)
                .subscribe(recorder);
        assertEquals(Arrays.asList(Arrays.asList(20, 40), Arrays.asList(60, 80), Collections.singletonList(100), "complete"), recorder.seen);
        // doFinally runs once, with the name of the terminal signal type, here ON_COMPLETE.
        assertEquals(Collections.singletonList("ON_COMPLETE"), finallyTypes);

        // the other sources: an Iterator, one value, and any Publisher (here another stream)
        List<String> out = new ArrayList<>();
        Stream.from(Arrays.asList("a", "b").iterator()).subscribe(out::add);
        Stream.from("c").subscribe(out::add);
        // The inner stream is consumed as a Publisher, so its toUpperCase runs before the outer
        // subscriber sees d and e.
        Stream.from(Stream.from(Arrays.asList("d", "e")).map(String::toUpperCase)).subscribe(out::add);
        assertEquals(Arrays.asList("a", "b", "c", "D", "E"), out);
    }

    @Test
    void partitionSizes() {
        List<List<Integer>> out = new ArrayList<>();
        // Six items in threes give two full chunks and no empty trailing list.
        Stream.from(Arrays.asList(1, 2, 3, 4, 5, 6)).partition(3).subscribe(out::add);
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6)), out);

        // a partition never reached by size hands everything over as the tail
        out.clear();
        Stream.from(Arrays.asList(1, 2, 3)).partition(0).subscribe(out::add);
        assertEquals(Collections.singletonList(Arrays.asList(1, 2, 3)), out);
    }

    @Test
    void partitionGoesOnAfterACompletionWhenMoreIsRequested() {
        // the source completes after each request; a second request brings more records
        List<Object> seen = new ArrayList<>();
        // A list is used as a mutable holder so the anonymous subscriber can pass its Subscription
        // back out to the test body.
        List<Subscription> subscription = new ArrayList<>();
        Stream.from(Arrays.asList(1, 2, 3, 4, 5)).partition(2).subscribe(new CoreSubscriber<List<Integer>>() {
            @Override
            protected void onSubscribe0(Subscription s) {
                subscription.add(s);
                // Asking for 3 yields [1,2], then 3 alone as a short partition, then "complete",
                // all before subscribe returns.
                s.request(3);
            }

            @Override
            public void onNext(List<Integer> part) {
                seen.add(part);
            }

            @Override
            public void onComplete() {
                seen.add("complete");
            }
        });
        // A second request on the same subscription goes on from 4. Only 4 and 5 remain, so [4,5]
        // is followed by a second "complete", and the subscriber sees completion twice.
        subscription.get(0).request(3);
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Collections.singletonList(3), "complete",
                Arrays.asList(4, 5), "complete"), seen);
    }

    @Test
    void cancelOnMaxStopsTheSource() {
        AtomicInteger pulled = new AtomicInteger();
        List<String> finallyTypes = new ArrayList<>();
        Recorder<Integer> recorder = new Recorder<>();
        // doFinally sits upstream of cancelOnMax, so the stop arrives at it as a cancel and it
        // reports CANCEL, not ON_COMPLETE.
        Stream.from(counted(100, pulled)).doFinally(finallyTypes::add).cancelOnMax(3).subscribe(recorder);
        // the record that passes max is still forwarded; then the source stops, with no completion
        assertEquals(Arrays.asList(0, 1, 2, 3), recorder.seen);
        // Exactly four pulls, elements 0 to 3, so nothing was read past the forwarded record.
        assertEquals(4, pulled.get());
        assertEquals(Collections.singletonList("CANCEL"), finallyTypes);

        // a subscriber may cancel from onNext through its CoreSubscriber
        List<Integer> out = new ArrayList<>();
        Stream.from(counted(100, pulled)).subscribe(new CoreSubscriber<Integer>() {
            @Override
            public void onNext(Integer i) {
                out.add(i);
                if (i == 1) {
                    // cancel() is inherited from CoreSubscriber. The element that triggers it, 1,
                    // is still recorded, and no later element arrives.
                    cancel();
                }
            }
        });
        assertEquals(Arrays.asList(0, 1), out);
    }

    @Test
    void onErrorContinueSkipsTheFailingItemAndOnErrorStopCancels() {
        List<Integer> out = new ArrayList<>();
        // Traced: 10/(1-2) = -10, then 2 divides by zero and onErrorContinue drops that item, then
        // 10/1 = 10 and 10/2 = 5.
        Stream.from(Arrays.asList(1, 2, 3, 4)).map(i -> 10 / (i - 2)).onErrorContinue().subscribe(out::add);
        assertEquals(Arrays.asList(-10, 10, 5), out);

        AtomicInteger pulled = new AtomicInteger();
        Recorder<Integer> recorder = new Recorder<>();
        // i=0 gives 10/(0-1) = -10. i=1 divides by zero, and onErrorStop turns this into onError
        // and stops the source, so only two items are pulled.
        Stream.from(counted(5, pulled)).map(i -> 10 / (i - 1)).onErrorStop().subscribe(recorder);
        assertEquals(Arrays.asList(-10, "error:ArithmeticException"), recorder.seen);
        assertEquals(2, pulled.get());

        // without an error operator the failure reaches the caller of subscribe(Consumer)
        assertThrows(ArithmeticException.class, () -> Stream.from(Arrays.asList(1, 0)).map(i -> 1 / i).subscribe(i -> {
        }));
    }

    @Test
    void subscribeOnRunsOnTheExecutorAndShutsItDown() throws Exception {
        // The named thread lets map stamp each value with the thread it ran on.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "stream-worker"));
        // Synchronized because values are added on the worker thread and read on the test thread.
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        List<String> finallyTypes = Collections.synchronizedList(new ArrayList<>());
        Stream.from(Arrays.asList(1, 2, 3))
                .map(i -> i + "@" + Thread.currentThread().getName())
                .doFinally(finallyTypes::add)
                .subscribeOn(Util.wrap(executor))
                .subscribe(threads::add);
        // awaitTermination returns true only once the executor is shut down and idle. The test
        // never calls shutdown itself, so this shows the shutdown happened through subscribeOn
        // after the stream ended.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1@stream-worker", "2@stream-worker", "3@stream-worker"), threads);
        assertEquals(Collections.singletonList("ON_COMPLETE"), finallyTypes);
    }

    /** Pages through sorted keys, PAGE at a time after the last key handed out. */
    static final class Pager implements Stream.DBEntrySupplier<Integer> {
        /**
         * A full page of 3 is what continueGet takes as a sign that more rows may follow.
         */
        static final int PAGE = 3;
        final List<Integer> data;
        /**
         * asked records each after-key passed to get, and completed records the onComplete
         * arguments last, sumSize and the error, in that order.
         */
        final List<Integer> asked = new ArrayList<>();
        final List<Object> completed = new ArrayList<>();

        Pager(List<Integer> data) {
            this.data = data;
        }

        @Override
        public List<Integer> get(Integer after, Stream.DBEntrySupplier.SyncConfFsync syncConf) {
            asked.add(after);
            // Returns keys strictly greater than after. A null after means the first page.
            return data.stream().filter(k -> after == null || k > after).limit(PAGE).collect(Collectors.toList());
        }

        @Override
        public boolean continueGet(int lastFetchSize) {
            // A short page stops paging. With seven keys the pages are 3, 3 and 1, and the third
            // one ends it.
            return lastFetchSize == PAGE;
        }

        @Override
        public void onComplete(Integer last, long sumSize, Stream.DBEntrySupplier.SyncConfFsync syncConf, Throwable t) {
            completed.addAll(Arrays.asList(last, sumSize, t));
            // Reports final progress with a null syncTime and sumSize narrowed to int.
            syncConf.fsync("pager", null, String.valueOf(last), (int) sumSize, Stream.SyncStatus.COMPLETE);
        }
    }

    /** Keeps the last progress it was given. */
    static final class LastSync implements Stream.DBEntrySupplier.SyncConfFsync {
        String saved;

        @Override
        public void fsync(String syncId, String syncTime, String syncPk, int syncCount, String syncStatus) {
            // Overwritten on every call, so only the last reported progress survives.
            saved = syncId + ":" + syncPk + ":" + syncCount + ":" + syncStatus;
        }

        @Override
        public Stream.DBEntrySupplier.SyncConf syncConf(String syncId) {
            return null;
        }
    }

    @Test
    void dbEntrySupplierPagesByTheLastKeyAndReportsTheSum() {
        Pager pager = new Pager(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        LastSync sync = new LastSync();
        List<Integer> out = new ArrayList<>();
        // Traced: get(null) gives 1..3, get(3) gives 4..6, and get(6) gives [7]. That last page is
        // short, so onComplete receives last=7, sumSize=7 and no error.
        Stream.from(pager, sync).subscribe(out::add);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), out);
        assertEquals(Arrays.asList(null, 3, 6), pager.asked);
        assertEquals(Arrays.asList(7, 7L, null), pager.completed);
        // The stored status text for Stream.SyncStatus.COMPLETE is asserted here as "complete".
        assertEquals("pager:7:7:complete", sync.saved);
    }

    @Test
    void dbEntrySupplierKeysByTheLargestSeenAndEndsOnAnEmptyBatch() {
        List<Object> asked = new ArrayList<>();
        List<Object> completed = new ArrayList<>();
        List<Integer> out = new ArrayList<>();
        Stream.from(new Stream.DBEntrySupplier<Integer>() {
            @Override
            public List<Integer> get(Integer after, Stream.DBEntrySupplier.SyncConfFsync syncConf) {
                asked.add(after);
                // The first batch is deliberately unsorted, and every later call gets an empty
                // list.
                return after == null ? Arrays.asList(3, 7, 5) : Collections.<Integer>emptyList();
            }

            @Override
            public boolean continueGet(int lastFetchSize) {
                return true;
            }

            @Override
            public void onComplete(Integer last, long sumSize, Stream.DBEntrySupplier.SyncConfFsync syncConf, Throwable t) {
                completed.addAll(Arrays.asList(last, sumSize));
            }
        }).subscribe(out::add);
        assertEquals(Arrays.asList(3, 7, 5), out);
        // The second key asked for is 7, the largest key seen, not 5, the last key delivered.
        // continueGet always says yes, so only the empty batch ends paging.
        assertEquals(Arrays.asList(null, 7), asked);
        // last is 7 and sumSize counts the three delivered items.
        assertEquals(Arrays.asList(7, 3L), completed);
    }

    @Test
    void fileGroupOutRollsFilesPastMaxLength(@TempDir Path dir) throws Exception {
        // maxLength is 10 bytes. Up to this point only the file of the current group is open.
        Stream.FileGroupOut out = new Stream.FileGroupOut(dir.toString(), "g", 10);
        out.write("12345678");
        out.write("abcdef");          // 14 bytes > 10: g_0 is closed after this write
        // The byte[] overload goes into the next file, which is named by the running byte offset.
        out.write("xyz".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("12345678abcdef", new String(Files.readAllBytes(dir.resolve("g_0")), StandardCharsets.UTF_8));
        // Files are named prefix_offset, so g_0 starts at byte 0 and g_14 starts after the 14
        // bytes written before it.
        assertEquals("xyz", new String(Files.readAllBytes(dir.resolve("g_14")), StandardCharsets.UTF_8));
        assertEquals(2, new File(dir.toString()).list().length);
        // A maxLength of zero is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new Stream.FileGroupOut(dir.toString(), "g", 0));
    }

    @Test
    void msgPerContextAttributesSeqAndLogger() {
        // FileEntry stands in here as a concrete MsgPerContext. Its first argument becomes seq().
        Stream.MsgPerContext ctx = new TextStream.FileEntrySupplier.FileEntry("seq-1", "a line");
        assertEquals("seq-1", ctx.seq());
        ctx.setAttr("k", 1);
        assertEquals(1, ctx.getAttr("k"));
        AtomicInteger calls = new AtomicInteger();
        assertEquals("v", ctx.setAttrIfAbsentAndGet("n", k -> {
            calls.incrementAndGet();
            return "v";
        }));
        // "n" is already present, so the second mapping function never runs and calls stays at 1.
        assertEquals("v", ctx.setAttrIfAbsentAndGet("n", k -> "other" + calls.incrementAndGet()));
        assertEquals(1, calls.get());
        // cache keeps no null result, so the supplier runs again; evict removes the value
        assertNull(ctx.cache("c", () -> null));
        assertEquals("x", ctx.cache("c", () -> "x"));
        assertEquals("x", ctx.cache("c", () -> "y"));
        assertEquals("x", ctx.evict("c"));
        assertNull(ctx.getAttr("c"));

        // the logger skips levels that are off
        List<String> logged = new ArrayList<>();
        // A dynamic proxy implements Logger. Methods starting with "is" report only INFO as
        // enabled, and any other call records the method name and its first argument.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class[]{Logger.class}, (p, m, a) -> {
            if (m.getName().startsWith("is")) {
                return m.getName().equals("isInfoEnabled");
            }
            logged.add(m.getName() + ":" + a[0]);
            return null;
        });
        ctx.logger().info(logger, "shown");
        ctx.logger().debug(logger, "hidden");
        ctx.logger().error(logger, "hidden too");
        // Only info reached the proxy, so the context logger checks the matching isXxxEnabled
        // before calling.
        assertEquals(Collections.singletonList("info:shown"), logged);
    }
}
