/*
 * Implements a persistent, partitioned message queue on two key-value engines: a data engine
 * holding each record under a key built from topic, padded partition and padded offset, and a meta
 * engine holding per-partition max offsets, per-consumer committed offsets and per-topic partition
 * counts. configureTopic must run for a topic before any other call on it, because it fills
 * partitionStatMap, and offer, poll, commit, compareAndCommit and deleteRecord throw without an
 * entry there. offer takes the next offset from the meta counter under a group lock keyed by the
 * partition prefix and writes the record. poll reads records after a given offset, capped by the
 * stored max offset. Consumers store progress with commit or compareAndCommit, and the stat
 * methods and deleteBeforeTime read meta rows or drop old data segments.
 */
package com.teldatro.kernel.shared.vmq;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.FileIO;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;

class VFileMQ implements VMQ {

    final LemonEngine dataEngine;
    final LemonEngine metaEngine;
    /**
     * Key prefixes for the three kinds of meta rows; maxId rows use the raw partition number,
     * while ack rows use the 3-wide padded one.
     */
    String META_MAX_OFFSET_TRACE_PREFIX = "maxOffsetTracePrefix:";
    String META_ACK_OFFSET_TRACE_PREFIX = "ackOffsetTracePrefix:";
    String META_TOPIC_META_PREFIX = "topicMetaPrefix:";
    /**
     * 19, the digit count of Long.MAX_VALUE; offsets are left-padded to this width so that every
     * offset key of a partition has the same length.
     */
    final static int offsetLength = String.valueOf(Long.MAX_VALUE).length();
    volatile boolean closed;
    final String path;
    /**
     * Filled only by configureTopic and held in memory for this instance; a missing entry makes
     * the data and commit methods throw.
     */
    final Map<String /* dataKeyPrefix */, TopicPartitionStat> partitionStatMap = new ConcurrentHashMap<>();

    /**
     * Lock group derived from the md5 of the path; offer uses it keyed by the partition prefix.
     */
    final Util.GroupLock groupLock;

    public VFileMQ(String path) {
        // Defaults: a 600000 ms (10 minute) merge delay, a 0 MB memory buffer and 3 shards.
        this(path, (int) TimeUnit.MINUTES.toMillis(10), 0, 3);
    }

    public VFileMQ(String path, int delayStartMergeTimeMs, int memoryBufferSizeMb, int shardCount) {
        this.path = path;
        this.groupLock = Util.groupLock(Util.md5(path));
        this.dataEngine = new DefaultLemonEngine(path + "/data", DefaultLemonEngine.defaultWALConf
                (delayStartMergeTimeMs, memoryBufferSizeMb, 30, 70, shardCount));
        // The meta engine gets 1 shard when the data engine has 1, and 3 otherwise.
        this.metaEngine = new DefaultLemonEngine(path + "/meta", DefaultLemonEngine.defaultMiniConf
                (delayStartMergeTimeMs, 32, 30, 70, shardCount == 1 ? 1 : 3));
        // Both engines are registered with the shared manager under their directory paths.
        LemonEngine.mgr().add(path + "/data", dataEngine);
        LemonEngine.mgr().add(path + "/meta", metaEngine);

    }

    @Override
    public Long offer(String topic, String data) {
        return offer(topic, 0, data);
    }

