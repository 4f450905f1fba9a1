/*
 * Defines the contract for a keyed file store and the value types it exchanges with callers.
 * Writes go through put (with or without a key), compareAndSet or delete; reads and scans such as
 * get, search, top and tail come from Snapshot, as the overrides in NotSupportedFileIO show. In a
 * compare-and-set call, the caller's CompareAndSet callback receives the current entry and an
 * Operator, and returns a Noop, Put or Delete built from that Operator to pick the outcome. Put
 * and delete results can be awaited for fsync. ShardFileIO adds per-call routing Options and
 * per-shard stats.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Extends Snapshot, so any implementation must also serve the read and search methods listed in
 * NotSupportedFileIO.
 */
public interface FileIO extends Snapshot {
    FilePutResult put(String key, Map<String, Object> meta, byte[] data);

    /**
     * Keyless variant: the caller passes no key, and the key reported by the returned result's
     * key() is the one under which the entry is known.
     */
    FilePutResult put(Map<String, Object> meta, byte[] data);

    /**
     * The store hands the current entry and an Operator to compareAndSet.test; the Setter that
     * comes back decides whether the entry is updated, deleted or left alone, and the returned
     * CompareAndSetResult reports which of these happened.
     */
    CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet);

    FileDeleteResult delete(String key);

    /**
     * Returns a view whose fileStat() gives byte totals and per-file details, and which can print
     * itself through pretty.
     */
    DiskFileStat diskFileStat();

    /**
     * Declared with a broad checked Exception, so callers must handle or rethrow it.
     */
    void close() throws Exception;

    /**
     * Also an FsyncSync, so a caller can block until the delete has been synced before relying on
     * it.
     */
    interface FileDeleteResult extends FsyncSync {
        String key();

        /**
         * Implementations that do not override this report -1 instead of a real value.
         */
        default long vcc() {
            return -1;
        }
    }

    /**
     * Also an FsyncSync, so a caller can block until the written entry has been synced.
     */
    interface FilePutResult extends FsyncSync {
        String key();

        default long vcc() {
            return -1;
        }
    }

    /**
     * Reports the outcome of compareAndSet: the accessor for whichever action the Setter chose
     * carries its result, and noop() tells whether nothing was written; get() carries the entry
     * when thenGet was requested.
     */
    interface CompareAndSetResult {
        FilePutResult updated();

        FileDeleteResult deleted();

        boolean noop();

        FileGetResult get();
    }

    interface FileGetResult {
        String key();

        Map<String, Object> meta();

        byte[] data();

        default long vcc() {
            return -1;
        }

        String filePath();
    }

    /**
     * Factory passed into CompareAndSet.test; the callback must build its answer from these three
     * methods, since Setter itself has no methods.
     */
    interface Operator {
        Noop noop();

        /**
         * Starts a Put builder; meta and data are then set by chaining, because each setter
         * returns the same Put type.
         */
        Put update();

        Delete delete();
    }

    /**
     * Caller-supplied decision logic; it sees the current entry and returns the action to take.
     */
    interface CompareAndSet {
        Setter test(FileGetResult current, Operator operator);
    }

    /**
     * Marker type with no methods; only Noop, Put and Delete below extend it, and they are what
     * Operator produces.
     */
    interface Setter {
    }

    interface Noop extends Setter {
        /**
         * Asks for the entry to be returned in CompareAndSetResult.get(); fetchData says whether
         * the data bytes are loaded along with the key and meta.
         */
        Noop thenGet(boolean fetchData);
    }

    interface Put extends Setter {
        Put meta(Map<String, Object> meta);

        Put data(byte[] data);

        /**
         * Same meaning as Noop.thenGet, applied after the update is made.
         */
        Put thenGet(boolean fetchData);
    }

    interface Delete extends Setter {
    }

    /**
     * Called once per row during Snapshot.search; the context passed with each row lets the
     * listener stop the scan early.
     */
    interface SearchListener {
        void onRow(FileGetResult result, SearchContext context);
    }

    interface SearchContext {
        /**
         * Lets a listener stop a running search from inside onRow.
         */
        void cancel();
    }

    /**
     * Describes one stored segment by number, name, sorted and merged flags, and its first and
     * last entries; ShardFileIO.deleteFirstSegment passes these to its predicate to choose a
     * segment.
     */
    interface SegmentSeek {
        int segmentNum();

        String name();

        boolean sorted();

        boolean merged();

        FileGetResult first();

        FileGetResult last();
    }

    /**
     * Receives fsync progress records as RegionFsyncing instances.
     */
    interface StatCollector {
        public void collect(RegionFsyncing status);
    }

    /**
     * Shared by put and delete results so a caller can wait for durability; the boolean return is
     * the implementation's answer to whether the sync finished within the wait.
     */
    interface FsyncSync {
        @OnlyPrivate
        boolean awaitFsync(long resolution,
                           TimeUnit timeUnit) throws InterruptedException;
    }

    /**
     * Callback run under a lock held by the implementation; it returns the value computed while
     * the lock is held.
     */
    interface DoInLock<T> {
        T doInLock();
    }

    /**
     * Mutable record of one fsync pass: its start and end times, a status text, and the write
     * positions before and after it.
     */
    class RegionFsyncing implements Model {
        private long startTimeMs;
        private long endTimeMs;
        private String status;
        private long beforeWritePosition;
        private long afterWritePosition;

        public long getStartTimeMs() {
            return startTimeMs;
        }

        public long getEndTimeMs() {
            return endTimeMs;
        }

        public String getStatus() {
            return status;
        }

        public long getBeforeWritePosition() {
            return beforeWritePosition;
        }

        public long getAfterWritePosition() {
            return afterWritePosition;
        }

        public void setStartTimeMs(long startTimeMs) {
            this.startTimeMs = startTimeMs;
        }

        public void setEndTimeMs(long endTimeMs) {
            this.endTimeMs = endTimeMs;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setBeforeWritePosition(long beforeWritePosition) {
            this.beforeWritePosition = beforeWritePosition;
        }

        public void setAfterWritePosition(long afterWritePosition) {
            this.afterWritePosition = afterWritePosition;
        }

        /**
         * Two records are equal only when all five fields match; canEqual on the other side keeps
         * the check symmetric if a subclass narrows equality.
         */
        @java.lang.Override
        public boolean equals(final java.lang.Object o) {
            if (o == this) return true;
            if (!(o instanceof FileIO.RegionFsyncing)) return false;
            final FileIO.RegionFsyncing other = (FileIO.RegionFsyncing) o;
            if (!other.canEqual(this)) return false;
            if (this.getStartTimeMs() != other.getStartTimeMs()) return false;
            if (this.getEndTimeMs() != other.getEndTimeMs()) return false;
            if (this.getBeforeWritePosition() != other.getBeforeWritePosition()) return false;
            if (this.getAfterWritePosition() != other.getAfterWritePosition()) return false;
            final java.lang.Object this$status = this.getStatus();
            final java.lang.Object other$status = other.getStatus();
            if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
            return true;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof FileIO.RegionFsyncing;
        }

        @java.lang.Override
        public int hashCode() {
            // Each long is folded into an int by XOR of its high and low 32 bits, then mixed in
            // with multiplier 59; for example, 0x1_0000_0002 folds to 1 ^ 2 = 3. A null status
            // contributes 43.
            final int PRIME = 59;
            int result = 1;
            final long $startTimeMs = this.getStartTimeMs();
            result = result * PRIME + (int) ($startTimeMs >>> 32 ^ $startTimeMs);
            final long $endTimeMs = this.getEndTimeMs();
            result = result * PRIME + (int) ($endTimeMs >>> 32 ^ $endTimeMs);
            final long $beforeWritePosition = this.getBeforeWritePosition();
            result = result * PRIME + (int) ($beforeWritePosition >>> 32 ^ $beforeWritePosition);
            final long $afterWritePosition = this.getAfterWritePosition();
            result = result * PRIME + (int) ($afterWritePosition >>> 32 ^ $afterWritePosition);
            final java.lang.Object $status = this.getStatus();
            result = result * PRIME + ($status == null ? 43 : $status.hashCode());
            return result;
        }

        @java.lang.Override
        public java.lang.String toString() {
            // Prints all five fields so fsync records can be read in logs.
            return "FileIO.RegionFsyncing(startTimeMs=" + this.getStartTimeMs() + ", endTimeMs=" + this.getEndTimeMs() + ", status=" + this.getStatus() + ", beforeWritePosition=" + this.getBeforeWritePosition() + ", afterWritePosition=" + this.getAfterWritePosition() + ")";
        }
    }

    /**
     * Printable snapshot of disk usage; implementors supply the writer-based pretty, and the
     * stream-based variant delegates to it.
     */
    interface DiskFileStat {
        FileStat fileStat();

        /**
         * The writer uses the platform default charset; closing it at the end of the try also
         * flushes and closes the caller's stream, so the stream must not be reused afterwards.
         */
        default void pretty(OutputStream outputStream) {
            try (OutputStreamWriter outputStreamWriter =
                         new OutputStreamWriter(outputStream)) {
                // The abstract pretty declares no IOException, so the catch below only sees
                // failures from flushing or closing the writer.
                pretty(outputStreamWriter);
            } catch (IOException e) {
                // Passes the IOException to Util.convert2RuntimeException and throws what it
                // returns, so callers see no checked exception.
                throw Util.convert2RuntimeException(e);
            }
        }

        /**
         * Implementations write the report here; flushing is left to the stream-based variant,
         * which closes the writer.
         */
        void pretty(OutputStreamWriter outputStreamWriter);

    }

    /**
     * Totals across files plus one File entry per file on disk; getFileList returns the field
     * itself, so changes to that list change this stat.
     */
    class FileStat implements Model {
        private long sumByteSize;
        private long sumValidByteSize;
        /**
         * Starts as an empty list so getFileList is non-null unless setFileList(null) is called.
         */
        List<File> fileList = new ArrayList<>();


        public long getSumByteSize() {
            return sumByteSize;
        }

        public long getSumValidByteSize() {
            return sumValidByteSize;
        }

        public List<File> getFileList() {
            return fileList;
        }

        public void setSumByteSize(long sumByteSize) {
            this.sumByteSize = sumByteSize;
        }

        public void setSumValidByteSize(long sumValidByteSize) {
            this.sumValidByteSize = sumValidByteSize;
        }

        public void setFileList(List<File> fileList) {
            this.fileList = fileList;
        }

        /**
         * List equality relies on File.equals, so two stats are equal only when every file entry
         * matches in order.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof FileIO.FileStat)) return false;
            final FileIO.FileStat other = (FileIO.FileStat) o;
            if (!other.canEqual(this)) return false;
            if (this.getSumByteSize() != other.getSumByteSize()) return false;
            if (this.getSumValidByteSize() != other.getSumValidByteSize()) return false;
            final Object this$fileList = this.getFileList();
            final Object other$fileList = other.getFileList();
            if (this$fileList == null ? other$fileList != null : !this$fileList.equals(other$fileList)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof FileIO.FileStat;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $sumByteSize = this.getSumByteSize();
            result = result * PRIME + (int) ($sumByteSize >>> 32 ^ $sumByteSize);
            final long $sumValidByteSize = this.getSumValidByteSize();
            result = result * PRIME + (int) ($sumValidByteSize >>> 32 ^ $sumValidByteSize);
            final Object $fileList = this.getFileList();
            // A null list contributes 43, matching equals, which treats two null lists as equal.
            result = result * PRIME + ($fileList == null ? 43 : $fileList.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "FileIO.FileStat(sumByteSize=" + this.getSumByteSize() + ", sumValidByteSize=" + this.getSumValidByteSize() + ", fileList=" + this.getFileList() + ")";
        }

        /**
         * Per-file details: name, size, times, shard, validity, merged state, and kind flags such
         * as lock, manifest, stat, data and readonly.
         */
        public static class File implements Model {
            private String name;
            private long lastModifiedTimeMs;
            private boolean valid;
            private long byteSize;
            private int shard;
            private boolean merged;
            private long createdTimeMs;
            private String createdTimeStr;
            private boolean lock;
            private boolean manifest;
            private boolean stat;
            private boolean data;
            private boolean readonly;

            public String getName() {
                return name;
            }

            public long getLastModifiedTimeMs() {
                return lastModifiedTimeMs;
            }

            public boolean isValid() {
                return valid;
            }

            public long getByteSize() {
                return byteSize;
            }

            public int getShard() {
                return shard;
            }

            public boolean isMerged() {
                return merged;
            }

            public long getCreatedTimeMs() {
                return createdTimeMs;
            }

            public String getCreatedTimeStr() {
                return createdTimeStr;
            }

            public boolean isLock() {
                return lock;
            }

            public boolean isManifest() {
                return manifest;
            }

            public boolean isStat() {
                return stat;
            }

            public boolean isData() {
                return data;
            }

            public boolean isReadonly() {
                return readonly;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setLastModifiedTimeMs(long lastModifiedTimeMs) {
                this.lastModifiedTimeMs = lastModifiedTimeMs;
            }

            public void setValid(boolean valid) {
                this.valid = valid;
            }

            public void setByteSize(long byteSize) {
                this.byteSize = byteSize;
            }

            public void setShard(int shard) {
                this.shard = shard;
            }

            public void setMerged(boolean merged) {
                this.merged = merged;
            }

            public void setCreatedTimeMs(long createdTimeMs) {
                this.createdTimeMs = createdTimeMs;
            }

            public void setCreatedTimeStr(String createdTimeStr) {
                this.createdTimeStr = createdTimeStr;
            }

            public void setLock(boolean lock) {
                this.lock = lock;
            }

            public void setManifest(boolean manifest) {
                this.manifest = manifest;
            }

            public void setStat(boolean stat) {
                this.stat = stat;
            }

            public void setData(boolean data) {
                this.data = data;
            }

            public void setReadonly(boolean readonly) {
                this.readonly = readonly;
            }

            /**
             * Compares all thirteen fields; name and createdTimeStr are matched with null-safe
             * equals.
             */
            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof FileIO.FileStat.File)) return false;
                final FileIO.FileStat.File other = (FileIO.FileStat.File) o;
                if (!other.canEqual(this)) return false;
                if (this.getLastModifiedTimeMs() != other.getLastModifiedTimeMs()) return false;
                if (this.isValid() != other.isValid()) return false;
                if (this.getByteSize() != other.getByteSize()) return false;
                if (this.getShard() != other.getShard()) return false;
                if (this.isMerged() != other.isMerged()) return false;
                if (this.getCreatedTimeMs() != other.getCreatedTimeMs()) return false;
                if (this.isLock() != other.isLock()) return false;
                if (this.isManifest() != other.isManifest()) return false;
                if (this.isStat() != other.isStat()) return false;
                if (this.isData() != other.isData()) return false;
                if (this.isReadonly() != other.isReadonly()) return false;
                final Object this$name = this.getName();
                final Object other$name = other.getName();
                if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
                final Object this$createdTimeStr = this.getCreatedTimeStr();
                final Object other$createdTimeStr = other.getCreatedTimeStr();
                if (this$createdTimeStr == null ? other$createdTimeStr != null : !this$createdTimeStr.equals(other$createdTimeStr))
                    return false;
                return true;
            }

            protected boolean canEqual(final Object other) {
                return other instanceof FileIO.FileStat.File;
            }

            @Override
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final long $lastModifiedTimeMs = this.getLastModifiedTimeMs();
                result = result * PRIME + (int) ($lastModifiedTimeMs >>> 32 ^ $lastModifiedTimeMs);
                // Booleans contribute 79 for true and 97 for false, so flipping a flag changes the
                // hash.
                result = result * PRIME + (this.isValid() ? 79 : 97);
                final long $byteSize = this.getByteSize();
                result = result * PRIME + (int) ($byteSize >>> 32 ^ $byteSize);
                // The int shard is added directly, with no folding.
                result = result * PRIME + this.getShard();
                result = result * PRIME + (this.isMerged() ? 79 : 97);
                final long $createdTimeMs = this.getCreatedTimeMs();
                result = result * PRIME + (int) ($createdTimeMs >>> 32 ^ $createdTimeMs);
                result = result * PRIME + (this.isLock() ? 79 : 97);
                result = result * PRIME + (this.isManifest() ? 79 : 97);
                result = result * PRIME + (this.isStat() ? 79 : 97);
                result = result * PRIME + (this.isData() ? 79 : 97);
                result = result * PRIME + (this.isReadonly() ? 79 : 97);
                final Object $name = this.getName();
                result = result * PRIME + ($name == null ? 43 : $name.hashCode());
                final Object $createdTimeStr = this.getCreatedTimeStr();
                result = result * PRIME + ($createdTimeStr == null ? 43 : $createdTimeStr.hashCode());
                return result;
            }

            @Override
            public String toString() {
                return "FileIO.FileStat.File(name=" + this.getName() + ", lastModifiedTimeMs=" + this.getLastModifiedTimeMs() + ", valid=" + this.isValid() + ", byteSize=" + this.getByteSize() + ", shard=" + this.getShard() + ", merged=" + this.isMerged() + ", createdTimeMs=" + this.getCreatedTimeMs() + ", createdTimeStr=" + this.getCreatedTimeStr() + ", lock=" + this.isLock() + ", manifest=" + this.isManifest() + ", stat=" + this.isStat() + ", data=" + this.isData() + ", readonly=" + this.isReadonly() + ")";
            }
        }
    }
    /**
     * Placeholder store whose methods all throw UnsupportedOperationException, including reads,
     * counts and close.
     */
    class NotSupportedFileIO implements FileIO {

        @Override
        public FilePutResult put(String key, Map<String, Object> meta, byte[] data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FilePutResult put(Map<String, Object> meta, byte[] data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileGetResult get(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileGetResult get(String key, boolean fetchData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileDeleteResult delete(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void search(SearchListener searchListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> searchAfter(String key, boolean inclusive, int limit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> searchAfter(String key, boolean inclusive, int limit, Predicate<String> filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> searchBefore(String key, boolean inclusive, int limit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> searchBefore(String key, boolean inclusive, int limit, Predicate<String> filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> top(int limit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<FileGetResult> tail(int limit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int rowCountIncludeInvalidData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int count() {
            throw new UnsupportedOperationException();
        }

        /**
         * Even close throws, so closing this store in try-with-resources raises
         * UnsupportedOperationException.
         */
        @Override
        public void close() throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public DiskFileStat diskFileStat() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int entrySumCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int entryDelCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int entryCountExcludeDel() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Adds overloads that take routing Options for each write, plus segment deletion and per-shard
     * stats; it also extends Snapshot.ShardSnapshot.
     */
    interface ShardFileIO extends FileIO, Snapshot.ShardSnapshot {

        FilePutResult put(String key, Map<String, Object> meta, byte[] data, Options options);

        FilePutResult put(Map<String, Object> meta, byte[] data, Options options);

        CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet, Options options);

        FileDeleteResult delete(String key, Options options);

        /**
         * The default throws UnsupportedOperationException; implementations that support it test
         * each SegmentSeek against the predicate and report the outcome per shard.
         */
        default DeleteFirstSegmentResult deleteFirstSegment(Predicate<FileIO.SegmentSeek> segmentSeekPredicate) {
            throw new UnsupportedOperationException();
        }
        /**
         * One ShardStat per shard, carrying the inherited layered stats plus the shard number.
         */
        List<ShardStat> stat();

        /**
         * Result of deleteFirstSegment: the shard count alongside one entry per shard.
         */
        interface DeleteFirstSegmentResult {
            int shardCount();

            List<DeleteFirstSegmentAtShard> deleteFirstSegmentAtShardList();
        }

        /**
         * Per-shard outcome: the shard number and whether its delete succeeded.
         */
        interface DeleteFirstSegmentAtShard {
            int shard();

            boolean success();
        }

        /**
         * equals and hashCode here look only at shard, so the fields inherited from LayeredStat
         * take no part in equality or hashing.
         */
        class ShardStat extends ILayeredFileIO.LayeredStat implements Model {
            private int shard;

            public int getShard() {
                return shard;
            }

            public void setShard(int shard) {
                this.shard = shard;
            }

            @java.lang.Override
            public boolean equals(final java.lang.Object o) {
                if (o == this) return true;
                if (!(o instanceof ShardStat)) return false;
                final ShardStat other = (ShardStat) o;
                if (!other.canEqual(this)) return false;
                if (this.getShard() != other.getShard()) return false;
                return true;
            }

            @java.lang.Override
            protected boolean canEqual(final java.lang.Object other) {
                return other instanceof ShardStat;
            }

            @java.lang.Override
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                result = result * PRIME + this.getShard();
                return result;
            }

            @java.lang.Override
            public java.lang.String toString() {
                // Prints only the shard; the inherited fields do not appear.
                return "FileIO.ShardFileIO.ShardStat(shard=" + this.getShard() + ")";
            }
        }

        /**
         * Per-call options for ShardFileIO writes; its only field is the route string.
         */
        class Options implements Model {
            String route;

            /**
             * Shortcut for the common case of building options from just a route.
             */
            public static Options fromRoute(String route) {
                Options options = new Options();
                options.setRoute(route);
                return options;
            }

            public String getRoute() {
                return route;
            }

            public void setRoute(String route) {
                this.route = route;
            }

            @java.lang.Override
            public boolean equals(final java.lang.Object o) {
                if (o == this) return true;
                if (!(o instanceof Options)) return false;
                final Options other = (Options) o;
                if (!other.canEqual(this)) return false;
                final java.lang.Object this$route = this.getRoute();
                final java.lang.Object other$route = other.getRoute();
                if (this$route == null ? other$route != null : !this$route.equals(other$route)) return false;
                return true;
            }

            protected boolean canEqual(final java.lang.Object other) {
                return other instanceof Options;
            }

            @java.lang.Override
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final java.lang.Object $route = this.getRoute();
                result = result * PRIME + ($route == null ? 43 : $route.hashCode());
                return result;
            }

            @java.lang.Override
            public java.lang.String toString() {
                return "FileIO.ShardFileIO.Options(route=" + this.getRoute() + ")";
            }
        }
    }


}
