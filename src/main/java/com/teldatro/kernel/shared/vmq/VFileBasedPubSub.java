package com.teldatro.kernel.shared.vmq;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyTest;
import lombok.Data;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * 基于自己开发的 VirtualFile 而构建的 “消息队列”
 */
public interface VFileBasedPubSub extends Closeable {

    /**
     * 传递给 subscribe 使用
     */
    interface RecordListener {
        /**
         * 在订阅后, poll 到数据之前调用
         *
         * @param partitionSeek 用于控制进行订阅的起始位置
         */
        default void onAssigned(PartitionSeek partitionSeek) {
        }

        /**
         * 每 {@link Record} 到来后对其进行的处理
         *
         * @param record
         */
        void onRecord(Record record);
    }

    /**
     * 传递给 {@link RecordListener} 中的 onAssigned 使用
     */
    interface PartitionSeek {
        /**
         * 设置 partition 开始订阅的位置
         *
         * @param offset 若为 -1, 则表示该 partition 从头开始订阅
         */
        void seek(long offset);

        /**
         * @return 获取当前订阅的 partition 编号
         */
        int partition();

        /**
         * 从头开始订阅
         */
        default void earliest() {
            // Offsets start at 1 and a consumer reads the records after its offset, so -1 reads
            // the partition from its start.
            seek(-1);
        }

        /**
         * 从最新开始订阅
         */
        void latest();

        /**
         * 从对应 partition 最新开始订阅
         *
         * @param partition
         */
        void latest(int partition);
    }

    static VFileBasedPubSub pubSub(String path) {
        // This overload defaults delayStartMergeTimeMs to 0 and chains to the fuller overloads.
        return pubSub(path, 0);
    }

    static VFileBasedPubSub pubSub(String path, int delayStartMergeTimeMs) {
        // A memoryBufferSizeMb of 0 means no write buffer is used.
        return pubSub(path, delayStartMergeTimeMs, 0);
    }

    /**
     * 构建 VFileBasedPubSub
     *
     * @param path                 指定数据存储目录, 文件夹名
     * @param delayStartMergeTimeMs FileBasedMap 启动时开启合并操作线程合并频率时间
     * @param memoryBufferSizeMb   使用缓冲最大内存, 如 16, 则表示最大使用 16M 缓冲内存用于写操作, 不调用该方法则不使用缓冲
     */
    static VFileBasedPubSub pubSub(String path, int delayStartMergeTimeMs, int memoryBufferSizeMb) {
        // A ttlMs of 0 is passed on, and the four-argument overload raises it to the seven-day
        // minimum.
        return pubSub(path, delayStartMergeTimeMs, memoryBufferSizeMb, 0);
    }


    /**
     * 构建 VFileBasedPubSub
     *
     * @param path                 指定数据存储目录, 文件夹名
     * @param delayStartMergeTimeMs FileBasedMap 启动时开启合并操作线程合并频率时间
     * @param memoryBufferSizeMb   使用缓冲最大内存, 如 16, 则表示最大使用 16M 缓冲内存用于写操作, 不调用该方法则不使用缓冲
     * @param ttlMs                生存时间单位毫秒, 大于该时间的数据则不使用, 由合并线程处理回收, 最短不能低于 7天
     */
    static VFileBasedPubSub pubSub(String path, int delayStartMergeTimeMs, int memoryBufferSizeMb, long ttlMs) {
        // The TTL is clamped so that it is never below seven days; for example, passing 1000 ms
        // still yields 604800000 ms. The shard count is fixed at 3 on this path.
        return new SimpleVFileBasedPubSub(path, delayStartMergeTimeMs, memoryBufferSizeMb, 3, Math.max(ttlMs, TimeUnit.DAYS.toMillis(7L)));
    }

    /**
     * 构建 VFileBasedPubSub
     *
     * @param path                 指定数据存储目录, 文件夹名
     * @param delayStartMergeTimeMs FileBasedMap 启动时开启合并操作线程合并频率时间
     * @param memoryBufferSizeMb   使用缓冲最大内存, 如 16, 则表示最大使用 16M 缓冲内存用于写操作, 不调用该方法则不使用缓冲
     * @param ttlMs                生存时间单位毫秒, 大于该时间的数据则不使用, 由合并线程处理回收, 最短不能低于 7天
     * @param shardCount           数据存放分成几个 shard, 一个 shard 对应一个 FileBasedMap, 对应一个 aof
     */
    static VFileBasedPubSub pubSub(String path, int delayStartMergeTimeMs, int memoryBufferSizeMb, long ttlMs, int shardCount) {
        // The same seven-day floor applies here, so only the shard count is caller-controlled. A
        // ttlMs of zero or a negative value becomes exactly seven days.
        return new SimpleVFileBasedPubSub(path, delayStartMergeTimeMs, memoryBufferSizeMb, shardCount, Math.max(ttlMs, TimeUnit.DAYS.toMillis(7L)));
    }

