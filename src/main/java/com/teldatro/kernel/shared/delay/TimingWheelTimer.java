/*
 * Defines the contract for a timer that accepts DelayTask objects through delay, plus the value
 * types it reports. Callers can visit held tasks through seek, the deprecated search or stream.
 * Listeners registered with subscribe receive heartbeat events carrying a name, a latest time and
 * a size. stat returns one WheelStat per wheel level, each with its own bucket list.
 */
package com.teldatro.kernel.shared.delay;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.vfile.LemonEngine;
import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface TimingWheelTimer {
    void delay(DelayTask delayTask);

    void shutdown() throws Exception;

    int size();

    TimingWheelStat stat();

    void seek(Consumer<DelayTask> onHit, int batch);

    default void seek(Consumer<DelayTask> onHit) {
        // The one-argument form always passes a batch size of 10000 to the two-argument seek.
        seek(onHit, 10000);
    }

    @Deprecated
    SearchResult search(SearchPredicate predicate);

    Stream<DelayTask> stream();

    void subscribe(HeartbeatEventListener listener);

    LocalMappingFile localMappingFile();

    interface SearchPredicate extends Predicate<DelayTask> {
        boolean test(DelayTask delayTask);

        /**
         * Returns false unless an implementing predicate overrides it.
         */
        default boolean breakTest() {
            return false;
        }
    }

    @Data
    class SearchResult {
        long scanSize;
        List<DelayTask> delayTaskList;
    }

    @Data
    class TimingWheelStat {
        private int wheelSize;
        private List<WheelStat> wheelStatList;
    }

    @Data
    class HeartbeatEvent implements Model {
        String name;
        private long latestTimeMs;
        private int size;
    }

    @Data
    class DelayTaskReceivedEvent implements Model {
        long triggerTimeMs;
        Comparable taskId;

        /**
         * Builds a map with the same key names as this event's two fields, passing alternating
         * keys and values to Util.mapOf.
         */
        static public Map<String, Object> mapOf(
                long triggerTimeMs,
                Comparable taskId
        ) {
            return Util.mapOf(
                    "triggerTimeMs", triggerTimeMs,
                    "taskId", taskId
            );
        }
    }

    @Data
    class WheelStat {
        private int level;
        private long startMs;
        /**
         * The Str fields are text companions to the numeric fields; endMsStr has no numeric
         * counterpart in this class.
         */
        private String startMsStr;
        private String endMsStr;
        private long tickMs;
        private long interval;
        private String intervalStr;
        private long currentTime;
        private String currentTimeStr;
        private long sumTaskCount;
        /**
         * Each entry carries only a bucket size.
         */
        private List<BucketStat> bucketStatList;
    }

    @Data
    class BucketStat {
        private int size;
    }

    interface HeartbeatEventListener {
        void onEvent(HeartbeatEvent heartbeatEvent);
    }


    interface LocalMappingFile {
        List<LemonEngine.GetResult> searchAfter(String key, boolean inclusive, int limit);

        List<LemonEngine.GetResult> searchBefore(String key, boolean inclusive, int limit);
    }
}
