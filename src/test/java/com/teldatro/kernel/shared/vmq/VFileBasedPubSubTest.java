/*
 * Tests a queue that keeps topics, records and committed offsets in a folder. Each topic has a
 * fixed number of partitions, and an offer places each record by round robin or by key. Consumers
 * run on threads named after the topic, and they commit as they consume, so a later subscribe or a
 * reopened folder resumes where they stopped. Deliveries are asynchronous, so the tests wait on
 * conditions with a polling helper and find consumer threads by their "topic:" name prefix. Each
 * test uses its own temporary folder.
 */
package com.teldatro.kernel.shared.vmq;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class VFileBasedPubSubTest {

    /**
     * Re-checks the condition every 10 ms and fails with "timed out" once 5 seconds of wall-clock
     * time have passed. The tests use it for listener deliveries, commits and threads that end.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Maps the records to their payloads and keeps their order, so a list can be compared with the
     * expected strings.
     */
    static List<String> data(List<? extends VFileBasedPubSub.Record> records) {
        return records.stream().map(VFileBasedPubSub.Record::data).collect(Collectors.toList());
    }

    /** Offer, subscribe, poll, commit, stats, close, then reopen the folder. */
    @Test
    void offerSubscribePollCommitThenReopen(@TempDir Path dir) throws Exception {
        // Uses the subfolder "mq" so that the second pubSub call further down reopens exactly the
        // same files.
        String path = dir.resolve("mq").toString();
        VFileBasedPubSub ps = VFileBasedPubSub.pubSub(path);
        // Declared outside the try block so that the checks after the reopen can compare against
        // it.
        Long max1;
        try {
            // Registers the queue under "q" in the static manager, and the finally block removes
            // it again.
            VFileBasedPubSub.mgr().add("q", ps);
            assertSame(ps, VFileBasedPubSub.mgr().get("q"));
            assertTrue(VFileBasedPubSub.mgr().list().contains("q"));
            // Looks the queue up through the manager on every call, so the delegate's offers and
            // maxOffset calls reach ps itself.
            VFileBasedPubSub delegate = new VFileBasedPubSubDelegate() {
                @Override
                protected VFileBasedPubSub vFileBasedPubSub() {
                    return VFileBasedPubSub.mgr().get("q");
                }
            };
            ps.configureTopic("orders", VFileBasedPubSub.TopicConf.from(2));
            // round robin starts at partition 1; offsets count from 1 in each partition
            assertEquals(1L, ps.offer("orders", "a"));
            assertEquals(1L, ps.offer("orders", "b"));
            // The round robin wraps back to partition 1 here: a→1/1, b→0/1, c→1/2. Offers made
            // through the delegate advance the same counter as direct ones.
            assertEquals(2L, delegate.offer("orders", "c"));
            assertEquals(Long.valueOf(2L), ps.maxOffset("orders", 1));
            assertEquals(Long.valueOf(1L), delegate.maxOffset("orders", 0));

            // Synchronized because with concurrency 2 the records arrive from two threads.
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            ps.subscribe("orders", "c1", new VFileBasedPubSub.RecordListener() {
                @Override
                public void onAssigned(VFileBasedPubSub.PartitionSeek seek) {
                    // Starts from the earliest offset so that the three records offered before
                    // subscribing are delivered.
                    seek.earliest();
                }

                @Override
                public void onRecord(VFileBasedPubSub.Record record) {
                    got.add(record.partition() + "/" + record.offset() + "/" + record.data());
                }
            }, VFileBasedPubSub.SubConf.subConf().concurrency(2).fetchCount(10));
            await(() -> got.size() == 3);
            // Sorted because the two threads deliver in no fixed order. Each entry is
            // partition/offset/data.
            assertEquals(Arrays.asList("0/1/b", "1/1/a", "1/2/c"), got.stream().sorted().collect(Collectors.toList()));
            // The partition of a keyed offer is not asserted here, only that the returned offset
            // matches the fourth delivery.
            Long keyed = delegate.offer("orders", "d", "user-7");
            await(() -> got.size() == 4);
            assertTrue(got.get(3).endsWith("/" + keyed + "/d"), got.toString());
            // Waits until consumer c1 has committed up to the last offset of both partitions, so
            // the commits and stats below see a settled state.
            await(() -> ps.committedOffset("orders", 0, "c1").equals(ps.maxOffset("orders", 0))
                    && ps.committedOffset("orders", 1, "c1").equals(ps.maxOffset("orders", 1)));

            // poll reads the records after the given offset (the last consumed one)
            List<? extends VFileBasedPubSub.Record> polled = ps.poll("orders", 1, 1, 1);
            // Arguments are partition 1, after offset 1, at most 1 record, so the result is c at
            // offset 2.
            assertEquals(Collections.singletonList("c"), data(polled));
            assertEquals(2L, polled.get(0).offset());
            assertTrue(polled.get(0).t() > 0);
            List<String> each = new ArrayList<>();
            // Partition 0, after offset 0, at most 10 records. Only b comes back, so the keyed
            // record d landed on partition 1.
            ps.foreach("orders", 0, 0, 10, r -> each.add(r.data()));
            assertEquals(Collections.singletonList("b"), each);

            // Consumer c2 never subscribes and exists only through its commits. The last argument
            // comes back as the lag's thread name.
            ps.commit("orders", 1, 1, "c2", "t");
            assertEquals(Long.valueOf(1L), ps.committedOffset("orders", 1, "c2"));
            // Expects 1 and moves to 2. This succeeds because the commit above left exactly 1.
            VMQ.CompareAndCommitResult cas = ps.compareAndCommit("orders", 1, 1, 2, "c2", "t");
            assertTrue(cas.isSuccess());
            assertEquals(2L, cas.getCurrentOffset());

            assertEquals(Collections.singletonList("orders"), ps.topicStat().stream().map(VMQ.TopicStat::getTopic)
                    .collect(Collectors.toList()));
            assertEquals(2, ps.topicStat("orders").getPartition());
            // c1 appears through its subscription, c2 only through its commits.
            assertEquals(Arrays.asList("c1", "c2"), ps.consumerStat("orders").stream()
                    .map(VMQ.ConsumerStat::getConsumer).sorted().collect(Collectors.toList()));
            max1 = ps.maxOffset("orders", 1);
            VMQ.ConsumerStat stat = ps.consumerStat("orders", "c2");
            // Index 1 of the lag list is taken as partition 1.
            VMQ.ConsumerStat.Lag lag1 = stat.getLagList().get(1);
            assertEquals(Arrays.asList(2L, max1, "t"), Arrays.asList(lag1.getOffset(), lag1.getMaxOffset(), lag1.getThreadName()));
            // Row 3 of the pretty table belongs to partition 1, with columns partition, offset,
            // max offset and lag. Since d is on partition 1, max1 is 3 and the row reads 1 2 3 1.
            String[] row = stat.pretty().split("\\R")[3].trim().split("\\s+");
            assertEquals(Arrays.asList("1", "2", "" + max1, "" + (max1 - 2)), Arrays.asList(row).subList(0, 4), stat.pretty());

            ps.unsubscribe("orders", "c1", false);
            ps.shutdown();
        } finally {
            ps.close();
            VFileBasedPubSub.mgr().remove("q");
        }

        // Reopens the same folder. The topic is configured again before use in this new instance.
        try (VFileBasedPubSub again = VFileBasedPubSub.pubSub(path)) {
            again.configureTopic("orders", VFileBasedPubSub.TopicConf.from(2));
            assertEquals(Long.valueOf(2L), again.committedOffset("orders", 1, "c2"));
            assertEquals(Collections.singletonList("c"), data(again.poll("orders", 1, 1, 1)));
            assertEquals(max1, again.maxOffset("orders", 1));
            // Offsets continue after the stored maximum: e takes 3+1=4. The round robin again
            // starts at partition 1.
            assertEquals(Long.valueOf(max1 + 1), again.offer("orders", "e"));
            // c1 resumes after its committed offsets
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            // This listener does not override onAssigned, so where c1 starts comes from its stored
            // commits.
            again.subscribe("orders", "c1", collect(got));
            await(() -> got.size() == 1);
            // Leaves time for any redelivery of a, b, c or d to show up before the exact check.
            Thread.sleep(100);
            assertEquals(Collections.singletonList("1/" + (max1 + 1) + "/e"), got);
        }
    }

    /**
     * Lists the live threads whose names start with the topic and a colon, across the whole JVM.
     * The tests treat these as that topic's consumer threads.
     */
    static List<Thread> consumerThreads(String topic) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith(topic + ":")).collect(Collectors.toList());
    }

    /**
     * A lambda listener that records partition/offset/data. It leaves onAssigned as it is.
     */
    static VFileBasedPubSub.RecordListener collect(List<String> into) {
        return r -> into.add(r.partition() + "/" + r.offset() + "/" + r.data());
    }

    /** Each consumer gets every record once, whatever its thread layout; a seek skips what lies before it. */
    @Test
    void everyConsumerGetsEveryRecordOnce(@TempDir Path dir) throws Exception {
        VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString());
        try {
            ps.configureTopic("ev", VFileBasedPubSub.TopicConf.from(3));
            // With 3 partitions and the round robin starting at partition 1: r0→1, r1→2, r2→0,
            // r3→1, r4→2, r5→0.
            for (int i = 0; i < 6; i++) {
                ps.offer("ev", "r" + i);
            }
            List<String> a = Collections.synchronizedList(new ArrayList<>());
            List<String> b = Collections.synchronizedList(new ArrayList<>());
            List<String> c = Collections.synchronizedList(new ArrayList<>());
            ps.subscribe("ev", "a", collect(a));
            // The extra argument 1 sets the concurrency, so one thread serves all three
            // partitions.
            ps.subscribe("ev", "b", collect(b), 1);
            ps.subscribe("ev", "c", new VFileBasedPubSub.RecordListener() {
                @Override
                public void onAssigned(VFileBasedPubSub.PartitionSeek seek) {
                    // seek(1) on partition 0 skips 0/1/r2. seek(-1) on the other partitions
                    // delivers them from their first record, as the assertion on c below shows.
                    seek.seek(seek.partition() == 0 ? 1 : -1);
                }

                @Override
                public void onRecord(VFileBasedPubSub.Record record) {
                    c.add(record.partition() + "/" + record.offset() + "/" + record.data());
                }
            });
            // one thread per partition by default, one for all partitions with concurrency 1
            assertEquals(3, consumerThreads("ev").stream().filter(t -> t.getName().contains(":a_")).count());
            assertEquals(1, consumerThreads("ev").stream().filter(t -> t.getName().contains(":b_")).count());
            for (int i = 6; i < 9; i++) {
                ps.offer("ev", "r" + i);
            }
            // c expects only 8 records because of its seek.
            await(() -> a.size() >= 9 && b.size() >= 9 && c.size() >= 8);
            // Waits a little longer so that duplicate deliveries would show up in the sorted
            // lists.
            Thread.sleep(100);
            List<String> all = Arrays.asList("0/1/r2", "0/2/r5", "0/3/r8", "1/1/r0", "1/2/r3", "1/3/r6",
                    "2/1/r1", "2/2/r4", "2/3/r7");
            assertEquals(all, a.stream().sorted().collect(Collectors.toList()));
            assertEquals(all, b.stream().sorted().collect(Collectors.toList()));
            assertEquals(all.subList(1, 9), c.stream().sorted().collect(Collectors.toList()));
            for (String consumer : Arrays.asList("a", "b", "c")) {
                // Each partition ends at offset 3, and every consumer, c included, must have
                // committed 3 on each of them.
                for (VMQ.ConsumerStat.Lag lag : ps.consumerStat("ev", consumer).getLagList()) {
                    assertEquals(3L, lag.getOffset());
                    assertEquals(3L, lag.getMaxOffset());
                }
            }
            // Shuts down and waits for the threads to end. The finally block calls shutdown again,
            // so a second call must be accepted.
            ps.shutdown();
            await(() -> consumerThreads("ev").isEmpty());
        } finally {
            ps.shutdown();
            ps.close();
        }
    }

    /** unsubscribe and close end the consumer threads, also while they wait for records. */
    @Test
    void unsubscribeAndCloseEndTheConsumerThreads(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            // The consumer on cl is never unsubscribed. Only the close at the end of the try block
            // stops it.
            ps.configureTopic("cl", VFileBasedPubSub.TopicConf.from(2));
            ps.configureTopic("un", VFileBasedPubSub.TopicConf.from(2));
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            ps.subscribe("un", "c", collect(got));
            ps.subscribe("cl", "c", collect(got));
            assertEquals(2, consumerThreads("un").size());
            // The first offer on "un" goes to partition 1 (1/1/x), the next one to partition 0
            // (0/1/y).
            ps.offer("un", "x");
            await(() -> got.size() == 1);
            ps.unsubscribe("un", "c", false);
            // The threads must end even though they are idle, waiting for records.
            await(() -> consumerThreads("un").isEmpty());
            ps.offer("un", "y");
            // subscribing again resumes after the committed offsets: x is not delivered twice
            ps.subscribe("un", "c", collect(got));
            await(() -> got.size() == 2);
            Thread.sleep(100);
            assertEquals(Arrays.asList("1/1/x", "0/1/y"), got);
        }
        // Runs after the try-with-resources has closed the queue, checking that close also ended
        // the cl threads.
        await(() -> consumerThreads("cl").isEmpty() && consumerThreads("un").isEmpty());
    }

    /** A consumer whose listener threw is started afresh by the next subscribe, at the record it failed on. */
    @Test
    void subscribeAgainAfterTheListenerThrew(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            ps.configureTopic("th", VFileBasedPubSub.TopicConf.from(1));
            // This listener throws on every record. Its thread is expected to end, as the await
            // below checks.
            ps.subscribe("th", "c", r -> {
                throw new IllegalStateException("listener failed");
            });
            ps.offer("th", "x");
            await(() -> consumerThreads("th").isEmpty());
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            // The failed record was not committed, so the fresh subscription starts at x again.
            ps.subscribe("th", "c", collect(got));
            await(() -> got.size() == 1);
            assertEquals(Collections.singletonList("0/1/x"), got);
        }
    }

    /** A record offered while the consumer is inside its round still wakes it. */
    @Test
    void eachRecordOfferedAfterTheLastArrivesWakesTheConsumer(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            ps.configureTopic("one", VFileBasedPubSub.TopicConf.from(1));
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            ps.subscribe("one", "c", r -> got.add(r.data()));
            // Each record must arrive within 5 seconds before the next one is offered. The
            // LinkedBlockingQueue poll returns null on timeout, which fails the check. Over 500
            // rounds this would catch a wakeup lost during a consumer's round.
            for (int i = 0; i < 500; i++) {
                ps.offer("one", "r" + i);
                assertEquals("r" + i, got.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    /** A partition key always lands on one partition, with consecutive offsets. */
    @Test
    void partitionKeyKeepsItsPartition(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            ps.configureTopic("pk", VFileBasedPubSub.TopicConf.from(4));
            List<? extends VFileBasedPubSub.Record> seen;
            for (long i = 1; i <= 5; i++) {
                // Every offer with the same key returns the next offset on one partition: 1
                // through 5.
                assertEquals(Long.valueOf(i), ps.offer("pk", "v" + i, "device-42"));
            }
            int hit = -1;
            for (int p = 0; p < 4; p++) {
                // Polls after offset 0 with room for 10, which returns a partition's whole
                // contents here.
                seen = ps.poll("pk", p, 0, 10);
                if (!seen.isEmpty()) {
                    // hit is still -1 unless an earlier partition already held records.
                    assertEquals(-1, hit, "records on two partitions");
                    hit = p;
                    assertEquals(Arrays.asList("v1", "v2", "v3", "v4", "v5"), data(seen));
                    // The third and fourth records carry offsets 3 and 4, confirming that the
                    // offsets are consecutive.
                    assertEquals(Arrays.asList(3L, 4L), seen.subList(2, 4).stream()
                            .map(VFileBasedPubSub.Record::offset).collect(Collectors.toList()));
                }
            }
            assertNotEquals(-1, hit);
            // poll: the records after the offset, at most size; none at or past the end
            assertEquals(Arrays.asList("v3", "v4"), data(ps.poll("pk", hit, 2, 2)));
            assertEquals(0, ps.poll("pk", hit, 5, 10).size());
            // The next partition, wrapping 3 to 0, must be empty.
            assertEquals(0, ps.poll("pk", (hit + 1) % 4, 0, 10).size());
        }
    }

    /** compareAndCommit moves the offset only from the expected one; racing committers never lose a step. */
    @Test
    void compareAndCommitRefusesAStaleOffset(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            ps.configureTopic("cc", VFileBasedPubSub.TopicConf.from(1));
            // A consumer that never committed has no offset, so this is null, not 0.
            assertNull(ps.committedOffset("cc", 0, "g"));
            ps.commit("cc", 0, 3, "g", "t");
            // Expects 1 but the stored offset is 3. The call fails and reports 3.
            VMQ.CompareAndCommitResult stale = ps.compareAndCommit("cc", 0, 1, 5, "g", "t");
            assertFalse(stale.isSuccess());
            assertEquals(3L, stale.getCurrentOffset());
            assertFalse(ps.compareAndCommit("cc", 0, 4, 5, "g", "t").isSuccess());
            assertEquals(Long.valueOf(3L), ps.committedOffset("cc", 0, "g"));
            // a plain commit may move back
            ps.commit("cc", 0, 2, "g", "t");
            assertEquals(Long.valueOf(2L), ps.committedOffset("cc", 0, "g"));

            AtomicInteger wins = new AtomicInteger();
            // Holds the four threads until all have started, so their compareAndCommit calls
            // overlap.
            CountDownLatch start = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Thread t = new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Each thread needs 10 successes. After a failure it retries from the reported
                    // current offset, so 4×10 successes can only end at exactly 40 if no two
                    // threads win the same step.
                    long base = 0;
                    for (int n = 0; n < 10; ) {
                        VMQ.CompareAndCommitResult r = ps.compareAndCommit("cc", 0, base, base + 1, "h", "t");
                        base = r.isSuccess() ? base + 1 : r.getCurrentOffset();
                        if (r.isSuccess()) {
                            n++;
                            wins.incrementAndGet();
                        }
                    }
                });
                t.start();
                threads.add(t);
            }
            start.countDown();
            for (Thread t : threads) {
                // Waits at most 10 seconds per thread. A hung thread shows up as a wrong count
                // below.
                t.join(10_000);
            }
            assertEquals(40, wins.get());
            assertEquals(Long.valueOf(40L), ps.committedOffset("cc", 0, "h"));
        }
    }

    /** What the queue refuses: ':' in names, bad partition counts, unconfigured topics, a second configure. */
    @Test
    void refusals(@TempDir Path dir) throws Exception {
        try (VFileBasedPubSub ps = VFileBasedPubSub.pubSub(dir.toString())) {
            VFileBasedPubSub.RecordListener none = r -> { };
            assertThrows(IllegalArgumentException.class, () -> ps.configureTopic("a:b", VFileBasedPubSub.TopicConf.from(1)));
            // Partition counts of 1000 and of 0 are both refused.
            assertThrows(IllegalArgumentException.class, () -> ps.configureTopic("big", VFileBasedPubSub.TopicConf.from(1000)));
            assertThrows(IllegalArgumentException.class, () -> ps.configureTopic("none", VFileBasedPubSub.TopicConf.from(0)));
            // Subscribing to or offering on a topic that was never configured is an
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> ps.subscribe("t", "c", none));
            assertThrows(IllegalStateException.class, () -> ps.offer("t", "d"));
            ps.configureTopic("t", VFileBasedPubSub.TopicConf.from(2));
            // Configuring again with a different count is an IllegalArgumentException. With the
            // same count it is an IllegalStateException.
            assertThrows(IllegalArgumentException.class, () -> ps.configureTopic("t", VFileBasedPubSub.TopicConf.from(1)));
            assertThrows(IllegalStateException.class, () -> ps.configureTopic("t", VFileBasedPubSub.TopicConf.from(2)));
            assertThrows(IllegalArgumentException.class, () -> ps.subscribe("t", "c:1", none));
            assertThrows(IllegalArgumentException.class, () -> ps.subscribe("t", "c", none, 0));
            assertThrows(IllegalArgumentException.class, () -> ps.unsubscribe("t", "c:1", false));
            // Topics "t:x" and "t x" were never configured, yet these give
            // IllegalArgumentException, so the name is checked before the topic's existence.
            assertThrows(IllegalArgumentException.class, () -> ps.offer("t:x", "d"));
            assertThrows(IllegalArgumentException.class, () -> ps.offer("t x", "d", "k"));
            // Partition 1000 is outside topic t's two partitions.
            assertThrows(IllegalArgumentException.class, () -> ps.commit("t", 1000, 1, "c", "n"));
            assertTrue(consumerThreads("t").isEmpty());
            // The refused configurations left no topic behind. Only t is listed.
            assertEquals(Collections.singletonList("t"), ps.topicStat().stream().map(VMQ.TopicStat::getTopic)
                    .collect(Collectors.toList()));
            assertEquals(Collections.emptyList(), ps.consumerStat("t"));
            assertNull(ps.topicStat("none"));
        }
    }
}
