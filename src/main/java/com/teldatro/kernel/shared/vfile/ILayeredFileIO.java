package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A FileIO kept as layers of segments: one writable segment on top, read-only segments below that
 * merging folds together.
 */
public interface ILayeredFileIO extends FileIO {

    void merge();

    /**
     * Implementations that do not support this keep the throwing default.
     */
    default void forceMerge2One() {
        throw new UnsupportedOperationException();
    }

    void fsyncWritableSegment();

    /**
     * Drops the oldest segment when the predicate accepts it; returns whether it was dropped.
     */
    default boolean deleteFirstSegment(Predicate<FileIO.SegmentSeek> predicate) {
        throw new UnsupportedOperationException();
    }

    LayeredStat stat();

    /**
     * Counts of merges and flushes, the most recent ones of each kind, and buffer statistics. put
     * is called from the flush, merge and fsync threads.
     */
    @Data
    class LayeredStat implements Model {

        /**
         * Each recent list keeps at most the last 10 entries.
         */
        static final int MAX_RECENT = 10;

        private long mergingCount;
        /**
         * put replaces this list instead of changing it.
         */
        private List<Merging> mergingList = new ArrayList<>();
        private long flushingCount;
        private List<Flushing> flushingList = new ArrayList<>();
        private List<FileIO.RegionFsyncing> regionFsyncingList = new ArrayList<>();
        private FileIO.FileStat fileStat;
        private BufferStat diskBufferStat;
        private BufferStat uncompressedBufferStat;
        private BufferStat writableFileBufferStat;

        /**
         * synchronized because the flush, merge and fsync threads call put at the same time.
         */
        public synchronized void put(Merging merging) {
            mergingCount++;
            mergingList = recent(mergingList, merging);
        }

        public synchronized void put(Flushing flushing) {
            flushingCount++;
            flushingList = recent(flushingList, flushing);
        }

        public synchronized void put(FileIO.RegionFsyncing regionFsyncing) {
            // No count is kept for fsyncs, unlike merges and flushes.
            regionFsyncingList = recent(regionFsyncingList, regionFsyncing);
        }

        /**
         * A new list, so readers holding the old one never see it change.
         */
        private static <T> List<T> recent(List<T> list, T t) {
            // A list of 10 keeps subList(1, 10), 9 entries, plus the new one, which makes 10. A
            // list of 3 keeps all 3, which makes 4.
            List<T> newList = new ArrayList<>(list.subList(Math.max(0, list.size() - MAX_RECENT + 1), list.size()));
            newList.add(t);
            return newList;
        }
    }

    @Data
    class BufferStat implements Model {
        private List<Integer> shardList;
        private long maxBufferSize;
        private long splitBufferSize;
        private long usedByteSize;
        private long clearCount;
        private double missRate;
        private List<FileBufferStat> fileBufferStatList;
    }

    @Data
    class FileBufferStat implements Model {
        private String path;
        private long maxBufferSize;
        private long splitBufferSize;
        private long usedByteSize;
        private long clearCount;
        private long hint;
        private long miss;
        private double missRate;
    }

    @Data
    class Flushing implements Model {
        private long startTimeMs;
        private long endTimeMs;
        private String status;
    }

    @Data
    class Merging implements Model {
        private long startTimeMs;
        private long endTimeMs;
        private String status;
        private String file;
        private List<String> fileList;
    }
}
