/*
 * Defines the contract of a key-value document store in which each String key maps to a
 * Map<String, Object> document. It covers put, append, get, exists and delete, compare-and-set,
 * ordered scans, atomic counters, backup and statistics, and most calls have an overload that
 * takes per-call Options. Compare-and-set works through a callback: the caller's CompareAndSet
 * receives the current GetResult and an Operator, returns the Setter (Noop, Put or Delete) that
 * the Operator built, and the CompareAndSetResult reports which branch ran. The default methods
 * narrow the overloads: every decrement negates its deltas and forwards to increment, nextVal(key)
 * forwards with an initial value of 0, and disk() captures pretty() output as a String.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.kernel.shared.Util;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public interface LemonEngine {


    /**
     * Joins the three version constants with a fixed suffix; with main 0, min 1 and patch 11 this
     * returns "0.1.11-8.16".
     */
    static String ver() {
        return main + "." + min + "." + patch + "-8.16";
    }

    /**
     * Interface fields are implicitly public static final, so these are compile-time constants
     * that EngineStat copies into every new instance.
     */
    int main = 0;
    int min = 1;
    int patch = 11;

    ///////////////// PUT ////////////////////////////

    PutResult put(String key, Map<String, Object> value);

    /**
     * Options carries the route and whether the call waits for fsync; see the Options class below.
     */
    PutResult put(String key, Map<String, Object> value, Options options);


    ///////////////// APPEND ////////////////////////////

    /**
     * 向key中添加value中的元素
     */
    PutResult append(String key, Map<String, Object> value);

    /**
     * 向key中添加value中的元素
     */
    PutResult append(String key, Map<String, Object> value, Options options);


    ///////////////// GET ////////////////////////////

    GetResult get(String key);

    GetResult get(String key, Options options);

    ///////////////// EXISTS ////////////////////////////

    boolean exists(String key);

    boolean exists(String key, Options options);

    ///////////////// DELETE ////////////////////////////

    DeleteResult delete(String key);

    DeleteResult delete(String key, Options options);

    ///////////////// CAS ////////////////////////////

    /**
     * 无锁更新支持
     */
    CompareAndSetResult compareAndSet(String key, CompareAndSet casOp);

    CompareAndSetResult compareAndSet(String key, CompareAndSet casOp, Options options);

    ///////////////// SEARCH ////////////////////////////

    /**
     * 从第一条数据开始遍历查询
     * 不保证数据key有序
     */
    void search(SearchListener listener);

    /**
     * 从第一条数据开始遍历查询
     * 不保证数据key有序
     */
    void search(SearchListener listener, Options options);

    /**
     * 搜索后续节点
     */
    List<GetResult> searchAfter(String key, boolean containsSelf, int size);

    /**
     * 搜索后续节点
     */
    List<GetResult> searchAfter(String key, boolean containsSelf, int size, Predicate<String> keyFilter);

    /**
     * 搜索后续节点
     */
    List<GetResult> searchAfter(String key, boolean containsSelf, int size, Options options);

    /**
     * 搜索后续节点
     */
    List<GetResult> searchAfter(String key, boolean containsSelf, int size, Predicate<String> keyFilter, Options options);

    /**
     * 搜索前序节点
     */
    List<GetResult> searchBefore(String key, boolean containsSelf, int size);

    /**
     * 搜索前序节点
     */
    List<GetResult> searchBefore(String key, boolean containsSelf, int size, Predicate<String> keyFilter);

    /**
     * 搜索前序节点
     */
    List<GetResult> searchBefore(String key, boolean containsSelf, int size, Options options);

    /**
     * 搜索前序节点
     */
    List<GetResult> searchBefore(String key, boolean containsSelf, int size, Predicate<String> keyFilter, Options options);

    /**
     * top N 数据
     */
    List<GetResult> top(int size);

    /**
     * 尾部 N 条数据
     */
    List<GetResult> tail(int size);

    /**
     * top N 数据
     */
    List<GetResult> top(int size, Options options);

    /**
     * 尾部 N 条数据
     */
    List<GetResult> tail(int size, Options options);

    /**
     * 遍历的count,可能实际代价较高
     */
    int count();

    /**
     * 通过数据文件size 来求得的，有冗余数据算在内，量大时可以保持近似高速
     */
    int estimatedCount();

    /**
     * 缓存数据落地，关闭引擎打开的文件
     */
    void close() throws Exception;

    /**
     * 将内存中的数据，直接输出为json，仅为debug使用
     */
    void pretty(OutputStreamWriter writer);


    /**
     * 按数据文件的顺序输出数据
     */
    @OnlyPrivate
    @OnlyTest
    void dump(SearchListener listener);

    /**
     * 按数据文件的顺序输出数据
     */
    @OnlyPrivate
    @OnlyTest
    void dump(SearchListener listener, DumpConf conf);


    /**
     * 备份全部数据
     */
    @OnlyPrivate
    @OnlyTest
    void backup(String targetPath, String dataPath, final LemonEngine.BackupConf conf);

    /**
     * 备份全部数据
     */
    @OnlyPrivate
    @OnlyTest
    void backup(String targetPath, final LemonEngine.BackupConf conf);

    /////// 下面都是扩展功能

    /**
     * 一个永不重复的Long数
     *
     * @param initFunc 初始值
     */
    default long nextVal(String key, Supplier<Long> initFunc) {
        // The default has no storage behind it, so nextVal only works on implementations that
        // override this method. The one-argument overload also ends up here and throws.
        throw new UnsupportedOperationException();
    }

    /**
     * 一个永不重复的Long数
     */
    default long nextVal(String key) {
        // Supplies 0L as the initial value, so the key's sequence starts from 0.
        return nextVal(key, () -> 0L);
    }


    /**
     * 输出格式化后的磁盘文件内容
     */
    default String disk() {
        // The outer try catches IOException thrown by the writes or by closing the writer and
        // stream, and rethrows it unchecked through Util.
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                 OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                pretty(writer);
                // OutputStreamWriter buffers encoded characters, so without this flush toByteArray
                // could miss the tail of the output. The read happens before try-with-resources
                // closes the writer.
                writer.flush();

                // Turns the collected UTF-8 bytes back into a String through Util.utf8.
                return Util.utf8(out.toByteArray());
            }
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    EngineStat stat();


    /**
     * 自增，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long increment(String key, String incrementKey) {
        // Forwards to the three-argument form with a step of 1.
        return increment(key, incrementKey, 1L);
    }

    /**
     * 自增，值保证按原子性，不会出现丢失
     */
    Long increment(String key, String incrementKey, long by);

    /**
     * 自增，值保证按原子性，不会出现丢失
     */
    Long increment(String key, String incrementKey1, long by1, String incrementKey2, long by2);

    /**
     * 自增，值保证按原子性，不会出现丢失
     */
    Long increment(String key, String incrementKey1, long by1, String incrementKey2, long by2, String incrementKey3, long by3);

    /**
     * 自增，值保证按原子性，不会出现丢失
     */
    Long increment(String key, String incrementKey1, long by1, String incrementKey2, long by2, String incrementKey3, long by3, String incrementKey4, long by4);


    /**
     * 自增，值保证按原子性，不会出现丢失
     */
    Long increment(String key, String incrementKey1, long by1, String incrementKey2, long by2, String incrementKey3, long by3, String incrementKey4, long by4, String incrementKey5, long by5);


    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey) {
        // Decrementing is incrementing by -1, so the creation rule for a missing key or field is
        // the same as for increment.
        return increment(key, incrementKey, -1L);
    }

    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey, long v) {
        // Negates v and forwards. Negating Long.MIN_VALUE in Java yields Long.MIN_VALUE again, so
        // that input would add rather than subtract.
        return increment(key, incrementKey, -v);
    }

    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey, long v, String incrementKey2, long v2) {
        // Each delta is negated separately and passed to the increment overload of the same arity;
        // the returned Long is whatever that increment returns.
        return increment(key, incrementKey, -v, incrementKey2, -v2);
    }

    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3) {
        return increment(key, incrementKey, -v, incrementKey2, -v2, incrementKey3, -v3);
    }

    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3, String incrementKey4, long v4) {
        return increment(key, incrementKey, -v, incrementKey2, -v2, incrementKey3, -v3, incrementKey4, -v4);
    }


    /**
     * 自减，如果key不存在或key对应的doc中无incrementKey，则新建
     */
    default Long decrement(String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3, String incrementKey4, long v4, String incrementKey5, long v5) {
        return increment(key, incrementKey, -v, incrementKey2, -v2, incrementKey3, -v3, incrementKey4, -v4, incrementKey5, -v5);
    }

    /**
     * 向key写入value。如果key已存在，则失败返回false
     */
    boolean createKeyIfNotExists(String key, Map<String, Object> value);

    /**
     * 向key写入value。如果key已存在，则失败返回false
     */
    boolean createKeyIfNotExists(String key, Map<String, Object> value, Options options);

    /**
     * 引擎文件路径
     */
    String filePath();

    BackupMgr backupMgr();


    /**
     * A mutable, fluent options holder. Each chained method changes this instance and returns it,
     * so an Options object shared between callers carries any change to all of them. Fresh
     * instances have a null route and waitFsync false.
     */
    @ToString
    @EqualsAndHashCode
    class Options implements Model {
        /**
         * The no-argument form always sets true; use waitFsync(boolean) to clear the flag.
         */
        public Options waitFsync() {
            this.waitFsync = true;
            return this;
        }

        public Options waitFsync(boolean waitFsync) {
            this.waitFsync = waitFsync;
            return this;
        }

        public Options route(String route) {
            this.route = route;
            return this;
        }

        /**
         * Each static factory builds a new instance, so callers that use them do not share state.
         */
        public static Options fromWaitFsync() {
            return new Options().waitFsync();
        }

        public static Options fromWaitFsync(boolean awaitFsync) {
            return new Options().waitFsync(awaitFsync);
        }

        /**
         * Uses the Lombok setter rather than the fluent route(String); the resulting object is the
         * same.
         */
        public static Options fromRoute(String route) {
            Options options = new Options();
            options.setRoute(route);
            return options;
        }

        public static Options created() {
            return new Options();
        }

        @Getter
        @lombok.Setter
        String route;
        @Getter
        @lombok.Setter
        boolean waitFsync;
    }

    @ToString
    @EqualsAndHashCode
    class DumpConf implements Model {
        /**
         * 在生成快照时，等待主分片集合中的引擎完成的超时时间
         */
        @Getter
        @lombok.Setter
        long snapshotCreatedWaitTimeSec;
    }

    /**
     * Defaults to a wait of 0 seconds and strict true, so a restore is strict unless the caller
     * turns it off.
     */
    @ToString
    @EqualsAndHashCode
    class BackupConf implements Model {
        /**
         * 在生成快照时，等待主分片集合中的引擎完成的超时时间
         */
        @Getter
        @lombok.Setter
        long snapshotCreatedWaitTimeSec;

        /**
         * restore 时恢复的数据一致性
         */
        @Getter
        @lombok.Setter
        boolean strict = true;
    }

    /**
     * Reads the static mgr field of DefaultLemonEngine.MgrImpl, so all callers reach the registry
     * that field holds.
     */
    static LemonEngine.Mgr mgr() {
        return DefaultLemonEngine.MgrImpl.mgr;
    }


    /**
     * A plain statistics snapshot with Lombok getters and setters on every field. The version
     * fields start from the interface constants when an instance is created.
     */
    @ToString
    @lombok.Setter
    @Getter
    @EqualsAndHashCode
    class EngineStat implements Model {
        /**
         * These three fields have no private modifier, so they are package-visible as well as
         * exposed through the Lombok accessors.
         */
        int main = LemonEngine.main;
        int min = LemonEngine.min;
        int patch = LemonEngine.patch;
        private String engineFilePath;

        /// 合并与刷盘统计
        private long mergingQueueCount;
        private long mergingActiveCount;
        private long mergingSumCount;
        private long mergingCompletedCount;

        private long flushingQueueCount;
        private long flushingActiveCount;
        private long flushingSumCount;
        private long flushingCompletedCount;

        /// 存储空间统计

        private long diskTotalSpace;
        private long diskUsableSpace;
        private long diskUnallocatedSpace;


        /// 文件IO相关统计

        List<FileIO.ShardFileIO.ShardStat> shardStatList;
    }


    /**
     * Handed to the listener with every row so that the listener can stop a scan early by calling
     * cancel.
     */
    interface SearchContext {
        void cancel();
    }

    interface SearchListener {
        /**
         * Called once per visited row. The search comments state that key order is not guaranteed,
         * so a listener must not rely on rows arriving sorted.
         */
        void onRow(GetResult getResult, SearchContext context);
    }

    interface PutResult {
        boolean updated();

        boolean created();

        String key();

        long vcc();
    }

    interface GetResult {
        boolean exists();

        String key();

        Map<String, Object> value();

        long vcc();

        <T> T get(String path, Class<T> clazz);

        <T> T to(Class<T> modelClass);

        <T> T to(JSONAccessor.TypeReference<T> typeReference);

        long createdTimeMs();

        long updatedTimeMs();
    }

    interface DeleteResult {
        boolean exists();

        boolean deleted();

        String key();

        long vcc();
    }

    // cas

    interface CompareAndSet {
        /**
         * Receives the current state of the key, which may report exists() false, and must return
         * a Setter built from the given Operator: noop, update or delete.
         */
        Setter test(GetResult getResult, Operator operator);
    }

    interface Operator {
        Noop noop();

        Put update();

        Delete delete();
    }


    /**
     * Reports the outcome of a compare-and-set: updated and deleted carry the results of those
     * branches, and noop tells whether nothing was written.
     */
    interface CompareAndSetResult {
        PutResult updated();

        DeleteResult deleted();

        boolean noop();

        GetResult get();
    }

    /**
     * A marker type with no methods. Only its subtypes Noop, Put and Delete carry settings, and
     * test returns one of them.
     */
    interface Setter {

    }

    interface Noop extends Setter {
        /**
         * Returns a Noop so the flag can be chained directly onto operator.noop().
         */
        Noop thenGet(boolean thenGet);
    }

    interface Put extends Setter {
        /**
         * Sets the document to write and returns the Put so that thenGet can be chained after it.
         */
        Put data(Map<String, Object> data);

        Put thenGet(boolean thenGet);
    }

    interface Delete extends Setter {

    }

    /**
     * A String-keyed registry of engine instances, reached through LemonEngine.mgr().
     */
    interface Mgr {
        void add(String key, LemonEngine engine);

        void remove(String key);

        LemonEngine get(String key);

        List<String> list();
    }

    interface SegmentSeek {
        int segmentNum();

        String name();

        boolean sorted();

        boolean merged();

        GetResult first();

        GetResult last();
    }

    /**
     * Receives the name of a file through a callback, one call per file.
     */
    interface BackupCollector {
        void file(String fileName);
    }
}