    @Override
    public Long offer(final String topic, final int partition, final String data) {

        // The 0-999 range keeps the partition within the 3-character pad used in every key prefix.
        if (partition > 999 || partition < 0) {
            throw new IllegalArgumentException("partition must be 0-999 ");
        }

        // For topic "orders" and partition 7, the prefix is "orders:", then 7 left-padded to width
        // 3, then ":".
        final String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        final TopicPartitionStat topicPartitionStat = partitionStatMap.get(dataKeyPrefix);
        if (topicPartitionStat == null) {
            throw new IllegalStateException("configure topic / partition first!!!");
        }

        // The increment and the put run together inside the group lock for this prefix.
        return groupLock.lock(dataKeyPrefix, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The returned id comes from the meta engine's atomic increment of the stored
                // maxId, so the first record of an empty partition, whose maxId is 0, gets 1.
                Long maxId = VFileMQ.this.maxId(topic, partition);
                String k = dataKeyPrefix + Util.leftPad(maxId, offsetLength);
                LemonEngine.PutResult putResult = VFileMQ.this.dataEngine
                        .put(k, Util.mapOf("data", data, "t", System.currentTimeMillis()), LemonEngine.Options.fromRoute(dataKeyPrefix));
                // The put has to create a new key; an already existing key at this offset makes
                // the offer fail rather than overwrite it.
                if (!putResult.created()) {
                    throw new IllegalStateException("cannot put record, engine error???: " + k + " > " + data);
                }
                // Counts offers made through this instance since the partition was registered;
                // deleteRecord does not lower it.
                topicPartitionStat.getCount().incrementAndGet();
                return maxId;
            }
        });
    }

    /**
     * Ensures the partition's maxId row exists, then raises it to at least the largest offset
     * already stored in the data engine; it never lowers it. Example: stored maxId 5 and largest
     * data key offset 8 give 8, so the next offer gets 9.
     */
    private void resetMaxId(final String topic, final int partition) {
        String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        String key = (META_MAX_OFFSET_TRACE_PREFIX + topic + ":" + partition);
        this.metaEngine.createKeyIfNotExists(key, Util.mapOf("maxId", 0));
        // take the largest offset already stored in the data engine
        long maxId = 0;
        // Asks for one key before the prefix followed by Long.MAX_VALUE, i.e. the last key at or
        // under this partition's range.
        List<LemonEngine.GetResult> getResultList = dataEngine.searchBefore(dataKeyPrefix + Long.MAX_VALUE, false, 1);
        if (Util.isNotEmpty(getResultList)) {
            String k = getResultList.get(0).key();
            // The key found may belong to another topic or partition, so it is used only when it
            // carries this prefix.
            if (k.startsWith(dataKeyPrefix)) {
                maxId = Math.max(maxId, Long.parseLong(k.substring(dataKeyPrefix.length())));
            }
        }
        final long dataMaxId = maxId;
        // Compare-and-set takes the larger of the stored value and the data value, so a counter
        // already ahead of the data stays put.
        LemonEngine.CompareAndSetResult compareAndSetResult = this.metaEngine.compareAndSet(key, new LemonEngine.CompareAndSet() {
            @Override
            public LemonEngine.Setter test(LemonEngine.GetResult getResult, LemonEngine.Operator operator) {
                Long maxId = getResult.get("maxId", Long.class);
                return operator.update().data(Util.mapOf("maxId", Math.max(maxId, dataMaxId))).thenGet(true);
            }
        });
        LemonEngine.GetResult getResult = compareAndSetResult.get();
        if (getResult == null) {
            throw new IllegalStateException("cannot get max id, engine error???: " + topic);
        }
    }

    /**
     * Called only from offer inside the group lock; maxOffset and consumerStat read the same row
     * without changing it.
     */
    private Long maxId(String topic, int partition) {
        String key = (META_MAX_OFFSET_TRACE_PREFIX + topic + ":" + partition);
        return this.metaEngine.increment(key, "maxId");
    }

    @Override
    public List<Record> poll(String topic, final int partition, final long offset, int size) {

        String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        TopicPartitionStat topicPartitionStat = partitionStatMap.get(dataKeyPrefix);
        if (topicPartitionStat == null) {
            throw new IllegalStateException("configure topic / partition first!!!");
        }

        Long maxOffset = maxOffset(topic, partition);
        // Nothing is read when the caller is at or past the stored maxId; an unknown partition's
        // maxOffset is -1, so any offset of 0 or more returns empty.
        if (offset >= maxOffset) {
            return new ArrayList<>();
        }

        // Example: maxOffset 10, offset 4, size 100 gives 6; a size of 0 or below ends in the
        // empty return next.
        int realMaxSize = (int) Math.min(size, maxOffset - offset);

        if (realMaxSize <= 0) {
            return new ArrayList<>();
        }

        String k = dataKeyPrefix + Util.leftPad(offset, offsetLength);
        List<LemonEngine.GetResult> getResultList = dataEngine.searchAfter(k, false, realMaxSize, LemonEngine.Options.fromRoute(dataKeyPrefix));
        List<Record> recordList = new ArrayList<>(getResultList.size());
        for (LemonEngine.GetResult getResult : getResultList) {
            String key = getResult.key();
            // Keys from outside this partition's prefix are dropped, so the list can be shorter
            // than realMaxSize.
            if (!key.startsWith(dataKeyPrefix)) {
                continue;
            }
            Record r = new Record();
            r.setTopic(topic);
            r.setPartition(partition);
            // An offset suffix that cannot be parsed becomes -1.
            r.setOffset(Util.convert2Long(key.substring(dataKeyPrefix.length()), -1L));
            r.setData((String) getResult.value().get("data"));
            r.setT((Long) getResult.value().get("t"));
            recordList.add(r);
        }
        return recordList;
    }

    @Override
    public void commit(String topic, int partition, long offset, String consumer, String threadName) {
        if (partition > 999 || partition < 0) {
            throw new IllegalArgumentException("partition must be 0-999 ");
        }
        String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        TopicPartitionStat topicPartitionStat = partitionStatMap.get(dataKeyPrefix);
        if (topicPartitionStat == null) {
            throw new IllegalStateException("configure topic / partition first!!!");
        }
        // Ack rows are keyed per consumer and padded partition, e.g. ackOffsetTracePrefix:orders:,
        // the padded 7, ":" and then the consumer.
        String key = META_ACK_OFFSET_TRACE_PREFIX + topic + ":" + Util.leftPad(partition, 3) + ":" + consumer;

        if (!metaEngine.exists(key)) {
            // Seeds the ack record with offset 0 when missing; a racing caller's seed never
            // overwrites an offset committed meanwhile.
            synchronized (VFileMQ.class) {
                this.metaEngine.createKeyIfNotExists(key, Util.mapOf("t", System.currentTimeMillis(), "offset", 0));
            }
        }

        LemonEngine.PutResult putResult = this.metaEngine.put(key, Util.mapOf("t", System.currentTimeMillis(), "offset", offset, "threadName", threadName));
        // After the seeding above the key exists, so the put is expected to report an update.
        if (!putResult.updated()) {
            throw new IllegalStateException("cannot update consumer offset, engine error???: " + key);
        }

    }

    @Override
    public CompareAndCommitResult compareAndCommit(String topic, int partition, final long offsetBased, final long offset, String consumer, final String threadName) {
        if (partition > 999 || partition < 0) {
            throw new IllegalArgumentException("partition must be 0-999 ");
        }
        String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        TopicPartitionStat topicPartitionStat = partitionStatMap.get(dataKeyPrefix);
        if (topicPartitionStat == null) {
            throw new IllegalStateException("configure topic / partition first!!!");
        }
        String key = META_ACK_OFFSET_TRACE_PREFIX + topic + ":" + Util.leftPad(partition, 3) + ":" + consumer;

        if (!metaEngine.exists(key)) {
            synchronized (VFileMQ.class) {
                // Seeds a missing ack row with offset 0, so a first call with offsetBased 0 can
                // succeed.
                this.metaEngine.createKeyIfNotExists(key, Util.mapOf("t", System.currentTimeMillis(), "offset", 0));
            }
        }

        CompareAndCommitResult compareAndCommitResult = new CompareAndCommitResult();
        compareAndCommitResult.setTopic(topic);
        compareAndCommitResult.setPartition(partition);

        LemonEngine.CompareAndSetResult compareAndSetResult = metaEngine.compareAndSet(key, new LemonEngine.CompareAndSet() {
            @Override
            public LemonEngine.Setter test(LemonEngine.GetResult getResult, LemonEngine.Operator operator) {
                Long storedOffset = getResult.get("offset", Long.class);
                // Matching is decided by Util.compare2; on a match the row gets the new offset,
                // time and thread name.
                if (Util.compare2(offsetBased, storedOffset) == 0) {
                    return operator.update().data(Util.mapOf("t", System.currentTimeMillis(), "offset", offset, "threadName", threadName)).thenGet(true);
                }
                // On a mismatch the stored offset is reported back so the caller can retry from
                // it, and the row is left unchanged.
                compareAndCommitResult.setCurrentOffset(storedOffset);
                return operator.noop();
            }
        });
        // A noop result means the comparison failed; success is false and currentOffset holds the
        // value seen in the test.
        if (compareAndSetResult.noop()) {
            compareAndCommitResult.setSuccess(false);
            return compareAndCommitResult;
        }
        compareAndCommitResult.setSuccess(true);
        // On success, currentOffset is read from the row as returned after the update.
        compareAndCommitResult.setCurrentOffset(compareAndSetResult.get().get("offset", Long.class));
        return compareAndCommitResult;
    }

    @Override
    public Long committedOffset(String topic, int partition, String consumer) {
        String key = META_ACK_OFFSET_TRACE_PREFIX + topic + ":" + Util.leftPad(partition, 3) + ":" + consumer;
        LemonEngine.GetResult getResult = this.metaEngine.get(key);
        if (!getResult.exists()) {
            return null;
        }
        return getResult.get("offset", Long.class);
    }

    @Override
    public void configureTopic(final String topic, TopicConf topicConf) {
        String key = META_TOPIC_META_PREFIX + topic;

        if (!metaEngine.exists(key)) {
            // Seeds a topic record with partition 0 and an empty change log; a racing caller's seed
            // never overwrites a count raised meanwhile. The next compare-and-set then raises it to
            // the requested count and logs the change.
            synchronized (VFileMQ.class) {
                TopicMeta topicMeta = new TopicMeta();
                topicMeta.setTopic(topic);
                topicMeta.setPartition(topicMeta.getPartition());
                this.metaEngine.createKeyIfNotExists(key, JSONAccessor.impl().read(JSONAccessor.impl().format(topicMeta)));
            }
        }

        LemonEngine.CompareAndSetResult compareAndSetResult = this.metaEngine.compareAndSet(key, new LemonEngine.CompareAndSet() {
            @Override
            public LemonEngine.Setter test(LemonEngine.GetResult getResult, LemonEngine.Operator operator) {
                String dateStr = Util.formatTime(LocalDateTime.now());

                TopicMeta topicMeta = getResult.to(TopicMeta.class);
                List<String> changedLogList = topicMeta.getChangedLogList();

                int partition = topicConf.getPartition();

                // Throwing inside the test aborts the update, so a smaller partition count is
                // rejected and the stored count stays.
                if (topicMeta.getPartition() > partition) {
                    throw new IllegalArgumentException("cannot reduce partition count, " + topicMeta.getPartition() + " <? " + partition);
                }

                // Example: growing from 2 to 4 partitions appends "<time>, partition, from 2 to 4"
                // to the change log and stores 4.
                if (topicMeta.getPartition() < partition) {
                    changedLogList.add(dateStr + ", partition, " + "from " + topicMeta.getPartition() + " to " + partition);
                    return operator.update().data(Util.mapOf("partition", partition, "changedLogList", changedLogList, "t", System.currentTimeMillis())).thenGet(true);
                }
                // An equal count only refreshes the time field.
                return operator.update().data(Util.mapOf("t", System.currentTimeMillis())).thenGet(true);
            }
        });

        LemonEngine.GetResult getResult = compareAndSetResult.get();

        TopicMeta topicMeta = getResult.to(TopicMeta.class);
        // Uses the stored count after the update, so a call with a smaller count never gets here
        // and an equal count re-registers every existing partition.
        for (int p = 0; p < topicMeta.partition; p++) {
            String dataKeyPrefix = topic + ":" + Util.leftPad(p, 3) + ":";
            final int finalP = p;
            // computeIfAbsent keeps an existing entry, so repeat calls do not reset the in-memory
            // count.
            partitionStatMap.computeIfAbsent(dataKeyPrefix, new Function<String, TopicPartitionStat>() {
                @Override
                public TopicPartitionStat apply(String s) {
                    return new TopicPartitionStat(topic, finalP, dataKeyPrefix);
                }
            });
            // Resyncs each partition's maxId with the data engine on every configure call, e.g.
            // after a restart.
            resetMaxId(topic, p);
        }
    }

    @Override
    public List<TopicStat> topicStat() {
        List<TopicStat> topicStatList = new ArrayList<>();

        this.metaEngine.search(new LemonEngine.SearchListener() {
            @Override
            public void onRow(LemonEngine.GetResult getResult, LemonEngine.SearchContext searchContext) {
                String key = getResult.key();
                if (!key.startsWith(META_TOPIC_META_PREFIX)) {
                    return;
                }
                TopicMeta topicMeta = getResult.to(TopicMeta.class);
                TopicStat topicStat = new TopicStat();
                topicStat.setTopic(topicMeta.getTopic());
                topicStat.setPartition(topicMeta.getPartition());
                topicStat.setChangedLogList(topicMeta.getChangedLogList());
                topicStatList.add(topicStat);
            }
        });
        return topicStatList;
    }

    @Override
    public TopicStat topicStat(String topic) {
        String key = META_TOPIC_META_PREFIX + topic;
        LemonEngine.GetResult getResult = this.metaEngine.get(key);
        if (!getResult.exists()) {
            return null;
        }
        TopicMeta topicMeta = getResult.to(TopicMeta.class);
        TopicStat topicStat = new TopicStat();
        topicStat.setTopic(topicMeta.getTopic());
        topicStat.setPartition(topicMeta.getPartition());
        topicStat.setChangedLogList(topicMeta.getChangedLogList());
        return topicStat;
    }

    @Override
    public List<ConsumerStat> consumerStat(final String topic) {
        String key = META_TOPIC_META_PREFIX + topic;
        if (!metaEngine.exists(key)) {
            return new ArrayList<>();
        }
        final Set<String> consumerSet = new HashSet<>();
        this.metaEngine.search(new LemonEngine.SearchListener() {
            @Override
            public void onRow(LemonEngine.GetResult getResult, LemonEngine.SearchContext searchContext) {
                String key = getResult.key();
                if (!key.startsWith(META_ACK_OFFSET_TRACE_PREFIX + topic + ":")) {
                    return;
                }
                // E.g. ackOffsetTracePrefix:orders:007:c1 splits into four parts and index 3, c1,
                // is the consumer; the set merges the same consumer across partitions.
                String[] tpc = key.split(":");
                consumerSet.add(tpc[3]);
            }
        });

        List<ConsumerStat> consumerStatList = new ArrayList<>(consumerSet.size());
        for (String c : consumerSet) {
            consumerStatList.add(consumerStat(topic, c));
        }
        return consumerStatList;
    }

    @Override
    public ConsumerStat consumerStat(String topic, String consumer) {

        String key = META_TOPIC_META_PREFIX + topic;

        LemonEngine.GetResult getResult = this.metaEngine.get(key);
        if (!getResult.exists()) {
            return null;
        }

        ConsumerStat consumerStat = new ConsumerStat();
        consumerStat.setTopic(topic);
        consumerStat.setConsumer(consumer);
        List<ConsumerStat.Lag> lagList = new ArrayList<>();
        TopicMeta topicMeta = getResult.to(TopicMeta.class);
        for (int p = 0; p < topicMeta.getPartition(); p++) {
            ConsumerStat.Lag lag = new ConsumerStat.Lag();
            LemonEngine.GetResult maxIdGetResult = metaEngine.get(META_MAX_OFFSET_TRACE_PREFIX + topic + ":" + p);
            // -1 marks a partition with no maxId row.
            Long maxId = maxIdGetResult.exists() ? maxIdGetResult.get("maxId", Long.class) : -1L;
            LemonEngine.GetResult ackOffsetResult = metaEngine.get(META_ACK_OFFSET_TRACE_PREFIX + topic + ":" + Util.leftPad(p, 3) + ":" + consumer);
            // Without an ack row the lag keeps only its partition and max offset; the offset,
            // thread name and ack time stay unset.
            if (ackOffsetResult.exists()) {
                Long committedOffset = ackOffsetResult.get("offset", Long.class);
                if (committedOffset == null) {
                    committedOffset = -1L;
                }
                lag.setOffset(committedOffset);
                lag.setThreadName(ackOffsetResult.get("threadName", String.class));
                // 0L is passed as the default ack time for when the row has no t field.
                lag.setAckTimeMs(Util.convert2Self(ackOffsetResult.get("t", Long.class), 0L));
            }
            lag.setPartition(p);
            lag.setMaxOffset(maxId);
            lagList.add(lag);
        }
        consumerStat.setLagList(lagList);
        return consumerStat;
    }

    @Override
    public Long maxOffset(String topic, int partition) {
        LemonEngine.GetResult maxIdGetResult = metaEngine.get(META_MAX_OFFSET_TRACE_PREFIX + topic + ":" + partition);
        return maxIdGetResult.exists() ? maxIdGetResult.get("maxId", Long.class) : -1L;
    }

    /**
     * Deletes the single record at one offset; maxId and the in-memory count are left unchanged.
     */
    void deleteRecord(String topic, int partition, long offset) {
        String dataKeyPrefix = topic + ":" + Util.leftPad(partition, 3) + ":";
        TopicPartitionStat topicPartitionStat = partitionStatMap.get(dataKeyPrefix);
        if (topicPartitionStat == null) {
            throw new IllegalStateException("configure topic / partition first!!!");
        }
        String k = dataKeyPrefix + Util.leftPad(offset, offsetLength);
        dataEngine.delete(k);
    }

    @OnlyPrivate
    long deleteBeforeTime(final LocalDateTime time) {

        final AtomicLong latestCreatedTimeMs = new AtomicLong();

        // The cast holds because the constructor always builds dataEngine as a DefaultLemonEngine.
        FileIO.ShardFileIO.DeleteFirstSegmentResult deleteFirstSegmentResult = ((DefaultLemonEngine) dataEngine).deleteFirstSegment(new Predicate<LemonEngine.SegmentSeek>() {
            @Override
            public boolean test(LemonEngine.SegmentSeek segmentSeek) {
                // Unsorted segments, and segments with no last record, are never deleted.
                if (!segmentSeek.sorted()) {
                    return false;
                }
                LemonEngine.GetResult last = segmentSeek.last();
                if (last == null) {
                    return false;
                }
                long createdTimeMs = last.createdTimeMs();
                // Records the newest last-record time across all tested segments, kept even when
                // the segment is not deleted.
                latestCreatedTimeMs.updateAndGet(new LongUnaryOperator() {
                    @Override
                    public long applyAsLong(long operand) {
                        return Math.max(operand, createdTimeMs);
                    }
                });
                // A creation time of 0 or less is treated as unknown and keeps the segment.
                if (createdTimeMs <= 0) {
                    return false;
                }
                if (Util.dateTime(createdTimeMs).isBefore(time)) {
                    Util.log.info(Util.formatTime(Util.dateTime(createdTimeMs)) + " is before " + Util.formatTime(time) + " , delete segment: " + segmentSeek.segmentNum() + " , " + segmentSeek.name());
                    return true;
                }
                return false;
            }
        });

        List<FileIO.ShardFileIO.DeleteFirstSegmentAtShard> deleteFirstSegmentAtShards = deleteFirstSegmentResult.deleteFirstSegmentAtShardList();
        boolean allSuccess = true;
        for (FileIO.ShardFileIO.DeleteFirstSegmentAtShard deleteFirstSegmentAtShard : deleteFirstSegmentAtShards) {
            // Short-circuits, so a single failed shard makes allSuccess false.
            allSuccess = allSuccess && deleteFirstSegmentAtShard.success();
        }
        if (allSuccess) {
            return -1L;
        }
        return latestCreatedTimeMs.get();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            this.metaEngine.close();
        } catch (Exception e) {
            Util.log.error(e.getMessage(), e);
        }
        try {
            this.dataEngine.close();
        } catch (Exception e) {
            Util.log.error(e.getMessage(), e);
        }

    }

    public String getPath() {
        return path;
    }

    /**
     * Per-partition in-memory entry of partitionStatMap with the offer counter; equality also
     * compares the AtomicLong, which uses identity, so two entries are equal only when they share
     * the same counter object.
     */
    static class TopicPartitionStat implements Model {

        public TopicPartitionStat(String topic, int partition, String dataKeyPrefix) {
            this.topic = topic;
            this.partition = partition;
            this.dataKeyPrefix = dataKeyPrefix;
        }

        public String getTopic() {
            return this.topic;
        }

        public int getPartition() {
            return this.partition;
        }

        public String getDataKeyPrefix() {
            return this.dataKeyPrefix;
        }

        public AtomicLong getCount() {
            return this.count;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof TopicPartitionStat)) return false;
            final TopicPartitionStat other = (TopicPartitionStat) o;
            if (!other.canEqual(this)) return false;
            if (this.getPartition() != other.getPartition()) return false;
            final Object this$topic = this.getTopic();
            final Object other$topic = other.getTopic();
            if (this$topic == null ? other$topic != null : !this$topic.equals(other$topic)) return false;
            final Object this$dataKeyPrefix = this.getDataKeyPrefix();
            final Object other$dataKeyPrefix = other.getDataKeyPrefix();
            if (this$dataKeyPrefix == null ? other$dataKeyPrefix != null : !this$dataKeyPrefix.equals(other$dataKeyPrefix))
                return false;
            final Object this$count = this.getCount();
            final Object other$count = other.getCount();
            if (this$count == null ? other$count != null : !this$count.equals(other$count)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TopicPartitionStat;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getPartition();
            final Object $topic = this.getTopic();
            result = result * PRIME + ($topic == null ? 43 : $topic.hashCode());
            final Object $dataKeyPrefix = this.getDataKeyPrefix();
            result = result * PRIME + ($dataKeyPrefix == null ? 43 : $dataKeyPrefix.hashCode());
            final Object $count = this.getCount();
            result = result * PRIME + ($count == null ? 43 : $count.hashCode());
            return result;
        }

        public String toString() {
            return "VFileMQ.TopicPartitionStat(topic=" + this.getTopic() + ", partition=" + this.getPartition() + ", dataKeyPrefix=" + this.getDataKeyPrefix() + ", count=" + this.getCount() + ")";
        }

        private final String topic;
        private final int partition;
        private final String dataKeyPrefix;
        private final AtomicLong count = new AtomicLong(0);
    }

    /**
     * Shape of a topic's meta row, read with getResult.to and written as JSON when the topic is
     * seeded.
     */
    static class TopicMeta implements Model {
        public TopicMeta() {
        }

        public String getTopic() {
            return this.topic;
        }

        public int getPartition() {
            return this.partition;
        }

        public List<String> getChangedLogList() {
            return this.changedLogList;
        }

        public void setTopic(final String topic) {
            this.topic = topic;
        }

        public void setPartition(final int partition) {
            this.partition = partition;
        }

        public void setChangedLogList(final List<String> changedLogList) {
            this.changedLogList = changedLogList;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof TopicMeta)) return false;
            final TopicMeta other = (TopicMeta) o;
            if (!other.canEqual(this)) return false;
            if (this.getPartition() != other.getPartition()) return false;
            final Object this$topic = this.getTopic();
            final Object other$topic = other.getTopic();
            if (this$topic == null ? other$topic != null : !this$topic.equals(other$topic)) return false;
            final Object this$changedLogList = this.getChangedLogList();
            final Object other$changedLogList = other.getChangedLogList();
            if (this$changedLogList == null ? other$changedLogList != null : !this$changedLogList.equals(other$changedLogList))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TopicMeta;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getPartition();
            final Object $topic = this.getTopic();
            result = result * PRIME + ($topic == null ? 43 : $topic.hashCode());
            final Object $changedLogList = this.getChangedLogList();
            result = result * PRIME + ($changedLogList == null ? 43 : $changedLogList.hashCode());
            return result;
        }

        public String toString() {
            return "VFileMQ.TopicMeta(topic=" + this.getTopic() + ", partition=" + this.getPartition() + ", changedLogList=" + this.getChangedLogList() + ")";
        }

        private String topic;
        /**
         * Package-private so configureTopic reads it directly when looping over the partitions.
         */
        int partition;
        /**
         * Starts as an empty list, so a newly seeded topic row carries an empty change log that
         * configureTopic can append to.
         */
        private List<String> changedLogList = new ArrayList<>();
    }

}
