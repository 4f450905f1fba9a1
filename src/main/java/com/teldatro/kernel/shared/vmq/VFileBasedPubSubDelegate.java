/*
 * Forwards every VFileBasedPubSub operation to the instance returned by vFileBasedPubSub(), so a
 * subclass only has to override that one method to supply the real pub/sub. The target is looked
 * up again on every call and never cached, so a subclass may return a different instance over
 * time. close() comes from the interface default and reaches the target through shutdown().
 */
package com.teldatro.kernel.shared.vmq;

import java.util.List;
import java.util.function.Consumer;

public class VFileBasedPubSubDelegate implements VFileBasedPubSub {
    /**
     * Hook for subclasses. Left as it is, it throws UnsupportedOperationException, so every
     * forwarding method below fails until a subclass overrides it to return a non-null instance.
     */
    protected VFileBasedPubSub vFileBasedPubSub() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void configureTopic(String topic, TopicConf topicConf) {
        vFileBasedPubSub().configureTopic(topic, topicConf);
    }

    @Override
    public void subscribe(String topic, String consumer, RecordListener recordListener) {
        vFileBasedPubSub().subscribe(topic, consumer, recordListener);
    }

    @Override
    public void subscribe(String topic, String consumer, RecordListener recordListener, int concurrency) {
        vFileBasedPubSub().subscribe(topic, consumer, recordListener, concurrency);
    }

    @Override
    public void subscribe(String topic, String consumer, RecordListener recordListener, SubConf subConf) {
        vFileBasedPubSub().subscribe(topic, consumer, recordListener, subConf);
    }

    @Override
    public Long offer(String topic, String data) {
        return vFileBasedPubSub().offer(topic, data);
    }

    @Override
    public Long offer(String topic, String data, String partitionKey) {
        return vFileBasedPubSub().offer(topic, data, partitionKey);
    }

    @Override
    public void shutdown() {
        // Shuts down whatever instance vFileBasedPubSub() returns at this moment. close() on this
        // delegate ends up here through the interface default.
        vFileBasedPubSub().shutdown();
    }

    @Override
    public List<VMQ.TopicStat> topicStat() {
        return vFileBasedPubSub().topicStat();
    }

    @Override
    public VMQ.TopicStat topicStat(String topic) {
        return vFileBasedPubSub().topicStat(topic);
    }

    @Override
    public List<VMQ.ConsumerStat> consumerStat(String topic) {
        return vFileBasedPubSub().consumerStat(topic);
    }

    @Override
    public VMQ.ConsumerStat consumerStat(String topic, String consumer) {
        return vFileBasedPubSub().consumerStat(topic, consumer);
    }

    @Override
    public void foreach(String topic, int partition, long offset, int size, Consumer<Record> recordConsumer) {
        // The parameter named offset here is passed in the fromOffset position of the target's
        // foreach.
        vFileBasedPubSub().foreach(topic, partition, offset, size, recordConsumer);
    }

    @Override
    public List<? extends Record> poll(String topic, int partition, long offset, int size) {
        return vFileBasedPubSub().poll(topic, partition, offset, size);
    }

    @Override
    public void commit(String topic, int partition, long offset, String consumer, String threadName) {
        vFileBasedPubSub().commit(topic, partition, offset, consumer, threadName);
    }

    @Override
    public VMQ.CompareAndCommitResult compareAndCommit(String topic, int partition, long offsetBased, long offset, String consumer, String threadName) {
        return vFileBasedPubSub().compareAndCommit(topic, partition, offsetBased, offset, consumer, threadName);
    }

    @Override
    public Long committedOffset(String topic, int partition, String consumer) {
        return vFileBasedPubSub().committedOffset(topic, partition, consumer);
    }

    @Override
    public Long maxOffset(String topic, int partition) {
        return vFileBasedPubSub().maxOffset(topic, partition);
    }

    @Override
    public void unsubscribe(String topic, String consumer, boolean interrupt) {
        vFileBasedPubSub().unsubscribe(topic, consumer, interrupt);
    }
}
