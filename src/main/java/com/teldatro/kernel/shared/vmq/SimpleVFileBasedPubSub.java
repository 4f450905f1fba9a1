/*
 * Publish/subscribe layer over a VFileMQ file-backed queue. Topics are configured with a partition
 * count, offers pick a partition and append through VFileMQ, and each subscription starts consumer
 * threads that each own a group of partitions. Each thread polls from the consumer's committed
 * offset, hands records to the listener, commits after each one, and parks when a round finds
 * nothing; offer sets the woken flag on matching Works and unparks their threads. configureTopic
 * must run before subscribe or unsubscribe for a topic, because both read topicMetaMap. A
 * scheduled task deletes data older than ttlMs and reschedules itself.
 */
package com.teldatro.kernel.shared.vmq;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

@SuppressWarnings({"PublicField", "this-escape", "NestedAssignment"})
@Slf4j
class SimpleVFileBasedPubSub implements VFileBasedPubSub {

    // Storage engine behind every read, write, commit and TTL delete; closed last in close().
    final VFileMQ vFileMQ;

    // Single-thread scheduler that runs only the TTL deletion task; shut down in close().
    final ScheduledExecutorService scheduledExecutorService;

    // Age in milliseconds after which data is deleted; it also sets when the next deletion runs.
    final long ttlMs;

    // Builds the VFileMQ from the storage settings and delegates to the private constructor.
    public SimpleVFileBasedPubSub(
            String path,
            int delayStartMergeTimeMs,
            int memoryBufferSizeMb,
            int shardCount,
            long ttlMs
    ) {
        this(
                new VFileMQ(path, delayStartMergeTimeMs, memoryBufferSizeMb, shardCount),
                ttlMs
        );
    }

    // Casts the VMQ to VFileMQ, so any other VMQ type fails with ClassCastException. Field
    // initializers such as workMap and topicMetaMap run before this body, so they already exist
    // when the deletion task is scheduled.
    private SimpleVFileBasedPubSub(
            VMQ vmq,
            long ttlMs
    ) {
        this.vFileMQ = (VFileMQ) vmq;
        this.ttlMs = ttlMs;
        // The thread name carries the queue path, so each instance's cleanup thread can be told
        // apart in logs.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(1, Util.newThreadFactory("vmq-clear-data-" + vFileMQ.getPath()));
        log.info("ok, use global delete strategy : " + TimeUnit.MILLISECONDS.toSeconds(ttlMs) + " sec");
        // The first deletion run is 10 seconds after construction.
        scheduleTtlDelete();
    }

    // One Work per name of the form topic:partitions:consumer, for example orders:0_1:billing;
    // subscribe and unsubscribe add and remove entries, and offer reads them to find threads to
    // wake.
    final Map<String, Work> workMap = new ConcurrentHashMap<>();

    // Per-topic partition count plus the counter offer uses to spread keyless records over the
    // partitions.
    @Data
    @Accessors(chain = true)
    static class TopicMeta implements Model {
        private final String topic;
        private final int partition;
        /**
         * Each keyless offer increments this before taking it modulo the partition count; with 3
         * partitions, counts 1, 2, 3 give partitions 1, 2, 0, so the first record goes to
         * partition 1.
         */
        private final AtomicLong count = new AtomicLong(0);
    }

    // Filled only by configureTopic, which never replaces an entry; offer falls back to partition
    // 0 for topics missing here.
    final Map<String, TopicMeta> topicMetaMap = new ConcurrentHashMap<>();

    // One consumer thread for a fixed list of partitions of one topic and one consumer name.
    class Work {

        final String topic;
        private final List<Integer> partitionList;
        final String consumer;
        final RecordListener recordListener;
        /**
         * Null until start() runs; offer can see a Work in workMap before that, and
         * LockSupport.unpark(null) has no effect.
         */
        Thread thread;
        /**
         * Set only by close(); the loop checks it at the top of each round and before each record.
         */
        volatile boolean cancelled = false;
        // Set by offer() and close() before they unpark this thread, cleared at the start of each round.
        volatile boolean woken = false;

        /**
         * Guards start() so that a second call, for example from a repeated subscribe, does not
         * start another thread.
         */
        volatile boolean started = false;

        final String name;
        final String subscribeUuid;
        /**
         * Largest number of records asked from one partition in one poll.
         */
        final int fetchCount;

