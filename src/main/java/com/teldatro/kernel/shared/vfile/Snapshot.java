package com.teldatro.kernel.shared.vfile;

import java.util.List;
import java.util.function.Predicate;

/**
 * Read view over stored entries: point lookups, ordered scans from a start key, and counts.
 */
public interface Snapshot {

    FileIO.FileGetResult get(String key);

    /**
     * When fetchData is false, the result carries the key and meta without the data bytes.
     */
    FileIO.FileGetResult get(String key, boolean fetchData);

    /**
     * search to the end
     *
     * @param listener search listener
     */
    void search(FileIO.SearchListener listener);

    /**
     * eq decides whether an entry equal to key is included; at most limit entries are returned.
     */
    List<FileIO.FileGetResult> searchAfter(String key, boolean eq, int limit);

    /**
     * return limit count rows, with filter
     *
     * @param key    start key
     * @param eq     equals start key or not
     * @param limit  limit count ; must <= Integer.MAX_VALUE
     * @param filter filter
     * @return result
     */
    List<FileIO.FileGetResult> searchAfter(String key, boolean eq, int limit, Predicate<String> filter);

    /**
     * Same as searchAfter, but walks toward smaller keys from key.
     */
    List<FileIO.FileGetResult> searchBefore(String key, boolean eq, int limit);


    List<FileIO.FileGetResult> searchBefore(String key, boolean eq, int limit, Predicate<String> filter);

    List<FileIO.FileGetResult> top(int size);

    List<FileIO.FileGetResult> tail(int size);

    /**
     * Counts stored rows including invalid ones, so it can exceed count().
     */
    int rowCountIncludeInvalidData();

    int count();

    /**
     * Implementations that can only count cheaply and approximately may override this; by default
     * it is the exact count.
     */
    default int estimatedCount() {
        return count();
    }

    int entrySumCount();

    /**
     * entry total count with del flag
     *
     * @return total delete key count
     */
    int entryDelCount();

    int entryCountExcludeDel();

    /**
     * Snapshots that hold resources override this; the default throws
     * UnsupportedOperationException.
     */
    default void releaseSnapshot() {
        throw new UnsupportedOperationException();
    }

    /**
     * Snapshot over sharded storage; each call can take Options that apply to this snapshot.
     */
    interface ShardSnapshot extends Snapshot {

        FileIO.FileGetResult get(String key, FileIO.ShardFileIO.Options options);

        void search(FileIO.SearchListener listener, FileIO.ShardFileIO.Options options);

        List<FileIO.FileGetResult> searchAfter(String key, boolean eq, int limit, FileIO.ShardFileIO.Options options);

        /**
         * return limit count rows, with filter
         *
         * @param key     start key
         * @param eq      equals start key or not
         * @param limit   limit count
         * @param filter  filter
         * @param options options for current snapshot
         * @return result
         */
        List<FileIO.FileGetResult> searchAfter(String key, boolean eq, int limit, Predicate<String> filter, FileIO.ShardFileIO.Options options);

        List<FileIO.FileGetResult> searchBefore(String key, boolean eq, int limit, FileIO.ShardFileIO.Options options);

        List<FileIO.FileGetResult> searchBefore(String key, boolean eq, int limit, Predicate<String> filter, FileIO.ShardFileIO.Options options);

        List<FileIO.FileGetResult> top(int size, FileIO.ShardFileIO.Options options);

        List<FileIO.FileGetResult> tail(int size, FileIO.ShardFileIO.Options options);

        FileIO.DiskFileStat diskFileStat();
    }
}
