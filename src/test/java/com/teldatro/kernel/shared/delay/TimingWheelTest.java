/*
 * Tests TimingWheel, a hierarchical timing wheel that runs each DelayTask at its trigger time.
 * Each level's tick is the level below's tick times the wheel size, so far tasks sit in upper
 * levels and move down as time passes until they run. The tests cover run order and exceptions,
 * shutdown, the stat, seek and stream views of pending tasks, concurrent adds, the optional
 * LocalMappingFile index kept in a folder, and the span limit of a small wheel.
 */
package com.teldatro.kernel.shared.delay;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.CoreSubscriber;
import com.teldatro.kernel.shared.vfile.LemonEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.teldatro.kernel.shared.Await.await;
import static org.junit.jupiter.api.Assertions.*;

class TimingWheelTest {

    /**
     * Minimal DelayTask with a fixed trigger time, id and body; data stays null unless a test sets
     * it.
     */
    static class Task implements DelayTask {
        final long at;
        final String id;
        final Runnable run;
        Map<String, Object> data;

        Task(long at, String id, Runnable run) {
            this.at = at;
            this.id = id;
            this.run = run;
        }

        public long triggerTimeMs() {
            return at;
        }

        public Comparable taskId() {
            return id;
        }

        public Runnable task() {
            return run;
        }

        public Map<String, Object> data() {
            return data;
        }
    }