        /**
         * Hash copy of partitionList, so offer can test membership of the chosen partition.
         */
        final Set<Integer> partitionMatchSet;

        public Work(String subscribeUuid,
                    String name,
                    String topic,
                    List<Integer> partitionList,
                    String consumer,
                    RecordListener recordListener,
                    int fetchCount
        ) {
            this.subscribeUuid = subscribeUuid;
            this.name = name;
            this.topic = topic;
            this.partitionList = partitionList;
            this.consumer = consumer;
            this.recordListener = recordListener;
            this.fetchCount = fetchCount;
            this.partitionMatchSet = new HashSet<>(partitionList);
        }

        /**
         * Before polling, the thread calls onAssigned once per partition with a PartitionSeek, so
         * the listener can move the committed offset before the first poll reads it.
         */
        void start() {
            if (started) {
                return;
            }
            started = true;
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Thread currentThread = Thread.currentThread();
                    // Passed to every commit as the name of the committing thread.
                    String threadName = currentThread.getName() + '@' + currentThread.hashCode();

                    for (Integer p : partitionList) {
                        int partition = p;
                        recordListener.onAssigned(new PartitionSeek() {
                            @Override
                            public void seek(long offset) {
                                // A seek writes the offset straight into the consumer's committed
                                // offset, and the loop polls from that offset, so seeking moves
                                // where consumption resumes.
                                vFileMQ.commit(topic, partition, offset, consumer, threadName);
                            }

                            @Override
                            public int partition() {
                                return partition;
                            }

                            @Override
                            public void latest() {
                                Long committedOffset = vFileMQ.committedOffset(topic, partition, consumer);
                                seek(committedOffset == null ? -1 : committedOffset);
                            }

                            @Override
                            public void latest(int n) {
                                Long committedOffset = vFileMQ.committedOffset(topic, partition, consumer);
                                // Steps back n from the committed offset, not below -1: committed
                                // 10 and n = 3 seek to 7, committed 1 and n = 5 seek to -1, and no
                                // committed offset seeks to -1.
                                seek(committedOffset == null ? -1 : Long.max(-1L, committedOffset - n));
                            }
                        });
                    }

                    while (!cancelled) {

                        // Cleared before any poll, so an offer that lands after a poll still
                        // leaves the flag set and stops the park below.
                        woken = false;
                        boolean readAny = false;
                        for (Integer partition : partitionList) {
                            Long committedOffset = vFileMQ.committedOffset(topic, partition, consumer);
                            // With nothing committed yet, polling starts from offset 0.
                            List<VMQ.Record> recordList = vFileMQ.poll(topic, partition, committedOffset == null ? 0L : committedOffset, fetchCount);
                            if (Util.isEmpty(recordList)) {
                                continue;
                            }
                            readAny = true;
                            for (VMQ.Record record : recordList) {
                                // Cancellation is checked per record, so close() stops mid-batch
                                // and the rest of the batch stays uncommitted for the next
                                // subscriber.
                                if (cancelled) {
                                    return;
                                }
                                recordListener.onRecord(record);
                                // Commit happens only after onRecord returns. If the listener
                                // throws, the thread ends through the uncaught handler and this
                                // record's offset is not committed; the next subscribe gets it.
                                vFileMQ.commit(topic, partition, record.getOffset(), consumer, threadName);
                            }
                        }
                        // nothing to read: wait until a new record is offered
                        if (!readAny && !woken) {
                            // Sleep only when no partition returned records and no wake-up came
                            // during the round. The engines' locks may use up the unpark permit
                            // inside the round, so the woken flag, not the permit, tells that a
                            // record was offered after the poll. A spurious return just causes
                            // one more polling round.
                            LockSupport.park(this);
                        }
                    }
                }
            }, name + "_" + Util.uniqueFirstPart() + "(" + subscribeUuid + ")");
            // The two-argument remove only deletes the entry while it still maps to this Work, so
            // a newer Work under the same name is kept.
            this.thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    log.error("!!!!!!!!!!!!!!! local queue consumer lister thread is closed???: " + Work.this.thread.getName() + ", topic: " + Work.this.topic + ", partitionList: " + JSONAccessor.impl().format(partitionList) + " ,consumer: " + Work.this.consumer);
                    log.error(t.getName() + " > " + e.getMessage(), e);
                    // The dead Work leaves workMap, so a later subscribe starts a new one.
                    workMap.remove(name, Work.this);
                }
            });
            this.thread.start();
        }

        /**
         * Sets the flags and unparks without waiting for the thread to end; the record being
         * handled still finishes and commits.
         */
        void close(boolean interrupt) {
            log.info("to close local queue consumer lister thread: " + this.thread.getName());
            // The flag is read by the loop only between records or after waking, so a parked
            // thread is woken to see it.
            cancelled = true;
            woken = true;
            LockSupport.unpark(this.thread);
            // An interrupt also ends a park and lets a listener blocked in interruptible calls see
            // the cancel.
            if (interrupt) {
                this.thread.interrupt();
            }
        }
    }

    // Self-rescheduling deletion cycle: each run deletes data older than now minus ttlMs and then
    // plans its next run.
    private void scheduleTtlDelete() {
        scheduledExecutorService.schedule(new Runnable() {

            // Wait used when deleteBeforeTime returns no time or the run throws.
            private static final long WAIT_TIME_MS = 60_000L;

            @Override
            public void run() {
                long waitTimeMs = WAIT_TIME_MS;
                try {
                    log.info("vmq , to clear data: " + vFileMQ.getPath());
                    // Data created before this cut time is older than ttlMs and is passed to
                    // deleteBeforeTime for removal.
                    LocalDateTime cutTime = LocalDateTime.now().minus(ttlMs, ChronoUnit.MILLIS);
                    long latestCreatedTimeMs = vFileMQ.deleteBeforeTime(cutTime);
                    if (latestCreatedTimeMs > 0L) { // ms
                        // Next run is timed for when the returned time (ms) plus ttl has passed,
                        // with a 1 s margin. For example, latestCreatedTimeMs = 1_000_000, ttl =
                        // 60_000 and now = 1_030_000 gives a wait of 31_000 ms. When nothing is
                        // returned (latestCreatedTimeMs <= 0), the default of 60 s stays.
                        waitTimeMs = latestCreatedTimeMs + ttlMs + 1000L - System.currentTimeMillis();
                    }
                    log.info("vmq , completedly clear data: " + vFileMQ.getPath() + " , latest created ms: " + Util.formatTime(Util.dateTime(latestCreatedTimeMs)) + " , now: " + Util.formatTime(LocalDateTime.now()) + " , next schedule time(ms): " + waitTimeMs + " , ttl(ms): " + ttlMs);
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                } finally {
                    // The finally block reschedules even after a failure, waiting at least 1 s, so
                    // a negative or tiny computed wait cannot cause a busy loop; after close() has
                    // shut the executor down, this call is rejected with
                    // RejectedExecutionException, which ends the cycle.
                    scheduledExecutorService.schedule(this, Math.max(waitTimeMs, 1000L), TimeUnit.MILLISECONDS);
                }
            }
        }, 10L, TimeUnit.SECONDS);
    }

    // Synchronized so that concurrent configurations of topics are serialized. VFileMQ is
    // configured before the putIfAbsent check, so configuring an existing topic again still
    // reaches vFileMQ.configureTopic before the IllegalStateException.
    @Override
    public synchronized void configureTopic(String topic, TopicConf topicConf) {
        // ':' is refused because work names and lock keys join topic and consumer with ':'.
        if (topic.contains(":")) {
            throw new IllegalArgumentException("cannot contains ':' character");
        }
        int partition = topicConf.getPartition();
        // Partition count is accepted only in 1..999.
        if (partition > 999 || partition < 1) {
            throw new IllegalArgumentException("partition must be 1-999 ");
        }
        VMQ.TopicConf tc = new VMQ.TopicConf();
        tc.setPartition(partition);
        vFileMQ.configureTopic(topic, tc);
        TopicMeta topicMeta = topicMetaMap.putIfAbsent(topic, new TopicMeta(topic, partition));
        if (topicMeta != null) {
            throw new IllegalStateException("already set meta(" + topicMeta.getPartition() + ") for the topic: " + topic);
        }
    }

    @SneakyThrows
    @Override
    public synchronized void subscribe(String topic, String consumer, RecordListener recordListener) {
        // Integer.MAX_VALUE concurrency is cut to the partition count below, giving one thread per
        // partition.
        subscribe(topic, consumer, recordListener, Integer.MAX_VALUE);
    }

    @SneakyThrows
    @Override
    public void subscribe(String topic, String consumer, RecordListener recordListener, int concurrency) {
        SubConf subConf = new SubConf();
        subConf.setConcurrency(concurrency);
        // Overloads without a SubConf fetch 100 records per poll.
        subConf.setFetchCount(100);
        subscribe(topic, consumer, recordListener, subConf);
    }

    @SneakyThrows
    @Override
    public void subscribe(String topic, String consumer, RecordListener recordListener, SubConf subConf) {

        int concurrency = subConf.getConcurrency();

        if (topic.contains(":") || consumer.contains(":")) {
            throw new IllegalArgumentException("cannot contains ':' character");
        }
        if (concurrency <= 0) {
            throw new IllegalArgumentException("concurrency must be larger than 0 ");
        }
        // Runs under Util.lock with the key topic:consumer, the same key unsubscribe uses for that
        // pair.
        Util.lock(topic + ":" + consumer, new Callable<Void>() {
            @Override
            public Void call() {

                TopicMeta topicMeta = topicMetaMap.get(topic);
                if (topicMeta == null) {
                    throw new IllegalStateException("configure topic / partition first!!!");
                }
                int partitionCount = topicMeta.getPartition();
                // Never more threads than partitions: 3 partitions with concurrency 8 give 3.
                int threadCount = Math.min(concurrency, partitionCount);
                List<Integer> partitionList = new ArrayList<>(partitionCount);
                for (int i = 0; i < partitionCount; ++i) {
                    partitionList.add(i);
                }
                String subscribeUuid = Util.uniqueFirstPart();

                // The size handed to Util.partition is ceil(partitionCount / threadCount); for 10
                // partitions and concurrency 3 it is ceil(3.33) = 4.
                for (List<Integer> list : Util.partition(partitionList, (int) Math.ceil(partitionCount * 1D / threadCount))) {

                    String partitionStr = list.stream().map(String::valueOf).collect(Collectors.joining("_"));
                    // Partitions are joined with '_' inside the name, for example
                    // orders:0_1_2:billing for partitions 0 to 2.
                    String workName = topic + ":" + partitionStr + ":" + consumer;

                    // If a Work with this name exists, it is reused and the new listener and fetch
                    // count are ignored; a different concurrency gives different names and new
                    // Works beside the old ones.
                    Work work = workMap.computeIfAbsent(workName, new Function<String, Work>() {
                        @Override
                        public Work apply(String s) {
                            return new Work(subscribeUuid, workName, topic, list, consumer, recordListener, subConf.getFetchCount());
                        }
                    });
                    // No effect when the Work was already started.
                    work.start();
                }
                return null;
            }
        });
    }

    // Appends a record to a round-robin partition and wakes every Work, of any consumer, that
    // reads that partition.
    @Override
    public Long offer(String topic, String data) {
        if (topic.contains(" ") || topic.contains(":")) {
            throw new IllegalArgumentException("invalid word: " + topic);
        }
        TopicMeta topicMeta = topicMetaMap.get(topic);
        // A topic that was never configured always gets partition 0.
        int p = topicMeta == null ? 0 : (int) ((topicMeta.getCount().incrementAndGet()) % topicMeta.getPartition());
        Long offset = vFileMQ.offer(topic, p, data);
        // The woken flag is set before unpark, so a consumer already past its poll sees the flag
        // and skips parking.
        for (Map.Entry<String, Work> entry : workMap.entrySet()) {
            Work work = entry.getValue();
            if (work.topic.equals(topic) && work.partitionMatchSet.contains(p)) {
                work.woken = true;
                LockSupport.unpark(work.thread);
            }
        }
        return offset;
    }

    // Same as the keyless offer, except Util.shard chooses the partition from partitionKey and the
    // topic's partition count.
    @Override
    public Long offer(String topic, String data, String partitionKey) {
        if (topic.contains(" ") || topic.contains(":")) {
            throw new IllegalArgumentException("invalid word: " + topic);
        }
        TopicMeta topicMeta = topicMetaMap.get(topic);
        int p = topicMeta == null ? 0 : Util.shard(partitionKey, topicMeta.getPartition());
        Long offset = vFileMQ.offer(topic, p, data);
        for (Map.Entry<String, Work> entry : workMap.entrySet()) {
            Work work = entry.getValue();
            if (work.topic.equals(topic) && work.partitionMatchSet.contains(p)) {
                entry.getValue().woken = true;
                LockSupport.unpark(entry.getValue().thread);
            }
        }
        return offset;
    }

    @Override
    public void shutdown() {
        // Cancels the Works and wakes their threads. The Works stay in workMap.
        for (Map.Entry<String, Work> entry : workMap.entrySet()) {
            Work work = entry.getValue();
            try {
                work.close(false);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    // Stops the consumers, then the scheduler, then the storage. Only an IOException from
    // vFileMQ.close() is rethrown; scheduler failures are just logged.
    @Override
    public void close() throws IOException {
        shutdown();
        try {
            scheduledExecutorService.shutdown();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        try {
            vFileMQ.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<VMQ.TopicStat> topicStat() {
        return vFileMQ.topicStat();
    }

    @Override
    public VMQ.TopicStat topicStat(String topic) {
        return vFileMQ.topicStat(topic);
    }

    @Override
    public List<VMQ.ConsumerStat> consumerStat(String topic) {
        return vFileMQ.consumerStat(topic);
    }

    @Override
    public VMQ.ConsumerStat consumerStat(String topic, String consumer) {
        return vFileMQ.consumerStat(topic, consumer);
    }

    @Override
    public void foreach(String topic, int partition, long offset, int size, Consumer<Record> recordConsumer) {
        // Reads straight from storage without moving any committed offset.
        vFileMQ.poll(topic, partition, offset, size).forEach(recordConsumer);
    }

    @Override
    public List<? extends Record> poll(String topic, int partition, long offset, int size) {
        return vFileMQ.poll(topic, partition, offset, size);
    }

    @Override
    public void commit(String topic, int partition, long offset, String consumer, String threadName) {
        vFileMQ.commit(topic, partition, offset, consumer, threadName);
    }

    @Override
    public VMQ.CompareAndCommitResult compareAndCommit(String topic, int partition, long offsetBased, long offset, String consumer, String threadName) {
        return vFileMQ.compareAndCommit(topic, partition, offsetBased, offset, consumer, threadName);
    }

    @Override
    public Long committedOffset(String topic, int partition, String consumer) {
        return vFileMQ.committedOffset(topic, partition, consumer);
    }

    @Override
    public Long maxOffset(String topic, int partition) {
        return vFileMQ.maxOffset(topic, partition);
    }

    // Closes and removes every Work of this topic and consumer, whatever its partition group.
    // Removal goes through the iterator, so other entries are untouched; the threads may still be
    // finishing when this returns.
    @SneakyThrows
    @Override
    public void unsubscribe(String topic, String consumer, boolean interrupt) {
        if (topic.contains(":") || consumer.contains(":")) {
            throw new IllegalArgumentException("cannot contains ':' character");
        }

        Util.lock(topic + ":" + consumer, new Callable<Void>() {
            @Override
            public Void call() {
                TopicMeta topicMeta = topicMetaMap.get(topic);
                if (topicMeta == null) {
                    throw new IllegalStateException("configure topic / partition first!!!");
                }

                for (Iterator<Map.Entry<String, Work>> iterator = workMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Work> workEntry = iterator.next();
                    Work work = workEntry.getValue();
                    if (work.topic.equals(topic) && work.consumer.equals(consumer)) {
                        work.close(interrupt);
                        iterator.remove();
                    }
                }
                return null;
            }
        });
    }

    // Registry of named pub/sub instances in a concurrent map; add replaces an existing entry of
    // the same name, get returns null for unknown names, and list returns a copy of the names.
    static class MgrImpl implements Mgr {

        private final Map<String, VFileBasedPubSub> vFileBasedPubSubMap = new ConcurrentHashMap<>();

        @Override
        public void add(String name, VFileBasedPubSub vFileBasedPubSub) {
            vFileBasedPubSubMap.put(name, vFileBasedPubSub);
        }

        @Override
        public void remove(String name) {
            vFileBasedPubSubMap.remove(name);
        }

        @Override
        public VFileBasedPubSub get(String name) {
            return vFileBasedPubSubMap.get(name);
        }

        @Override
        public List<String> list() {
            return new ArrayList<>(vFileBasedPubSubMap.keySet());
        }

        /**
         * Single shared registry instance.
         */
        static final Mgr mgr = new MgrImpl();
    }

}
