/*
 * Stores JSON-like maps by string key on top of SimpleShardFileIO. Each write turns the map into
 * JSON bytes and passes them to the shard layer with a meta map holding creation and update times;
 * each read turns the stored bytes back into a GetResultImpl. Put, append, delete, compareAndSet
 * and createKeyIfNotExists do their work inside groupLock.lock for the key, while reads, searches
 * and counts call the shard layer directly. Backups and dumps read from a snapshot view that is
 * released in a finally block. BackupMgrImpl records each backup run as rows in a separate meta
 * engine, which comes from a provider that must be registered first.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.kernel.shared.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLemonEngine implements LemonEngine {

  private static final Logger log = LoggerFactory.getLogger(DefaultLemonEngine.class);

  /**
   * Lock wait in seconds for every keyed write. The configured value, 30 when unset, is raised to
   * at least 30: a setting of 10 gives 30, and a setting of 60 gives 60.
   */
  static final int LOCK_TIMEOUT_SEC =
    Math.max(
      Config.ConfigPriority.option()
        .getInt(
          "shared.jdk8.module.vfile.lockTimeoutSec",
          Config.ConfigPriority.option().getInt("shared.jdk8.module.vfile.lockTimeoutSec", 30)),
      30);

  /**
   * Shard count used by defaultConf and as the Conf field default. The constructor reads the count
   * from Conf, so other counts are possible.
   */
  private static final int SHARD_COUNT = 3;
  static final int DEFAULT_SHARD_MEMORY_BUFFER_SIZE_MB = 128;

  /**
   * Holds all stored rows; every data operation, snapshot and shard statistic in this class goes
   * through it.
   */
  final SimpleShardFileIO shardFileIO;
  /**
   * Keyed lock group named after this class. The writing methods pass it the key, their task and
   * LOCK_TIMEOUT_SEC.
   */
  final Util.GroupLock groupLock = Util.groupLock(DefaultLemonEngine.class.getName());

  /**
   * Poll slice in ms for the fsync wait loops, never below 10. The same value is handed to the
   * shard layer as its WAL interval.
   */
  private final int walIntervalMs;

  /**
   * The base directory exactly as given. BackupMgrImpl derives the engine name and the marker row
   * name from it.
   */
  final String filePath;
  final BackupMgr backupMgr;

  /**
   * 默认配置的构造方法
   *
   * @param basePath 数据存放的目录
   */
  public DefaultLemonEngine(String basePath) {
    // A null Conf makes the main constructor use defaultConf(0, 0): three shards, no merge delay
    // and the 128 MB per-shard fallback.
    this(basePath, (Conf) null);
  }

  /**
   * 便捷构造方法，用于仅配置合并策略参数的场景
   *
   * @param basePath 数据存放的目录
   * @param delayStartMergeTimeMs 延迟启动合并的时间毫秒数
   */
  public DefaultLemonEngine(String basePath, int delayStartMergeTimeMs) {
    // A memory hint of 0 here falls back to 128 MB per shard, 384 MB in all with three shards.
    this(basePath, defaultConf(delayStartMergeTimeMs, 0));
  }

  /**
   * 便捷构造方法，配置延迟合并时间和内存缓冲区大小
   *
   * @param basePath 数据存放的目录
   * @param delayStartMergeTimeMs 延迟启动合并的时间毫秒数
   * @param memoryBufferSizeMb 内存缓冲区大小，单位：MB
   */
  public DefaultLemonEngine(String basePath, int delayStartMergeTimeMs, int memoryBufferSizeMb) {
    this(basePath, defaultConf(delayStartMergeTimeMs, memoryBufferSizeMb));
  }

  /**
   * Shared base for the convenience constructors and defaultMiniConf. walIntervalMs and the two
   * buffer percents keep their Conf field defaults of 100 ms, 30 and 70.
   */
  private static Conf defaultConf(int delayStartMergeTimeMs, int memoryBufferSizeMb) {
    Conf conf = new Conf();
    conf.setMemoryBufferSizeMb(memoryBufferSizeMb);
    conf.setWalBufferSizeMb(8);
    conf.setWalDiskSizeMb(32);
    conf.setSparseIfMinCount(10000);
    conf.setKeepMaxFileCountAtMerging(1);
    conf.setForceMergeIfMaxSkipCountAtMerging(1);
    conf.setDelayStartMergeTimeMs(delayStartMergeTimeMs);
    conf.setShardCount(SHARD_COUNT);
    return conf;
  }

  /**
   * Differs from defaultConf in a 16 MB WAL disk size, a sparse threshold of 1000, the merge
   * strategy OnlyMergeNoMerged, and buffer percents and shard count chosen by the caller.
   */
  @OnlyPrivate
  public static Conf defaultWALConf(
      int delayStartMergeTimeMs,
      int memoryBufferSizeMb,
      int maxDiskBufferPercent,
      int maxUncompressedBufferPercent,
      int shardCount) {
    Conf conf = new Conf();
    conf.setMemoryBufferSizeMb(memoryBufferSizeMb);
    conf.setWalBufferSizeMb(8);
    conf.setWalDiskSizeMb(16);
    conf.setSparseIfMinCount(1000);
    conf.setKeepMaxFileCountAtMerging(1);
    conf.setForceMergeIfMaxSkipCountAtMerging(1);
    conf.setDelayStartMergeTimeMs(delayStartMergeTimeMs);
    conf.setMergeStrategy("OnlyMergeNoMerged");
    conf.setMaxDiskBufferPercent(maxDiskBufferPercent);
    conf.setMaxUncompressedBufferPercent(maxUncompressedBufferPercent);
    conf.setShardCount(shardCount);
    return conf;
  }

  @OnlyPrivate
  public static Conf defaultMiniConf(
      int delayStartMergeTimeMs,
      int memoryBufferSizeMb,
      int maxDiskBufferPercent,
      int maxUncompressedBufferPercent,
      int shardCount) {
    // Starts from defaultConf, so its shard count of 3 holds only until the caller's count is set
    // below.
    Conf conf = defaultConf(delayStartMergeTimeMs, memoryBufferSizeMb);
    conf.setMaxDiskBufferPercent(maxDiskBufferPercent);
    conf.setMaxUncompressedBufferPercent(maxUncompressedBufferPercent);
    conf.setShardCount(shardCount);
    return conf;
  }

  /**
   * 高级构造方法，允许完全自定义各项配置参数
   *
   * @param basePath 数据存放的目录
   * @param conf 配置参数对象
   */
  public DefaultLemonEngine(String basePath, Conf conf) {
    if (conf == null) {
      conf = defaultConf(0, 0);
    }
    // An interval below 10 ms is raised: 5 becomes 10, and 100 stays 100. The result drives both
    // the shard WAL and the fsync waits in put0, delete and compareAndSet.
    walIntervalMs = Math.max(conf.getWalIntervalMs(), 10);
    SimpleShardFileIO.Conf shardConf = new SimpleShardFileIO.Conf();
    shardConf.setShardCount(conf.getShardCount());
    // The per-shard size is computed before logging, so the logged total already shows truncation
    // and the fallback. A hint of 0 with 3 shards logs 128 per shard and 384 in all.
    long mbs = memoryBufferSizeMbPerShard(conf.getMemoryBufferSizeMb(), conf.getShardCount());
    log.info(
        basePath
            + ", memory cache per shard: "
            + mbs
            + " mb, all memory cache: "
            + (mbs * shardConf.getShardCount())
            + ", user hint: "
            + conf.getMemoryBufferSizeMb());
    shardConf.setMemoryBufferSizeMb(mbs);
    shardConf.setAutoIncrement(false);
    shardConf.setSparseIfMinCount(conf.getSparseIfMinCount());
    shardConf.setForceMergeIfMaxSkipCountAtMerging(conf.getForceMergeIfMaxSkipCountAtMerging());
    shardConf.setKeepMaxFileCountAtMerging(conf.getKeepMaxFileCountAtMerging());
    shardConf.setWalDiskSizeMb(conf.getWalDiskSizeMb());
    shardConf.setWalBufferSizeMb(conf.getWalBufferSizeMb());
    shardConf.setWalIntervalMs(walIntervalMs);
    shardConf.setDelayStartMergeTimeMs(conf.getDelayStartMergeTimeMs());
    shardConf.setMergeStrategy(conf.getMergeStrategy());
    shardConf.setMaxDiskBufferPercent(conf.getMaxDiskBufferPercent());
    shardConf.setMaxUncompressedBufferPercent(conf.getMaxUncompressedBufferPercent());

    long startTimeMs = System.currentTimeMillis();
    this.filePath = basePath;
    // Built only after every setting has been copied into shardConf, so the shard layer starts
    // with the complete configuration.
    this.shardFileIO = new SimpleShardFileIO(basePath, shardConf);
    this.backupMgr = new BackupMgrImpl();
    log.info("ok , " + basePath + " , engine init , cost time: " + Util.costTime(startTimeMs));
  }

  /**
   * The user hint is a total in MB and is split evenly across shards. For example, 300 MB over 3
   * shards gives 100 MB each. Integer division truncates, so 2 MB over 3 shards gives 0. A value
   * of 0 or less falls back to DEFAULT_SHARD_MEMORY_BUFFER_SIZE_MB, 128 MB per shard, so the total
   * becomes 128 times the shard count.
   */
  private long memoryBufferSizeMbPerShard(long memoryBufferSizeMb, int shardCount) {
    // Long division: 301 MB over 3 shards gives 100 each and drops 1 MB. A positive hint with
    // shardCount 0 throws ArithmeticException.
    if (memoryBufferSizeMb > 0) return memoryBufferSizeMb / shardCount;
    return DEFAULT_SHARD_MEMORY_BUFFER_SIZE_MB;
  }

  @Override
  public PutResult put(String key, Map<String,Object> data) {
    // The key itself becomes the route through Options.fromRoute, which is the same default that
    // get, delete and exists use.
    return put(key,data,Options.fromRoute(key));
  }

  @Override
  public PutResult put(String key, Map<String,Object> data, Options options) {
    // put0 runs as the task passed to groupLock.lock for this key, so the old-row read and the
    // write happen within one lock call.
    return groupLock.lock(key, new Callable<PutResult>() {
      @Override
      public PutResult call() throws Exception {
        return put0(key, data, options, false);
      }
    }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
  }

  @Override
  public PutResult append(String key, Map<String,Object> data) {
    return append(key,data,Options.fromRoute(key));
  }

  /**
   * Shared by put, append and createKeyIfNotExists, each of which calls it from inside the key's
   * lock task. The old row is read and then overwritten with no further locking here.
   */
  private PutResultImpl put0(String key, Map<String, Object> data, Options options, boolean append) {
    FileIO.ShardFileIO.Options shardOptions = FileIO.ShardFileIO.Options.fromRoute(options.getRoute());
    FileIO.FileGetResult fileGetResult;
    if (append) {
      fileGetResult = shardFileIO.getForEngine0(key,shardOptions,true);
    } else {
      fileGetResult = shardFileIO.getForEngine0(key, shardOptions, false);
    }
    Map<String, Object> finalData;
    // Append merges at the top level only: old {a:1, b:2} plus {b:3} gives {a:1, b:3}. With no old
    // row, or for a plain put, the given map is written as is, so a put replaces every field.
    if (append && fileGetResult != null) {
      finalData = JSONAccessor.impl().read(fileGetResult.data(), Map.class);
      finalData.putAll(data);
    }else {
      finalData = data;
    }

    // Meta from the old row is reused, so c, the first write time, survives later puts and
    // appends, while u is set to now on every write. createdTimeMs and updatedTimeMs read these
    // two entries.
    Map<String, Object> meta = fileGetResult != null && fileGetResult.meta() != null ? fileGetResult.meta() : new HashMap<>();
    long ts = System.currentTimeMillis();
    if (!meta.containsKey("c")) meta.put("c", ts);
    meta.put("u", ts);

    // The merged map becomes JSON bytes here; the shard layer stores only bytes and meta.
    FileIO.FilePutResult putResult = shardFileIO.put(key, meta, JSONAccessor.impl().formatAsBytes(finalData), shardOptions);

    // Retries in walIntervalMs slices until fsync is confirmed, with no upper bound. An interrupt
    // is remembered and the flag set again once the wait ends, so the caller cannot abort the wait
    // by interrupting (the same below in delete and compareAndSet).
    if (options.waitFsync) {
      boolean interrupted = false;
      while (true) {
        try {
          if (putResult.awaitFsync(walIntervalMs, TimeUnit.MILLISECONDS)) break;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
    }
    // updated is true only when an old row existed and the new vcc is larger; created is true only
    // when no row existed. For example, old vcc 5 and new vcc 6 give updated true and created
    // false, and no old row gives updated false and created true.
    return new PutResultImpl(key, putResult.vcc(), fileGetResult != null && putResult.vcc() > fileGetResult.vcc(), fileGetResult == null);
  }

  @Override
  public PutResult append(String key, Map<String,Object> data, Options options) {
    return groupLock.lock(key, new Callable<PutResult>() {
      @Override
      public PutResult call() throws Exception {
        // Append takes the same keyed lock as put, so both go through groupLock with the same key.
        return put0(key, data, options, true);
      }
    }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
  }

  @Override
  public GetResult get(String key) {
    return get(key,Options.fromRoute(key));
  }

  @Override
  public GetResult get(String key, Options options) {
    FileIO.ShardFileIO.Options shardOptions = FileIO.ShardFileIO.Options.fromRoute(options.getRoute());
    FileIO.FileGetResult fileGetResult = shardFileIO.get(key, shardOptions);
    // A missing key gives exists false, vcc -1 and null value and meta, so get(path, clazz) on it
    // returns null and createdTimeMs returns -1.
    if (fileGetResult == null) return new GetResultImpl(false, key, -1, null, null);
    return new GetResultImpl(true, key, fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
  }

  @Override
  public boolean exists(String key) {
    return exists(key,Options.fromRoute(key));
  }

  @Override
  public boolean exists(String key, Options options) {
    FileIO.ShardFileIO.Options shardOptions = FileIO.ShardFileIO.Options.fromRoute(options.getRoute());
    // Uses the same lookup as put0 rather than shardFileIO.get, and takes no lock, so the answer
    // can be outdated by the time the caller acts on it.
    FileIO.FileGetResult fileGetResult = shardFileIO.getForEngine0(key,shardOptions,false);
    return fileGetResult != null;
  }

  @Override
  public DeleteResult delete(String key) {
    return delete(key,Options.fromRoute(key));
  }

  @Override
  public DeleteResult delete(String key, Options options) {
    return groupLock.lock(key, new Callable<DeleteResult>() {
      @Override
      public DeleteResult call() throws Exception {
        FileIO.ShardFileIO.Options shardOptions = FileIO.ShardFileIO.Options.fromRoute(options.getRoute());
        // The row is read before the delete only to report whether the key existed; both calls run
        // inside the key's lock task.
        FileIO.FileGetResult fileGetResult = shardFileIO.get(key, shardOptions);
        FileIO.FileDeleteResult fileDeleteResult = shardFileIO.delete(key, shardOptions);
        if (options.waitFsync) {
          boolean interrupted = false;
          while (true) {
            try {
              if (fileDeleteResult.awaitFsync(walIntervalMs, TimeUnit.MILLISECONDS)) break;
            } catch (InterruptedException e) {
              interrupted = true;
            }
          }
          if (interrupted) Thread.currentThread().interrupt();
        }
        if (fileGetResult == null) {
          // deleted follows the shard layer's vcc alone, where any positive vcc counts as deleted.
          // exists reports whether a row was found just before.
          return new DeleteResultImpl(false, fileDeleteResult.vcc() > 0, key, fileDeleteResult.vcc());
        }
        return new DeleteResultImpl(true, fileDeleteResult.vcc() > 0, key, fileDeleteResult.vcc());
      }
    }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
  }

  @Override
  public CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet) {
    return compareAndSet(key,compareAndSet,Options.fromRoute(key));
  }

  @Override
  public CompareAndSetResult compareAndSet(String key, CompareAndSet compareAndSet, Options options) {
    // The whole read, decide and write sequence runs inside the key's lock task, with the shard
    // layer's own compareAndSet nested in it.
    return groupLock.lock(key, new Callable<CompareAndSetResult>() {
      @Override
      public CompareAndSetResult call() throws Exception {
        FileIO.ShardFileIO.Options shardOptions = FileIO.ShardFileIO.Options.fromRoute(options.getRoute());
        // The shard layer calls test with the current row. The user callback sees that row as a
        // GetResultImpl and returns a Setter, which is translated here into the shard layer's own
        // setter.
        FileIO.CompareAndSetResult compareAndSetResult = shardFileIO.compareAndSet(key, new FileIO.CompareAndSet() {
          @Override
          public FileIO.Setter test(FileIO.FileGetResult fileGetResult, FileIO.Operator operator) {
            // The row is always wrapped with exists true.
            GetResultImpl getResult = new GetResultImpl(true, key, fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
            // Each call gets a fresh OperatorImpl. The branches below cast to NoopImpl and
            // PutImpl, so the setters returned must come from that operator.
            Setter setter = compareAndSet.test(getResult, new OperatorImpl());
            if (setter instanceof Noop) {
              return operator.noop().thenGet(((NoopImpl) setter).isThenGet());
            }
            if (setter instanceof Delete) {
              return operator.delete();
            }
            if (setter instanceof Put) {
              PutImpl put = (PutImpl) setter;
              // Same timestamp rule as put0: c is kept if present, and u is set to now.
              Map<String, Object> meta = getResult.meta == null ? new HashMap<>() : getResult.meta;
              long ts = System.currentTimeMillis();
              if (!meta.containsKey("c")) meta.put("c", ts);
              meta.put("u", ts);
              Map<String, Object> data = put.getData();
              //补全历史数据
              Map<String, Object> preData = getResult.value();
              // The update is a merge like append, so old fields not named in the Put stay. Old
              // {n:1, tag:x} with Put {n:2} stores {n:2, tag:x}.
              preData.putAll(data);
              return operator.update().meta(meta).data(JSONAccessor.impl().formatAsBytes(preData)).thenGet(put.isThenGet());
            }
            // Any other Setter type aborts the whole operation with DBOpeException.
            throw DBOpeException.from("setter is not supported");
          }
        } , shardOptions);
        // Noop returns no put and no delete result; with thenGet it hands back the row the layer
        // below read.
        FileIO.FileGetResult fileGetResult = compareAndSetResult.get();
        // Built before branching, but only the noop and update results pass it back to the caller.
        GetResultImpl thenGetResult = fileGetResult == null ? null: new GetResultImpl(true, key, fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
        if (compareAndSetResult.noop()) return new CompareAndSetResultImpl(null, null, thenGetResult);
        FileIO.FilePutResult filePutResult = compareAndSetResult.updated();
        if (filePutResult != null) {
          if (options.waitFsync) {
            boolean interrupted = false;
            while (true) {
              try {
                if (filePutResult.awaitFsync(walIntervalMs, TimeUnit.MILLISECONDS)) break;
              } catch (InterruptedException e) {
                interrupted = true;
              }
            }
            if (interrupted) Thread.currentThread().interrupt();
          }
          // An update here always reports updated true and created false, whatever the vcc values
          // are.
          return new CompareAndSetResultImpl(new PutResultImpl(key, filePutResult.vcc(), true, false), null, thenGetResult);
        }
        FileIO.FileDeleteResult fileDeleteResult = compareAndSetResult.deleted();
        if (fileDeleteResult != null) {
          if (options.waitFsync) {
            boolean interrupted = false;
            while (true) {
              try {
                if (fileDeleteResult.awaitFsync(walIntervalMs, TimeUnit.MILLISECONDS)) break;
              } catch (InterruptedException e) {
                interrupted = true;
              }
            }
            if (interrupted) Thread.currentThread().interrupt();
          }
          // The delete result reports both exists and deleted as true, and no get result is
          // returned with it.
          return new CompareAndSetResultImpl(null, new DeleteResultImpl(true, true, key, fileDeleteResult.vcc()), null);
        }
        throw DBOpeException.from("compareAndSet error, never reach code???");
      }
    }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
  }

  @Override
  public void search(SearchListener searchListener) {
    // No route is given, so the Options are built from null.
    search(searchListener,Options.fromRoute(null));
  }

  @Override
  public void search(SearchListener searchListener, Options options) {
    // One context serves every row of this search. Once the listener calls cancel, the shard-level
    // search is cancelled after that row returns.
    SearchContextImpl sc = new SearchContextImpl();
    shardFileIO.search((fileGetResult, searchContext) -> {
      GetResultImpl getResult = new GetResultImpl(true, fileGetResult.key(), fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
      searchListener.onRow(getResult, sc);
      if (sc.cancelled) searchContext.cancel();
    } ,FileIO.ShardFileIO.Options.fromRoute(options.getRoute()));
  }

  @Override
  public List<GetResult> searchAfter(String key, boolean inclusive, int n) {
    // k -> true accepts every key, so only n and the starting key shape the result.
    return searchAfter(key, inclusive, n, k -> true);
  }

  @Override
  public List<GetResult> searchAfter(String key, boolean inclusive, int n, Predicate<String> predicate) {
    return searchAfter(key, inclusive, n, predicate, Options.fromRoute(null));
  }

  @Override
  public List<GetResult> searchAfter(
      String key, boolean inclusive, int n, Options options) {
    return searchAfter(key, inclusive, n, k -> true, options);
  }

  @Override
  public List<GetResult> searchAfter(
      String key, boolean inclusive, int n, Predicate<String> predicate, Options options) {
    List<FileIO.FileGetResult> resultList = shardFileIO.searchAfter(
        key, inclusive, n, predicate, FileIO.ShardFileIO.Options.fromRoute(options.getRoute()));
    // Rows are converted one by one, in the order the shard layer returns them, into a new list.
    return resultList.stream()
        .map(
            fileGetResult ->
                new GetResultImpl(
                    true,
                    fileGetResult.key(),
                    fileGetResult.vcc(),
                    JSONAccessor.impl().read(fileGetResult.data()),
                    fileGetResult.meta()))
        .collect(Collectors.toList());
  }

  @Override
  public List<GetResult> searchBefore(String key, boolean inclusive, int n) {
    return searchBefore(key, inclusive, n, k -> true);
  }

  @Override
  public List<GetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate) {
    return searchBefore(key, inclusive, n, predicate, Options.fromRoute(null));
  }

  @Override
  public List<GetResult> searchBefore(String key, boolean inclusive, int n, Options options) {
    return searchBefore(key, inclusive, n, k -> true, options);
  }

  @Override
  public List<GetResult> searchBefore(String key, boolean inclusive, int n, Predicate<String> predicate, Options options) {
    List<FileIO.FileGetResult> resultList =
        shardFileIO.searchBefore(
            key, inclusive, n, predicate, FileIO.ShardFileIO.Options.fromRoute(options.getRoute()));
    return resultList.stream()
        .map(
            fileGetResult ->
                new GetResultImpl(
                    true,
                    fileGetResult.key(),
                    fileGetResult.vcc(),
                    JSONAccessor.impl().read(fileGetResult.data()),
                    fileGetResult.meta()))
        .collect(Collectors.toList());
  }

  @Override
  public List<GetResult> top(int n) {
    return top(n,Options.fromRoute(null));
  }

  @Override
  public List<GetResult> tail(int n) {
    return tail(n,Options.fromRoute(null));
  }

  @Override
  public List<GetResult> top(int n, Options options) {
    List<FileIO.FileGetResult> resultList = shardFileIO.top(n, FileIO.ShardFileIO.Options.fromRoute(options.getRoute()));
    return resultList.stream()
        .map(
            fileGetResult ->
                new GetResultImpl(
                    true,
                    fileGetResult.key(),
                    fileGetResult.vcc(),
                    JSONAccessor.impl().read(fileGetResult.data()),
                    fileGetResult.meta()))
        .collect(Collectors.toList());
  }

  @Override
  public List<GetResult> tail(int n, Options options) {
    List<FileIO.FileGetResult> resultList = shardFileIO.tail(n, FileIO.ShardFileIO.Options.fromRoute(options.getRoute()));
    return resultList.stream()
        .map(fileGetResult -> {
          Map map = null;
          try {
            map = JSONAccessor.impl().read(fileGetResult.data());
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
          }
          return new GetResultImpl(
              true,
              fileGetResult.key(),
              fileGetResult.vcc(),
              map,
              fileGetResult.meta());
        })
        .collect(Collectors.toList());
  }

  @Override
  public int count() {
    return shardFileIO.count();
  }

  @Override
  public int estimatedCount() {
    return shardFileIO.estimatedCount();
  }

  @Override
  public void close() throws Exception {
    shardFileIO.close();
  }

  @OnlyTest
  @OnlyPrivate
  public void merge() {
    shardFileIO.merge();
  }

  @OnlyTest
  @OnlyPrivate
  public void forceMerge2One() {
    shardFileIO.forceMerge2One();
  }

  @Override
  public void pretty(OutputStreamWriter outputStreamWriter) {
    // Writes the shard layer's disk file statistics to the writer without flushing it. dump0
    // flushes after its own call.
    shardFileIO.diskFileStat().pretty(outputStreamWriter);
  }

  @Override
  public void dump(SearchListener searchListener) {
    DumpConf dumpConf = new DumpConf();
    // Integer.MAX_VALUE seconds lets the default dump wait for its snapshot with no practical
    // limit.
    dumpConf.setSnapshotCreatedWaitTimeSec(Integer.MAX_VALUE);
    dump(searchListener, dumpConf);
  }

  @Override
  public void dump(SearchListener searchListener, DumpConf dumpConf) {
    dump0(dumpConf, searchListener, null);
  }

  /**
   * Allows only one backup per engine instance at a time. A second caller waits for the lock and
   * can be interrupted while waiting.
   */
  private final ReentrantLock mutexLock = new ReentrantLock();

  @Override
  public void backup(String targetPath, String dataPath, BackupConf backupConf) {
    try {
      // lockInterruptibly lets the wait end on interrupt. The flag is set again before
      // DBOpeException is thrown, so callers still see it.
      mutexLock.lockInterruptibly();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw DBOpeException.from(e);
    }
    try {
      final long startTimeMs = System.currentTimeMillis();
      // Strict mode requires both directories to be missing or empty before anything is copied.
      if (backupConf.isStrict()) {
        checkPathMustBeEmpty(targetPath);
        checkPathMustBeEmpty(dataPath);
      }
      SimpleShardFileIO.ReadView snapshotReadView = null;
      List<String> filePathList = new ArrayList<>();
      try {
        // The snapshot fixes which files are copied. It passes true here, while dump0 passes
        // false.
        snapshotReadView = shardFileIO.snapshot(backupConf.snapshotCreatedWaitTimeSec, true);
        // Every file the snapshot copies is recorded, and the list becomes the body of the .ok or
        // .error manifest.
        BackupCollector backupCollector = new BackupCollector() {
          @Override
          public void file(String filePath) {
            filePathList.add(filePath);
          }
        };
        snapshotReadView.backup(targetPath, dataPath, backupCollector);
        // Verification runs only when the target and data paths are the same string, as they are
        // in the two-argument backup.
        if (targetPath.equals(dataPath)) {
          Verify.verifyOnlyFileMeta(targetPath);
        }
        filePathList.add("---------------------------------------");
        filePathList.add(Util.costTime(startTimeMs));
        try {
          // The manifest name comes from the current time, as backup-yyyyMMddHHmmss.ok. It holds
          // the copied paths, a separator line and the elapsed time, joined by CRLF.
          File file = new File(targetPath + "/backup-" + Util.formatTime(LocalDateTime.now(), "yyyyMMddHHmmss") + ".ok");
          Util.writeAtomic(file, Util.utf8(String.join("\r\n", filePathList)));
        } catch (IOException e) {
          throw DBOpeException.from(e);
        }
      } catch (Throwable e) {
        log.error(e.getMessage(), e);
        filePathList.addAll(Util.errorStackList(e));
        try {
          File file = new File(targetPath + "/backup-" + Util.formatTime(LocalDateTime.now(), "yyyyMMddHHmmss") + ".error");
          Util.writeAtomic(file, Util.utf8(String.join("\r\n", filePathList)));
        } catch (IOException e1) {
          log.error(e1.getMessage(), e1);
        }
        throw Util.convert2RuntimeException(e);
      } finally {
        // The snapshot is released on every path. An exception from the release is thrown from
        // finally and replaces any earlier one.
        if (snapshotReadView != null) {
          try {
            snapshotReadView.releaseSnapshot();
          } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw Util.convert2RuntimeException(e);
          }
        }
      }
    } finally {
      // Released after the snapshot, so the next backup can only start once this snapshot is gone.
      mutexLock.unlock();
    }
  }

  /**
   * A missing path passes. An existing path must be a directory whose listing succeeds and is
   * empty; each failure throws DBOpeException naming the path.
   */
  private static void checkPathMustBeEmpty(String targetPath) {
    File target = new File(targetPath);
    if (target.exists()) {
      if (!target.isDirectory()) {
        throw DBOpeException.from("target path must be a directory: " + targetPath);
      }
      String[] children = target.list();
      if (children == null) {
        throw DBOpeException.from("failed to list target path: " + targetPath);
      }
      if (children.length != 0) {
        throw DBOpeException.from("target path must be empty: " + targetPath);
      }
    }
  }

  @Override
  public void backup(String targetPath, BackupConf backupConf) {
    // Target and data path are the same, so backup also runs Verify.verifyOnlyFileMeta on the
    // directory.
    backup(targetPath,targetPath,backupConf);
  }

  @Override
  public EngineStat stat() {
    EngineStat engineStat = new EngineStat();
    engineStat.setEngineFilePath(filePath);
    engineStat.setShardStatList(shardFileIO.stat());
    // The executors are static fields of LayeredFileIO, so these figures cover every engine in the
    // JVM, not just this one. They are filled only when the executors are ThreadPoolExecutor
    // instances.
    if (LayeredFileIO.mergeExecutor instanceof ThreadPoolExecutor) {
      ThreadPoolExecutor executor = (ThreadPoolExecutor) LayeredFileIO.mergeExecutor;
      // The not-done count includes running tasks: 10 submitted, 7 completed and 2 active give a
      // queue count of 3. ThreadPoolExecutor reports these counts as approximate.
      long submittedNotDone = executor.getTaskCount() - executor.getCompletedTaskCount();
      engineStat.setMergingQueueCount(submittedNotDone);
      engineStat.setMergingActiveCount(executor.getActiveCount());
      engineStat.setMergingSumCount(executor.getTaskCount());
      engineStat.setMergingCompletedCount(executor.getCompletedTaskCount());
    }
    if (LayeredFileIO.flushExecutor instanceof ThreadPoolExecutor) {
      ThreadPoolExecutor executor = (ThreadPoolExecutor) LayeredFileIO.flushExecutor;
      long submittedNotDone = executor.getTaskCount() - executor.getCompletedTaskCount();
      engineStat.setFlushingQueueCount(submittedNotDone);
      engineStat.setFlushingActiveCount(executor.getActiveCount());
      engineStat.setFlushingSumCount(executor.getTaskCount());
      engineStat.setFlushingCompletedCount(executor.getCompletedTaskCount());
    }
    try {
      // Disk figures come from the file store that holds the shard base path. Usable space is the
      // part available to this JVM, so it can be less than unallocated space.
      FileStore fs = Files.getFileStore(new File(shardFileIO.basePath).toPath());
      long total = fs.getTotalSpace();
      long free = fs.getUnallocatedSpace();
      long usable = fs.getUsableSpace();
      engineStat.setDiskTotalSpace(total);
      engineStat.setDiskUsableSpace(usable);
      engineStat.setDiskUnallocatedSpace(free);
      return engineStat;
    } catch (Exception e) {
      log.error(e.getMessage(),e);
      throw DBOpeException.from(e);
    }
  }

  @Override
  public Long increment(String key, String incrementKey, long v) {
    // A missing key is first created empty; then runs inside compareAndSet under the key lock. A
    // missing or null field counts as 0. The sum uses long addition with no overflow check, so it
    // wraps silently. Only the first field's new value is returned.
    createKeyIfNotExists(key, new HashMap<>());
    CompareAndSetResult compareAndSetResult = compareAndSet(key, new CompareAndSet() {
      @Override
      public Setter test(GetResult getResult, Operator operator) {
        Long value = getResult.get(incrementKey, Long.class);
        // Only the named field is sent, and compareAndSet merges it into the old row.
        // thenGet(true) asks for the updated row, which the return line reads.
        return operator.update().data(Util.mapOf(incrementKey, Util.convert2Self(value, 0L) + v)).thenGet(true);
      }
    });
    // get() returns the row after the update, so a field at 5 incremented by 2 returns 7.
    return compareAndSetResult.get().get(incrementKey, Long.class);
  }

  @Override
  public Long increment(String key, String incrementKey, long v, String incrementKey2, long v2) {
    // Both sums are written in one update within one lock task, so they change together. Only the
    // first field's new value is returned.
    createKeyIfNotExists(key, new HashMap<>());
    CompareAndSetResult compareAndSetResult = compareAndSet(key, new CompareAndSet() {
      @Override
      public Setter test(GetResult getResult, Operator operator) {
        Long value = getResult.get(incrementKey, Long.class);
        Long value2 = getResult.get(incrementKey2, Long.class);
        return operator.update().data(Util.mapOf(
            incrementKey,Util.convert2Self(value, 0L) + v,
            incrementKey2,Util.convert2Self(value2, 0L) + v2
        )).thenGet(true);
      }
    });
    return compareAndSetResult.get().get(incrementKey, Long.class);
  }

  @Override
  public Long increment(
      String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3) {
    // Three-field form with the same rules: all three sums are stored together, and only
    // incrementKey's new value is returned.
    createKeyIfNotExists(key, new HashMap<>());
    CompareAndSetResult compareAndSetResult = compareAndSet(key, new CompareAndSet() {
      @Override
      public Setter test(GetResult getResult, Operator operator) {
        Long value = getResult.get(incrementKey, Long.class);
        Long value2 = getResult.get(incrementKey2, Long.class);
        Long value3 = getResult.get(incrementKey3, Long.class);
        return operator.update().data(Util.mapOf(
            incrementKey,Util.convert2Self(value, 0L) + v,
            incrementKey2,Util.convert2Self(value2, 0L) + v2,
            incrementKey3,Util.convert2Self(value3, 0L) + v3
        )).thenGet(true);
      }
    });
    return compareAndSetResult.get().get(incrementKey, Long.class);
  }

  @Override
  public Long increment(
      String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3, String incrementKey4, long v4) {
    // Four-field form; same merge and return rules as above.
    createKeyIfNotExists(key, new HashMap<>());
    CompareAndSetResult compareAndSetResult = compareAndSet(key, new CompareAndSet() {
      @Override
      public Setter test(GetResult getResult, Operator operator) {
        Long value = getResult.get(incrementKey, Long.class);
        Long value2 = getResult.get(incrementKey2, Long.class);
        Long value3 = getResult.get(incrementKey3, Long.class);
        Long value4 = getResult.get(incrementKey4, Long.class);
        return operator.update().data(Util.mapOf(
            incrementKey,Util.convert2Self(value, 0L) + v,
            incrementKey2,Util.convert2Self(value2, 0L) + v2,
            incrementKey3,Util.convert2Self(value3, 0L) + v3,
            incrementKey4,Util.convert2Self(value4, 0L) + v4
        )).thenGet(true);
      }
    });
    return compareAndSetResult.get().get(incrementKey, Long.class);
  }

  @Override
  public Long increment(
      String key, String incrementKey, long v, String incrementKey2, long v2, String incrementKey3, long v3, String incrementKey4, long v4, String incrementKey5, long v5) {
    // Five-field form; same merge and return rules as above.
    createKeyIfNotExists(key, new HashMap<>());
    CompareAndSetResult compareAndSetResult = compareAndSet(key, new CompareAndSet() {
      @Override
      public Setter test(GetResult getResult, Operator operator) {
        Long value = getResult.get(incrementKey, Long.class);
        Long value2 = getResult.get(incrementKey2, Long.class);
        Long value3 = getResult.get(incrementKey3, Long.class);
        Long value4 = getResult.get(incrementKey4, Long.class);
        Long value5 = getResult.get(incrementKey5, Long.class);
        return operator.update().data(Util.mapOf(
            incrementKey,Util.convert2Self(value, 0L) + v,
            incrementKey2,Util.convert2Self(value2, 0L) + v2,
            incrementKey3,Util.convert2Self(value3, 0L) + v3,
            incrementKey4,Util.convert2Self(value4, 0L) + v4,
            incrementKey5,Util.convert2Self(value5, 0L) + v5
        )).thenGet(true);
      }
    });
    return compareAndSetResult.get().get(incrementKey, Long.class);
  }

  @Override
  public boolean createKeyIfNotExists(String key, Map<String, Object> data) {
    return createKeyIfNotExists(key, data, Options.fromRoute(key));
  }

  @Override
  public boolean createKeyIfNotExists(String key, Map<String, Object> data, Options options) {
    // The first check runs without the lock, so an existing key costs no lock. The check is
    // repeated under the lock because another writer can create the key in between.
    if (exists(key, options)) return false;
    return groupLock.lock(key, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        if (exists(key, options)) return false;
        PutResultImpl putResult = put0(key, data, options,false);
        // created is true here, because the key was just found missing inside the lock task.
        return putResult.created();
      }
    }, LOCK_TIMEOUT_SEC, TimeUnit.SECONDS);
  }

  @Override
  public String filePath() {
    return filePath;
  }

  @Override
  public BackupMgr backupMgr() {
    return backupMgr;
  }

  private void dump0(DumpConf dumpConf, SearchListener searchListener, DumpStatListener dumpStatListener) {
    SimpleShardFileIO.ReadView snapshotReadView = null;
    try {
      snapshotReadView = shardFileIO.snapshot(dumpConf.snapshotCreatedWaitTimeSec, false);
      // One context covers every row, as in search; a cancel stops the snapshot scan after the
      // current row.
      SearchContextImpl sc = new SearchContextImpl();
      snapshotReadView.search((fileGetResult, searchContext) -> {
        GetResultImpl getResult = new GetResultImpl(
            true,
            fileGetResult.key(),
            fileGetResult.vcc(),
            JSONAccessor.impl().read(fileGetResult.data()),
            fileGetResult.meta()
        );
        searchListener.onRow(getResult, sc);
        if (sc.isCancelled()) searchContext.cancel();
      });
      // Statistics are gathered only when a stat listener is passed. The count and the pretty text
      // come from the same snapshot as the rows.
      if (dumpStatListener != null) {
        dumpStatListener.onCount(snapshotReadView.count());
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
          // The writer is flushed before the buffer is read, because OutputStreamWriter holds
          // characters until it is flushed.
          OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
          snapshotReadView.diskFileStat().pretty(outputStreamWriter);
          outputStreamWriter.flush();
          dumpStatListener.onDiskFileStat(Util.utf8(byteArrayOutputStream.toByteArray()));
        }
      }
    } catch (Throwable e) {
      log.error(e.getMessage(),e);
      throw Util.convert2RuntimeException(e);
    } finally {
      if (snapshotReadView != null) {
        try {
          snapshotReadView.releaseSnapshot();
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          throw Util.convert2RuntimeException(e);
        }
      }
    }
  }


  @OnlyTest
  @OnlyPrivate
  void dump(SearchListener searchListener, DumpStatListener dumpStatListener, DumpConf dumpConf) {
    dump0(dumpConf,searchListener,dumpStatListener);
  }

  @OnlyTest
  @OnlyPrivate
  public interface DumpStatListener {
    void onCount(int count);
    void onDiskFileStat(String diskFileStat);
  }

  @OnlyPrivate
  public FileIO.ShardFileIO.DeleteFirstSegmentResult deleteFirstSegment(Predicate<SegmentSeek> predicate) {
    return shardFileIO.deleteFirstSegment(new Predicate<FileIO.SegmentSeek>() {
      @Override
      public boolean test(FileIO.SegmentSeek segmentSeek) {
        SegmentSeek ss = new SegmentSeekImpl(segmentSeek);
        return predicate.test(ss);
      }
    });
  }

  /**
   * Immutable result returned by put, append and createKeyIfNotExists, and by updates made through
   * compareAndSet.
   */
  static class PutResultImpl implements PutResult {

    final String key;
    final long vcc;
    final boolean updated;
    final boolean created;

    public PutResultImpl(String key, long vcc, boolean updated, boolean created) {
      this.key = key;
      this.vcc = vcc;
      this.updated = updated;
      this.created = created;
    }

    @Override
    public boolean updated() {
      return updated;
    }

    @Override
    public boolean created() {
      return created;
    }

    @Override
    public String key() {
      return key;
    }

    @Override
    public long vcc() {
      return vcc;
    }
  }

  /**
   * Wraps one decoded row. The value and meta maps are stored as the references passed in.
   */
  static class GetResultImpl implements GetResult {

    /** true, exists. false, not exists */
    final boolean exists;

    final String key;
    final long vcc;
    final Map<String, Object> value;
    final Map<String, Object> meta;

    public GetResultImpl(boolean exists, String key, long vcc, Map<String, Object> value,Map<String, Object> meta) {
      this.exists = exists;
      this.key = key;
      this.vcc = vcc;
      this.value = value;
      this.meta = meta;
    }

    @Override
    public boolean exists() {
      return exists;
    }

    @Override
    public String key() {
      return key;
    }

    @Override
    public Map<String, Object> value() {
      return value;
    }

    @Override
    public long vcc() {
      return vcc;
    }

    /**
     * Compiled path cache shared by every GetResultImpl. Once it holds more than 100000 paths it
     * is cleared completely before the next lookup, which keeps its size bounded.
     */
    static final Map<String, Util.JSONMapAccessor.MapPath> mapPathMap = new ConcurrentHashMap<>();
    static final Function<String, Util.JSONMapAccessor.MapPath> pathFunction =
        s -> {
          if (mapPathMap.size() > 100000) mapPathMap.clear();
          return mapPathMap.computeIfAbsent(s, Util.JSONMapAccessor::compile);
        };

    @Override
    public <T> T get(String path, Class<T> clazz) {
      // A missing row answers null for every path, and a missing path on an existing row also
      // gives null.
      if (!exists()) return null;
      Util.JSONMapAccessor.GetResult getResult = Util.jsonGet(value(), path, pathFunction);
      if (getResult.exists()) {
        Object v = getResult.value();
        // Stored numbers can arrive as Integer, Long or Double, so the branches below convert them
        // to the requested boxed type. A value of any other type goes to clazz.cast, which throws
        // ClassCastException on a mismatch.
        if (clazz == String.class) {
          return clazz.cast(Util.convert2String(v));
        }else if (clazz == Long.class) {
          if (v instanceof Integer){
            return clazz.cast(Util.convert2Long(v, null));
          }else {
            return clazz.cast(v);
          }
        }else if (clazz == Short.class) {
          // Narrowing happens only within range: 300 read as Short gives 300, while 40000 is not
          // converted and clazz.cast then throws ClassCastException.
          if (v instanceof Integer && (Integer)v <= Short.MAX_VALUE && (Integer)v >= Short.MIN_VALUE) {
            return clazz.cast(Util.convert2Short(v, null));
          }else {
            return clazz.cast(v);
          }
        }
        else if (clazz == Byte.class) {
          if (v instanceof Integer && (Integer)v <= Byte.MAX_VALUE && (Integer)v >= Byte.MIN_VALUE) {
            return clazz.cast(Util.convert2Byte(v, null));
          }else {
            return clazz.cast(v);
          }
        }else if (clazz == Float.class) {
          if (v instanceof Integer) {
            return clazz.cast(Util.convert2Float(v, null));
          }else if (v instanceof Long) {
            return clazz.cast(Util.convert2Float(v, null));
          }else if (v instanceof Double && (Double)v <= Float.MAX_VALUE && (Double)v >= -Float.MAX_VALUE) {
            return clazz.cast(Util.convert2Float(v, null));
          } else{
            return clazz.cast(v);
          }
        }else if (clazz == Double.class) {
          // Integer and Long widen to Double, so 7 gives 7.0.
          if (v instanceof Integer) {
            return clazz.cast(Util.convert2Double(v, null));
          } else if (v instanceof Long) {
            return clazz.cast(Util.convert2Double(v, null));
          }
          return clazz.cast(v);
        }
        else {
          return clazz.cast(v);
        }
      }
      return null;
    }

    @Override
    public <T> T to(Class<T> clazz) {
      // Round-trips through JSON text, so the target type is filled by the JSON library's mapping
      // rules.
      return JSONAccessor.impl().read(JSONAccessor.impl().format(value()), clazz);
    }

    @Override
    public <T> T to(JSONAccessor.TypeReference<T> typeReference) {
      return JSONAccessor.impl().read(JSONAccessor.impl().format(value()), typeReference);
    }

    @Override
    public long createdTimeMs() {
      // Returns -1 when there is no meta. Rows written by put0 or by a compareAndSet update carry
      // both c and u.
      return meta == null ? -1 : (long) meta.get("c");
    }

    @Override
    public long updatedTimeMs() {
      return meta == null ? -1 : (long) meta.get("u");
    }
  }

  static class DeleteResultImpl implements DeleteResult {

    /**
     * exists tells whether the key was present just before the delete; deleted follows the shard
     * layer's vcc.
     */
    final boolean exists;
    final boolean deleted;
    final String key;
    final long vcc;

    public DeleteResultImpl(boolean exists, boolean deleted, String key, long vcc) {
      this.exists = exists;
      this.deleted = deleted;
      this.key = key;
      this.vcc = vcc;
    }

    @Override
    public boolean exists() {
      return exists;
    }

    @Override
    public boolean deleted() {
      return deleted;
    }

    @Override
    public String key() {
      return key;
    }

    @Override
    public long vcc() {
      return vcc;
    }
  }

  /**
   * Each call returns a fresh setter object, which compareAndSet casts back to NoopImpl or
   * PutImpl.
   */
  static class OperatorImpl implements Operator {
    @Override
    public Noop noop() {
      return new NoopImpl();
    }
    @Override
    public Put update() {
      return new PutImpl();
    }
    @Override
    public Delete delete() {
      return new DeleteImpl();
    }
  }

  @Data
  static class NoopImpl implements Noop {
    private boolean thenGet;

    @Override
    public Noop thenGet(boolean get) {
      this.thenGet = get;
      return this;
    }
  }

  static class DeleteImpl implements Delete {

  }

  @Data
  static class PutImpl implements Put {
    private Map<String, Object> data;
    private boolean thenGet;

    @Override
    public Put data(Map<String, Object> data) {
      this.data = data;
      return this;
    }

    @Override
    public Put thenGet(boolean get) {
      this.thenGet = get;
      return this;
    }
  }

  static class CompareAndSetResultImpl implements CompareAndSetResult {
    final PutResult putResult;
    final DeleteResult deleteResult;
    final GetResult getResult;

    public CompareAndSetResultImpl(PutResult putResult, DeleteResult deleteResult, GetResult getResult) {
      this.putResult = putResult;
      this.deleteResult = deleteResult;
      this.getResult = getResult;
    }

    @Override
    public PutResult updated() {
      return putResult;
    }

    @Override
    public DeleteResult deleted() {
      return deleteResult;
    }

    /**
     * A result with neither a put nor a delete counts as a noop. A delete result also carries no
     * get result.
     */
    @Override
    public boolean noop() {
      return deleteResult == null && putResult == null;
    }

    @Override
    public GetResult get() {
      return getResult;
    }
  }

  static class SearchContextImpl implements SearchContext {

    /**
     * volatile, so a cancel made on any thread is seen by the search callback, which checks the
     * flag after each row.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }

  /**
   * User settings, copied field by field into SimpleShardFileIO.Conf by the main constructor.
   * walIntervalMs is raised to at least 10 there, and memoryBufferSizeMb is a total that gets
   * split across shards.
   */
  @Data
  public static class Conf implements Model {
    //wal参数
    private int walIntervalMs = 100;
    private int walBufferSizeMb = 10;
    //持久化参数
    long walDiskSizeMb = 10;
    /**
     * Total across all shards; the default of 0 means 128 MB per shard.
     */
    long memoryBufferSizeMb;
    int maxDiskBufferPercent = 30;
    int maxUncompressedBufferPercent = 70;
    //合并策略参数
    private int sparseIfMinCount = 1000;
    private int forceMergeIfMaxSkipCountAtMerging = 1;
    private int keepMaxFileCountAtMerging = 1;
    private int delayStartMergeTimeMs = 0;
    /**
     * Default merge strategy name; defaultWALConf replaces it with OnlyMergeNoMerged.
     */
    private String mergeStrategy = "FromFirstAndLessThanRow";
    private int shardCount = SHARD_COUNT;
  }

  /**
   * Registry mapping names to engines, held in a ConcurrentHashMap. add replaces any existing
   * entry, and list returns a copy of the names taken at call time.
   */
  static class MgrImpl implements Mgr {
    private final Map<String, LemonEngine> engineMap = new ConcurrentHashMap<>();

    /**
     * Single shared registry instance.
     */
    static final Mgr mgr = new MgrImpl();

    @Override
    public void add(String engine, LemonEngine lemonEngine) {
      engineMap.put(engine, lemonEngine);
    }

    @Override
    public void remove(String engine) {
      engineMap.remove(engine);
    }

    @Override
    public LemonEngine get(String engine) {
      return engineMap.get(engine);
    }

    @Override
    public List<String> list() {
      return new ArrayList<>(engineMap.keySet());
    }
  }

  /**
   * Adapter that passes segment fields through and decodes the first and last rows into
   * GetResultImpl values with exists true.
   */
  private static class SegmentSeekImpl implements SegmentSeek {

    private final FileIO.SegmentSeek segmentSeek;

    public SegmentSeekImpl(FileIO.SegmentSeek segmentSeek) {
      this.segmentSeek = segmentSeek;
    }

    @Override
    public int segmentNum() {
      return segmentSeek.segmentNum();
    }

    @Override
    public String name() {
      return segmentSeek.name();
    }

    @Override
    public boolean sorted() {
      return segmentSeek.sorted();
    }

    @Override
    public boolean merged() {
      return segmentSeek.merged();
    }

    @Override
    public GetResult first() {
      FileIO.FileGetResult fileGetResult = segmentSeek.first();
      return new GetResultImpl(true, fileGetResult.key(), fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
    }

    @Override
    public GetResult last() {
      FileIO.FileGetResult fileGetResult = segmentSeek.last();
      return new GetResultImpl(true, fileGetResult.key(), fileGetResult.vcc(), JSONAccessor.impl().read(fileGetResult.data()), fileGetResult.meta());
    }
  }

  /**
   * Inner class, so it can read the enclosing engine's path and call its backup, append and get.
   * registerBackupMetaStoreProvider must be called first, because backup, list, updateBackupTask
   * and get all read the provider.
   */
  class BackupMgrImpl implements BackupMgr {

    transient BackupMetaStoreProvider backupMetaStoreProvider;

    @Override
    public void registerBackupMetaStoreProvider(BackupMetaStoreProvider backupMetaStoreProvider) {
      this.backupMetaStoreProvider = backupMetaStoreProvider;
    }

    /**
     * Runs one backup and tracks it as a meta row keyed engineName-startMs. The row starts as
     * INIT, then gains COPYING_FILE with its directory, then LOCAL_DISK_OK with file statistics
     * after the copy. Finally a marker row in this engine is given the finish time and read back.
     * The task is returned only if the value read matches; otherwise IllegalStateException is
     * thrown.
     */
    @Override
    public BackupTask backup(BackupErrorAndSourceEngineErrorListener backupErrorAndSourceEngineErrorListener)
        throws Exception {
      final String backupRootDir = backupMetaStoreProvider.backupRootDir();
      final LemonEngine backupMetaEngine = backupMetaStoreProvider.backupMetaEngine();
      // The engine name is Util.md5 of the file path, so the same path always yields the same name
      // and the same key prefix that list searches for.
      final String engineName = Util.md5(DefaultLemonEngine.this.filePath());
      final String sourceDir = DefaultLemonEngine.this.filePath();
      final long now = System.currentTimeMillis();
      log.info(
          "lemon backup start, engine={}, sourceDir={}, backupRootDir={}",
          engineName,
          sourceDir,
          backupRootDir);
      BackupTask task = new BackupTask();
      task.setEngine(engineName);
      task.setStatus(BackupStatus.INIT);
      task.setCount(0);
      task.setSuccessCount(0);
      task.setErrorCount(0);
      task.setVerifyStatus(VerifyStatus.NOT_VERIFY);
      task.setHost(getHost());
      task.setTotalBytes(0L);
      task.setSourceDir(sourceDir);
      task.setStartTimeMs(now);
      task.setCreateTimeMs(now);
      task.setUpdateTimeMs(now);
      // With engine name abc and start time 5000, the key is abc-5000, and that string also names
      // the backup directory under backupRootDir.
      final String key = engineName + "-" + now;
      // The task is converted to JSON and read back, so it is stored as a plain map.
      backupMetaEngine.put(key, JSONAccessor.impl().read(JSONAccessor.impl().format(task)));
      log.info("lemon backup meta created, engine={}, key={}", engineName, key);
      final Path taskBackupDir = new File(backupRootDir).toPath().resolve(key);
      Files.createDirectories(taskBackupDir);
      log.info("lemon backup directory created, engine={}, key={}, backupDir={}", engineName, key, taskBackupDir);
      long rolloverTimeMs = System.currentTimeMillis();
      backupMetaEngine.append(key, Util.mapOf("status",BackupStatus.COPYING_FILE,"backupDir", taskBackupDir.toString(),"rolloverTimeMs",rolloverTimeMs));
      log.info("lemon backup file copy start, engine={}, key={}, backupDir={}", engineName, key, taskBackupDir);
      BackupConf backupConf = new BackupConf();
      backupConf.setSnapshotCreatedWaitTimeSec(30);
      // Strict mode needs the new directory to be empty. createDirectories does not fail on an
      // existing directory, so leftover files there would make the backup fail.
      backupConf.setStrict(true);
      DefaultLemonEngine.this.backup(taskBackupDir.toString(), taskBackupDir.toString(), backupConf);
      log.info("lemon backup file copy complete, engine={}, key={}, backupDir={}", engineName, key, taskBackupDir);
      // Collected after the copy, so the .ok manifest written by backup is among the counted and
      // hashed files.
      FileSetStat fileSetStat = collectFileSet(taskBackupDir);
      log.info(
          "lemon backup file set collected, engine={}, key={}, fileCount={}, fileBytes={}, fileSetHash={}",
          engineName,
          key,
          fileSetStat.fileCount,
          fileSetStat.fileBytes,
          fileSetStat.fileSetHash);
      backupMetaEngine.append(
          key,
          Util.mapOf(
              "fileCount", fileSetStat.fileCount,
              "fileBytes", fileSetStat.fileBytes,
              "fileSet", fileSetStat.fileSet,
              "fileSetHash", fileSetStat.fileSetHash,
              "status", BackupStatus.LOCAL_DISK_OK));
      final long lastBackupTimeMs = System.currentTimeMillis();
      GetResult getResult = null;
      try {
        // A failure here is reported to the listener and rethrown as DBOpeException, and the meta
        // row keeps LOCAL_DISK_OK.
        DefaultLemonEngine.this.append("_lemon_backup_" + engineName, Util.mapOf("lastBackupTimeMs", lastBackupTimeMs));
        getResult = DefaultLemonEngine.this.get("_lemon_backup_" + engineName);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        backupErrorAndSourceEngineErrorListener.onError(e);
        throw DBOpeException.from(e);
      }
      assert getResult != null;
      // Util.compare2 returning 0 means the value read back equals the time just written.
      if (getResult.exists() && Util.compare2(lastBackupTimeMs, getResult.get("lastBackupTimeMs",Long.class)) == 0) {
        // The task is read back from the meta engine, so it carries every field appended above,
        // plus the key.
        BackupTask backupTask = backupMetaEngine.get(key).to(BackupTask.class);
        backupTask.setBackupTaskKey(key);
        return backupTask;
      } else {
        throw new IllegalStateException("backup error: " + engineName + ", to directory path: " + taskBackupDir.toString());
      }
    }

    @Override
    public List<Map<String, Object>> list() {
      LemonEngine backupMetaEngine = backupMetaStoreProvider.backupMetaEngine();
      List<Map<String, Object>> list = new ArrayList<>();
      String engine = Util.md5(DefaultLemonEngine.this.filePath());
      String keyPrefix = engine + "-";
      String startKey = keyPrefix;
      while (true) {
        // Fetches pages of 100 rows strictly after startKey, starting from the bare prefix
        // engine-. startKey moves to each row read, so the next page continues after the last row
        // seen.
        List<GetResult> resultList = backupMetaEngine.searchAfter(startKey, false, 100);
        if (Util.isEmpty(resultList)) break;
        for (GetResult getResult : resultList) {
          startKey = getResult.key();
          // break leaves only the current page. The while loop keeps paging from that key until
          // searchAfter returns an empty page.
          if (!startKey.startsWith(keyPrefix)) {
            break;
          }
          Map<String, Object> value = getResult.value();
          // A row must also name this engine in its engine field. Its key is added to the returned
          // map as backupTaskKey.
          if (Util.isNotEmpty(value) && engine.equals(getResult.get("engine", String.class))) {
            value.put("backupTaskKey", getResult.key());
            list.add(value);
          }
        }
      }
      return list;
    }

    @Override
    public void updateBackupTask(String key, Map<String, Object> data) {
      LemonEngine backupMetaEngine = backupMetaStoreProvider.backupMetaEngine();
      // append merges, so only the given fields of the task row change.
      backupMetaEngine.append(key, data);
    }

    @Override
    public Map<String, Object> get(String key) {
      LemonEngine backupMetaEngine = backupMetaStoreProvider.backupMetaEngine();
      GetResult getResult = backupMetaEngine.get(key);
      // Returns null when no row exists for the key.
      return !getResult.exists() ? null : getResult.value();
    }

    private String getHost() {
      try {
        // Any lookup failure yields the literal string unknown.
        return InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        return "unknown";
      }
    }

    private FileSetStat collectFileSet(Path backupDir) throws Exception {
      List<Path> files = new ArrayList<>();
      // try-with-resources closes the Files.walk stream. Directories are dropped, and paths are
      // sorted as strings so the hash does not depend on walk order.
      try (Stream<Path> stream = Files.walk(backupDir)) {
        stream
            .filter(path -> Files.isRegularFile(path))
            .sorted(Comparator.comparing(Path::toString))
            .forEach(files::add);
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      StringBuilder fileSetJson = new StringBuilder();
      fileSetJson.append("[");
      long totalBytes = 0L;
      for (int i = 0; i < files.size(); i++) {
        Path file = files.get(i);
        // Backslashes become forward slashes, so the same tree produces the same lines on Windows.
        String relativePath = backupDir.relativize(file).toString().replace("\\", "/");
        long size = Files.size(file);
        long mtime = Files.getLastModifiedTime(file).toMillis();
        totalBytes += size;
        // Each file contributes one line, such as s0/a.dat|1024|5000 followed by a newline, so a
        // change in name, size or modification time changes the hash.
        String signLine = relativePath + "|" + size + "|" + mtime + "\n";
        digest.update(signLine.getBytes(StandardCharsets.UTF_8));
        // A comma goes before every entry except the first.
        if (i > 0) {
          fileSetJson.append(",");
        }
        fileSetJson
            .append("{")
            .append("\"name\":\"").append(escapeJson(relativePath)).append("\",")
            .append("\"size\":").append(size).append(",")
            .append("\"mtime\":").append(mtime)
            .append("}");
      }
      // One file gives [{"name":"s0/a.dat","size":1024,"mtime":5000}]. An empty directory gives []
      // and the hash of empty input.
      fileSetJson.append("]");
      FileSetStat stat = new FileSetStat();
      stat.fileCount = files.size();
      stat.fileBytes = totalBytes;
      stat.fileSet = fileSetJson.toString();
      stat.fileSetHash = toHex(digest.digest());
      return stat;
    }

    private String escapeJson(String value) {
      if (value == null) {
        return "";
      }
      // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
      // is not doubled again.
      return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String toHex(byte[] bytes) {
      StringBuilder builder = new StringBuilder(bytes.length * 2);
      for (byte b : bytes) {
        // b & 0xFF reads the byte as unsigned, and single digits get a leading zero: -1 gives ff
        // and 10 gives 0a. A SHA-256 digest yields 64 characters.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1) {
          builder.append('0');
        }
        builder.append(hex);
      }
      return builder.toString();
    }

    /**
     * Holder filled by collectFileSet and read only by backup.
     */
    private class FileSetStat {
      private int fileCount;
      private long fileBytes;
      private String fileSet;
      private String fileSetHash;
    }
  }
}