    /**
     * Finds a live thread by exact name, used to tell whether the wheel's thread is running or has
     * ended.
     */
    static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }

    @Test
    void delayRunsEachTaskOnceAtItsTimeInTimeOrder() throws Exception {
        TimingWheel wheel = new TimingWheel("tw-order");
        try {
            List<String> ran = Collections.synchronizedList(new ArrayList<>());
            List<Long> early = Collections.synchronizedList(new ArrayList<>());
            long now = System.currentTimeMillis();
            // 40 ms fits the root wheel (20 ms), the others cascade down from levels 1 and 2
            String[] ids = {"c", "a", "b", "d"};
            // Ids are added out of order; the expected run order a, b, c, d follows the offsets
            // 40, 90, 150 and 420 ms.
            long[] offsets = {150, 40, 90, 420};
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                long at = now + offsets[i];
                wheel.delay(new Task(at, id, () -> {
                    ran.add(id);
                    // Records any task that ran before its trigger time, so the test can assert
                    // none fired early.
                    if (System.currentTimeMillis() < at) {
                        early.add(at);
                    }
                }));
            }
            // All four tasks are pending before any is due.
            assertEquals(4, wheel.size());
            assertTrue(await(() -> ran.size() == 4, 3000), "ran: " + ran);
            // The extra 60 ms lets any duplicate run show up before the lists are compared, so
            // each task must have run exactly once.
            Thread.sleep(60);
            assertEquals(Arrays.asList("a", "b", "c", "d"), ran);
            assertEquals(Collections.emptyList(), early);
            // Tasks that have run no longer count as pending.
            assertEquals(0, wheel.size());

            // a task already due runs at once
            wheel.delay(new Task(System.currentTimeMillis() - 5, "due", () -> ran.add("due")));
            // The short 100 ms bound checks that a past-due task runs right away.
            assertTrue(await(() -> ran.contains("due"), 100));

            // a throwing task, due or pending, stops neither the caller nor the wheel
            wheel.delay(new Task(System.currentTimeMillis() - 5, "bad0", () -> {
                throw new IllegalStateException("boom");
            }));
            // bad is due in 20 ms and throws inside the wheel; after, due 40 ms later, still
            // running shows the exception did not stop the wheel.
            long t = System.currentTimeMillis();
            wheel.delay(new Task(t + 20, "bad", () -> {
                throw new IllegalStateException("boom");
            }));
            wheel.delay(new Task(t + 60, "after", () -> ran.add("after")));
            assertTrue(await(() -> ran.contains("after"), 2000));
        } finally {
            wheel.shutdown();
        }
    }

    @Test
    void shutdownStopsTheWheelAndDropsPendingTasks() throws Exception {
        TimingWheel wheel = new TimingWheel("tw-stop");
        AtomicInteger ran = new AtomicInteger();
        wheel.delay(new Task(System.currentTimeMillis() + 100, "p", ran::incrementAndGet));
        // A thread named after the wheel with -1 appended is running by the time delay returns.
        assertTrue(threadAlive("tw-stop-1"));
        wheel.shutdown();
        // shutdown ends that thread; after waiting past the task's 100 ms trigger, the zero count
        // shows the pending task was dropped rather than run.
        assertTrue(await(() -> !threadAlive("tw-stop-1"), 2000));
        Thread.sleep(150);
        assertEquals(0, ran.get());
    }

    @Test
    void sizeStatSeekAndStreamShowPendingTasks() throws Exception {
        TimingWheel wheel = new TimingWheel("tw-view");
        try {
            long now = System.currentTimeMillis();
            // level 0 spans 20 ms, level 1 400 ms, level 2 8 s, level 3 160 s
            wheel.delay(new Task(now + 5_000, "a", () -> { }));
            wheel.delay(new Task(now + 6_000, "b", () -> { }));
            wheel.delay(new Task(now + 50_000, "c", () -> { }));
            assertEquals(3, wheel.size());

            // stat reports the wheel size and, per level, its tick, task count and per-bucket
            // sizes.
            TimingWheelTimer.TimingWheelStat stat = wheel.stat();
            assertEquals(20, stat.getWheelSize());
            List<TimingWheelTimer.WheelStat> levels = stat.getWheelStatList();
            assertEquals(Arrays.asList(0, 1, 2, 3), levels.stream().map(TimingWheelTimer.WheelStat::getLevel).collect(Collectors.toList()));
            // With ticks 1, 20, 400 and 8000 ms, level 2 spans 8 s and level 3 160 s, so the 5 s
            // and 6 s tasks sit in level 2 and the 50 s task in level 3, leaving levels 0 and 1
            // empty.
            assertEquals(Arrays.asList(0L, 0L, 2L, 1L), levels.stream().map(TimingWheelTimer.WheelStat::getSumTaskCount).collect(Collectors.toList()));
            assertEquals(Arrays.asList(1L, 20L, 400L, 8000L), levels.stream().map(TimingWheelTimer.WheelStat::getTickMs).collect(Collectors.toList()));
            // The bucket sizes within a level add up to that level's task count.
            assertEquals(2, levels.get(2).getBucketStatList().stream().mapToInt(TimingWheelTimer.BucketStat::getSize).sum());

            List<Object> seen = new ArrayList<>();
            // Without a limit, seek visits the pending tasks of every level.
            wheel.seek(task -> seen.add(task.taskId()));
            assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(seen));
            seen.clear();
            // The second argument caps how many tasks seek visits.
            wheel.seek(task -> seen.add(task.taskId()), 2);
            assertEquals(2, seen.size());

            List<Object> streamed = new ArrayList<>();
            AtomicBoolean completed = new AtomicBoolean();
            // stream emits the pending tasks to the subscriber and then calls onComplete.
            wheel.stream().subscribe(new CoreSubscriber<DelayTask>() {
                public void onNext(DelayTask task) {
                    streamed.add(task.taskId());
                }

                public void onComplete() {
                    completed.set(true);
                }
            });
            assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(streamed));
            assertTrue(completed.get());

            // cancelling inside onNext ends the stream without completion
            streamed.clear();
            completed.set(false);
            wheel.stream().subscribe(new CoreSubscriber<DelayTask>() {
                public void onNext(DelayTask task) {
                    streamed.add(task.taskId());
                    // cancel() stops further emissions after the first task and keeps onComplete
                    // from being called.
                    cancel();
                }

                public void onComplete() {
                    completed.set(true);
                }
            });
            assertEquals(1, streamed.size());
            assertFalse(completed.get());
        } finally {
            wheel.shutdown();
        }
    }

    @Test
    void concurrentAddsToAFreshWheelKeepEveryTask() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Each round uses a fresh wheel and a barrier so four threads add at the same moment;
            // 100 rounds repeat that race.
            for (int round = 0; round < 100; round++) {
                TimingWheel wheel = new TimingWheel("tw-race");
                try {
                    long now = System.currentTimeMillis();
                    CyclicBarrier start = new CyclicBarrier(4);
                    List<Future<?>> adds = new ArrayList<>();
                    for (int t = 0; t < 4; t++) {
                        String thread = "t" + t;
                        adds.add(pool.submit(() -> {
                            start.await();
                            // By the level spans shown above, 30 s falls in level 3, 1 h in level
                            // 5 and 3 days in level 6, so the adds reach three different levels.
                            wheel.delay(new Task(now + 30_000, thread + "a", () -> { }));
                            wheel.delay(new Task(now + 3_600_000, thread + "b", () -> { }));
                            wheel.delay(new Task(now + 259_200_000, thread + "c", () -> { }));
                            return null;
                        }));
                    }
                    for (Future<?> add : adds) {
                        add.get(5, TimeUnit.SECONDS);
                    }
                    // All 12 tasks must be counted; a lost add would show as a smaller size.
                    assertEquals(12, wheel.size(), "round " + round);
                } finally {
                    wheel.shutdown();
                }
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Builds a mapping-file key: the trigger time left-padded to the 19-character width of
     * Long.MAX_VALUE, then a colon and the id, so equal-width times sort as text in time order.
     */
    static String key(long ms, String id) {
        return Util.leftPad(ms, String.valueOf(Long.MAX_VALUE).length()) + ":" + id;
    }

    static List<String> keys(List<LemonEngine.GetResult> results) {
        return results.stream().map(LemonEngine.GetResult::key).collect(Collectors.toList());
    }

    @Test
    void pendingTasksAreIndexedInTheLocalMappingFile(@TempDir File dir) throws Exception {
        // This constructor also takes a folder, under which the wheel keeps a LocalMappingFile of
        // pending tasks.
        TimingWheel wheel = new TimingWheel("tw-file", 1, 20, 100, dir.getPath());
        AtomicInteger ran = new AtomicInteger();
        try {
            long now = System.currentTimeMillis();
            Task late = new Task(now + 5_000, "late", () -> { });
            // late carries data so the stored value can be checked below.
            late.data = Util.mapOf("n", 1);
            wheel.delay(late);
            long soon = System.currentTimeMillis() + 200;
            wheel.delay(new Task(soon, "soon", ran::incrementAndGet));
            TimingWheelTimer.LocalMappingFile file = wheel.localMappingFile();
            // searchAfter from key(now, "") returns entries in key order, so soon at 200 ms comes
            // before late at 5 s although it was added second.
            List<LemonEngine.GetResult> found = file.searchAfter(key(now, ""), false, 10);
            assertEquals(Arrays.asList(key(soon, "soon"), key(now + 5_000, "late")), keys(found));
            assertEquals(1, found.get(1).value().get("n"));
            // The stored value is the task's data; a task with null data is stored as an empty
            // map.
            assertEquals(Collections.emptyMap(), found.get(0).value());

            // the entry of a task that has run is removed
            assertTrue(await(() -> ran.get() == 1, 2000));
            // Once soon has run, its entry is gone when searching in either direction, leaving
            // only late.
            assertEquals(Collections.singletonList(key(now + 5_000, "late")), keys(file.searchAfter(key(now, ""), false, 10)));
            assertEquals(Collections.singletonList(key(now + 5_000, "late")), keys(file.searchBefore(key(now + 10_000, ""), false, 10)));
        } finally {
            wheel.shutdown();
        }
        // shutdown deletes the timer's own folder
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    void smallWheelRunsTasksCascadingThroughAllLevelsAndRejectsTasksBeyondItsSpan() throws Exception {
        new TimingWheel("tw-warm", 1, 2).shutdown();
        // Created 200-215 ms into a 256 ms period, the wheel's first level-7 bucket (tick 128) falls
        // due before level 6 (tick 64) first moves, so tasks drained from it cascade down only when
        // every level's clock is aligned to its tick.
        while (System.currentTimeMillis() % 256 < 200 || System.currentTimeMillis() % 256 > 215) {
            Thread.sleep(1);
        }
        // wheelSize 2: level 8, the last one, spans 2^9 = 512 ms
        TimingWheel wheel = new TimingWheel("tw-span", 1, 2);
        AtomicInteger ran = new AtomicInteger();
        try {
            long now = System.currentTimeMillis();
            // 125 tasks two ms apart reach 250 ms ahead, inside the 512 ms span, so they move down
            // through the levels before running.
            for (int i = 1; i <= 125; i++) {
                wheel.delay(new Task(now + 2 * i, "t" + i, ran::incrementAndGet));
            }
            // 5 s is beyond the 512 ms span of the top level, so delay throws
            // IllegalArgumentException instead of queuing the task.
            assertThrows(IllegalArgumentException.class, () -> wheel.delay(new Task(now + 5_000, "far", ran::incrementAndGet)));
            assertTrue(await(() -> ran.get() == 125, 1000), "ran " + ran.get());
            assertEquals(0, wheel.size());
            // Built without a folder, the wheel has no mapping file, and asking for it throws.
            assertThrows(UnsupportedOperationException.class, wheel::localMappingFile);
        } finally {
            wheel.shutdown();
        }
    }
}
