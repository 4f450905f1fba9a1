/*
 * Declares the lower-level topic/partition queue contract, with offer, poll, commit and stat calls
 * addressed by explicit partition numbers, plus the data classes these calls return. Record serves
 * both this contract and VFileBasedPubSub.Record, so polled records can be handed to
 * VFileBasedPubSub callers without conversion. ConsumerStat, TopicStat and CompareAndCommitResult
 * are plain Lombok beans that carry results out.
 */
package com.teldatro.kernel.shared.vmq;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

@OnlyPrivate
public interface VMQ extends Closeable {
    Long offer(String topic, String data);

    /**
     * Unlike VFileBasedPubSub.offer, the caller chooses the partition number directly instead of
     * passing a partition key.
     */
    Long offer(String topic, int partition, String data);

    List<Record> poll(String topic, int partition, long offset, int size);

    void commit(String topic, int partition, long offset, String consumer, String threadName);

    VMQ.CompareAndCommitResult compareAndCommit(String topic, int partition, long offsetBased, long offset, String consumer, String threadName);

    Long committedOffset(String topic, int partition, String consumer);

    void configureTopic(String topic, TopicConf topicConf);

    List<TopicStat> topicStat();

    TopicStat topicStat(String topic);

    List<ConsumerStat> consumerStat(String topic);

    ConsumerStat consumerStat(String topic, String consumer);

    Long maxOffset(String topic, int partition);

    @Data
    @NoArgsConstructor
    class Record implements Model, VFileBasedPubSub.Record {
        String topic;
        int partition;
        long offset;
        /**
         * Time the record was offered, in epoch milliseconds, as VFileMQ stores it with the data.
         */
        long t;
        String data;

        @Override
        public String topic() {
            return topic;
        }

        @Override
        public int partition() {
            return partition;
        }

        @Override
        public long offset() {
            return offset;
        }

        @Override
        public String data() {
            return data;
        }

        @Override
        public long t() {
            return t;
        }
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

    @OnlyPrivate
    @Data
    class ConsumerStat implements Model {
        private String topic;
        private String consumer;
        /**
         * Holds one Lag per partition. pretty() iterates it directly, so it must be non-null
         * before printing.
         */
        private List<Lag> lagList;

        @Data
        public static class Lag {
            private int partition;
            private long offset;
            private long maxOffset;
            private String threadName;
            private long ackTimeMs;
        }

        /**
         * Builds a fixed-width text table: a topic/consumer line, a header, then one row per Lag,
         * with lag computed as maxOffset minus offset. For example, offset 40 and maxOffset 55
         * print a lag of 15. ackTimeMs is printed twice, once as the raw number and once through
         * Util.formatTime(Util.dateTime(...)).
         */
        public String pretty() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("topic: %-12s consumer: %-12s%n", topic, consumer));
            sb.append(String.format("%-12s %-8s %-10s %-8s %-8s      %-8s      %-8s%n", "partition", "offset", "maxOffset", "lag", "ackTimeMs", "ackTimeMsStr", "threadName"));
            for (Lag lag : lagList) {
                sb.append(String.format("%-12d %-8d %-10d %-8d %-8s %-8s %-8s%n", lag.getPartition(), lag.getOffset(), lag.getMaxOffset(), lag.getMaxOffset() - lag.getOffset(), lag.getAckTimeMs(), Util.formatTime(Util.dateTime(lag.getAckTimeMs())), lag.getThreadName()));
            }
            return sb.toString();
        }
    }

    @OnlyPrivate
    @Data
    class TopicStat implements Model {
        private String topic;
        int partition;
        /**
         * Initialised to an empty list, so a freshly built TopicStat starts with a non-null list
         * until a setter replaces it.
         */
        private List<String> changedLogList = new ArrayList<>();
    }

    @OnlyPrivate
    @Data
    class CompareAndCommitResult implements Model {
        private String topic;
        int partition;
        private boolean success;
        private long currentOffset;
    }
}