    @OnlyTest
    static VFileBasedPubSub pubSubOnlyTest(String path, int delayStartMergeTimeMs, int memoryBufferSizeMb, long ttlMs) {
        // This is the only factory that passes ttlMs through unclamped, so tests can use short
        // lifetimes. It should not be used outside tests.
        return new SimpleVFileBasedPubSub(path, delayStartMergeTimeMs, memoryBufferSizeMb, 3, ttlMs);
    }

    void configureTopic(String topic, TopicConf topicConf);

    /**
     * 订阅 topic, 并消费消息
     *
     * @param topic
     * @param consumer
     * @param recordListener
     */
    void subscribe(String topic, String consumer, RecordListener recordListener);

    /**
     * 订阅 topic, 并消费消息
     *
     * @param topic
     * @param consumer
     * @param recordListener
     * @param concurrency    线程的数量
     */
    void subscribe(String topic, String consumer, RecordListener recordListener, int concurrency);

    /**
     * @param topic
     * @param consumer
     * @param recordListener
     */
    void subscribe(String topic, String consumer, RecordListener recordListener, VFileBasedPubSub.SubConf subConf);

    /**
     * 发布数据
     *
     * @param topic
     * @param data
     * @return 消息发送返回 offset
     */
    Long offer(String topic, String data);

    /**
     * 发布数据, 根据 partitionKey 决定 partition
     *
     * @param topic
     * @param data
     * @param partitionKey
     * @return 消息发送返回 offset
     */
    Long offer(String topic, String data, String partitionKey);

    /**
     * 初始化资源关闭
     */
    void shutdown();

    /**
     * Closeable 接口的关闭方法
     *
     * @throws IOException
     */
    @Override
    default void close() throws IOException {
        // close delegates to shutdown, so try-with-resources and an explicit shutdown call release
        // the same resources. Calling both means shutdown runs twice.
        shutdown();
    }

    List<VMQ.TopicStat> topicStat();

    VMQ.TopicStat topicStat(String topic);

    List<VMQ.ConsumerStat> consumerStat(String topic);

    VMQ.ConsumerStat consumerStat(String topic, String consumer);

    /**
     * Records after fromOffset, at most size of them, are pushed to recordConsumer, where
     * poll would return them as a list instead.
     */
    void foreach(String topic, int partition, long fromOffset, int size, Consumer<Record> recordConsumer);

    List<? extends Record> poll(String topic, int partition, long offset, int size);

    void commit(String topic, int partition, long offset, String consumer, String threadName);

    /**
     * This commits offset only if the stored offset still equals offsetBased. The result reports
     * success and the current offset, so a caller that loses the race can retry from it.
     */
    VMQ.CompareAndCommitResult compareAndCommit(String topic, int partition, long offsetBased, long offset, String consumer, String threadName);

    Long committedOffset(String topic, int partition, String consumer);

    Long maxOffset(String topic, int partition);

    void unsubscribe(String topic, String consumer, boolean interrupt);

    /**
     * @see VMQ.Record
     * 数据交付对象
     */
    interface Record {
        String topic();

        int partition();

        long offset();

        String data();

        long t();
    }

    static Mgr mgr() {
        // Every caller shares the single manager instance held by SimpleVFileBasedPubSub.MgrImpl.
        return SimpleVFileBasedPubSub.MgrImpl.mgr;
    }

    /**
     * VFileBasedPubSub 管理者, 用于在应用容器中统一管理
     */
    interface Mgr {
        void add(String key, VFileBasedPubSub vFileBasedPubSub);

        void remove(String key);

        VFileBasedPubSub get(String key);

        List<String> list();
    }

    @Data
    class TopicConf implements Model {
        int partition;

        public static TopicConf from(int partition) {
            TopicConf topicConf = new TopicConf();
            topicConf.setPartition(partition);
            return topicConf;
        }
    }


    @Data
    class SubConf implements Model {
        /**
         * 消费线程数
         */
        int concurrency;
        int fetchCount;

        public static SubConf subConf() {
            return new SubConf();
        }

        /**
         * This is a fluent setter returning this, so it can chain with concurrency() after
         * subConf(). Unset fields stay at 0.
         */
        public VFileBasedPubSub.SubConf fetchCount(int fetchCount) {
            this.fetchCount = fetchCount;
            return this;
        }

        public VFileBasedPubSub.SubConf concurrency(int concurrency) {
            this.concurrency = concurrency;
            return this;
        }
    }
}
