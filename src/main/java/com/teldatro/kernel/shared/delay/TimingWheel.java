/*
 * Schedules DelayTasks on a hierarchy of timing wheels driven by one background thread. delay()
 * puts a task into the root wheel's slot for its tick, or into a coarser overflow wheel created on
 * demand. A bucket that gains a new expiration is queued on a DelayQueue shared by all levels. The
 * background loop takes expired buckets from that queue, moves every wheel's clock to the bucket's
 * expiration and re-adds its tasks, which either drop to a finer level or, once their tick has
 * been reached, run inline or on the optional provider. Adders share a read lock, while clock
 * advancing, scans and stats take the write lock; with a local file path, each scheduled task is
 * also written to a LemonEngine and deleted from it when it runs.
 */
package com.teldatro.kernel.shared.delay;

import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;
import com.teldatro.kernel.shared.stream.Publisher;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.stream.Subscriber;
import com.teldatro.kernel.shared.stream.Subscription;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多层时间轮(不含超时时间补偿机制)
 *
 */
public class TimingWheel implements TimingWheelTimer {

    private static final Logger log = LoggerFactory.getLogger(TimingWheel.class);

    /**
     * Number of decimal digits in Long.MAX_VALUE, i.e. 19; passed to Util.leftPad as the width of
     * the trigger-time part of LemonEngine keys.
     */
    private static final int LONG_MAX_LENGTH = String.valueOf(Long.MAX_VALUE).length();

    /**
     * time wheel size
     */
    private final int wheelSize;

    /**
     * delay() holds the read side (dataSLock), so many callers can add at once. The clock thread
     * and seek, search, stream and stat hold the write side (dataXLock), because they walk bucket
     * lists without the per-bucket lock and must keep adders out.
     */
    private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
    private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());

    /**
     * 所有时间轮共享一个DelayQueue
     */
    private final DelayQueue<Bucket> delayQueue = new DelayQueue<>();

    /**
     * root wheel
     */
    private final Wheel root;
    /**
     * time wheel thread
     */
    private final ExecutorService executorService;
    /**
     * 这里指定expired task的执行executor service , 本timer的使用要避开this timer具体实现里的内部线程的竞争
     * 默认为null
     */
    private final ExecutorService provider;

    /**
     * Read once at class load from the option TIMING_WHEEL_DEBUG, default false; it only switches
     * on the extra bucket and wheel logging.
     */
    private static final boolean DEBUG = Config.ConfigPriority.option().getBoolean("TIMING_WHEEL_DEBUG", false);

    /**
     * Used for the worker thread factory, log lines and heartbeat events.
     */
    final String name;

    /**
     * Set by subscribe(); when non-null, the worker loop sends it a HeartbeatEvent carrying the
     * current task count, at most once per 3 seconds.
     */
    HeartbeatEventListener heartbeatEventListener;

    /**
     * 线程中断支持(避免外界使用过程执行线程的中断 , 增加主动支持中断的标识) , 默认不支持线程中断
     */
    final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Null unless a local file path was given. When present, it holds each scheduled task under
     * the key "<padded trigger time>:<taskId>", with the task data as value, or an empty map when
     * the data is null.
     */
    final LemonEngine lemonEngine;

    /**
     * Non-null exactly when lemonEngine is non-null; localMappingFile() throws when it is null.
     */
    final LocalMappingFile localMappingFile;

    /**
     * @param name timer name
     */
    public TimingWheel(String name) {
        // Defaults are 1 ms ticks and 20 slots per wheel, with a 1000 ms wait on each DelayQueue
        // poll of the worker loop.
        this(name, 1, 20);
    }

    /**
     * @param name timer name
     * @param tickMs 1(ms)
     * @param wheelSize 20(slots)
     */
    public TimingWheel(String name, int tickMs, int wheelSize) {
        // default 1s
        this(name, tickMs, wheelSize, 1000);
    }

    /**
     * @param name timer name
     * @param tickMs 1(ms)
     * @param wheelSize 20(slots)
     * @param timeoutMs 1000(ms)
     */
    public TimingWheel(String name, int tickMs, int wheelSize, int timeoutMs) {
        // No provider, so expired tasks run on whichever thread finds them expired; no local file
        // mirror.
        this(name , tickMs , wheelSize , timeoutMs , null , null);
    }

    /**
     * @param name timer name
     * @param tickMs 1(ms)
     * @param wheelSize 20(slots)
     * @param timeoutMs 1000(ms)
     * @param localFilePath local file path
     */
    public TimingWheel(String name, int tickMs, int wheelSize, int timeoutMs, String localFilePath) {
        this(name, tickMs , wheelSize , timeoutMs , null , localFilePath);
    }

    /**
     * 优先关注DelayTask的provider实现
     * @deprecated  {@link TimingWheel#TimingWheel(String, int, int, int, ExecutorService)}
     * @param name timer name
     * @param provider provider
     */
    @Deprecated
    public TimingWheel(String name, ExecutorService provider) {
        this(name, 1, 20, 1000, provider);
    }

    /**
     * 优先关注DelayTask的provider实现
     * @deprecated  {@link TimingWheel#TimingWheel(String, int, int, int, ExecutorService)}
     * @param name timer name
     * @param tickMs 1(ms)
     * @param wheelSize 20(slots)
     * @param provider provider
     */
    @Deprecated
    public TimingWheel(String name, int tickMs, int wheelSize, ExecutorService provider) {
        this(name, tickMs, wheelSize, 1000, provider);
    }

    /**
     * 优先关注DelayTask的provider实现
     * @deprecated {@link TimingWheel#TimingWheel(String, int, int, int, ExecutorService, String)}
     * @param name timer name
     * @param tickMs 1(ms)
     * @param wheelSize 20(slots)
     * @param timeoutMs 1000(ms)
     * @param provider provider
     */
    @Deprecated
    public TimingWheel(String name, int tickMs, int wheelSize, int timeoutMs, ExecutorService provider) {
        this(name , tickMs , wheelSize , timeoutMs , provider , null);
    }

    /**
     * @param name timer name
     * @param provider provider
     * @param localFilePath localFilePath
     */
    public TimingWheel(String name, ExecutorService provider, String localFilePath) {
        // Default tick, wheel size and timeout, with both a provider for expired tasks and a local
        // file mirror.
        this(name , 1 , 20 , 1000 , provider , localFilePath);
    }

    /**
     * 全参数构造
     * @param name timer name
     * @param tickMs 1ms
     * @param wheelSize 20
     * @param timeoutMs 1000
     * @param provider provider
     * @param localFilePath file path
     */
    public TimingWheel(String name, int tickMs, int wheelSize, int timeoutMs, ExecutorService provider, String localFilePath) {
        // Builds the level-0 root wheel from the current time, starts a single worker thread named
        // after the timer, sets up the optional LemonEngine and then launches the loop, so delay()
        // may be called once this constructor returns.
        this.wheelSize = wheelSize;
        this.name = name;
        this.root = new Wheel(tickMs, System.currentTimeMillis(), 0);
        this.executorService = Executors.newFixedThreadPool(1, Util.newThreadFactory(name));
        this.provider = provider;
        // The engine directory is localFilePath in slash form plus the Util.uniqueFirstPart()
        // suffix, with a "/" inserted only when the path does not already end in one; "/data/tw"
        // and "/data/tw/" give the same directory.
        lemonEngine = Util.isNotEmpty(localFilePath) ? new DefaultLemonEngine(Util.toSlashPath(localFilePath).endsWith("/") ? Util.toSlashPath(localFilePath) + Util.uniqueFirstPart() : Util.toSlashPath(localFilePath) + "/" + Util.uniqueFirstPart()) : null;
        localMappingFile = lemonEngine == null ? null : new LocalMappingFileImpl();

        if(lemonEngine != null) {
            // Registered with the LemonEngine manager under its file path; shutdown() removes it
            // under the same key.
            LemonEngine.mgr().add(lemonEngine.filePath(), lemonEngine);
        }

        log.info("create a new time wheel: " + name + ",basic tickMs(ms): " + tickMs + ", wheelSize: " + wheelSize);

        // Each pass blocks up to timeoutMs for an expired bucket. When nothing expires, timeoutMs
        // therefore also bounds how long the loop takes to notice closed or to send a due
        // heartbeat.
        executorService.execute(Util.catchRunnable(() -> {
            // Starting at 0 makes the first pass with a listener set send a heartbeat at once.
            long lastPushMs = 0;
            while(!closed.get()) {
                try {
                    if(advanceClock(timeoutMs)) {
                        if(DEBUG) {
                            log.debug("found expired bucket: " + name);
                        }
                    }
                }catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // An interrupt, such as the one from shutdownNow, skips the heartbeat and
                    // returns to the closed check, which ends the loop once shutdown() has set it.
                    // Other exceptions are logged, and the loop goes on to the heartbeat step.
                    if(e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                        log.warn("thread isInterrupted,true , we ignore, only check closed field");
                        continue;
                    }
                }
                try {
                    long nowMs = System.currentTimeMillis();
                    // Requires strictly more than 3000 ms since the last push; size() reads the
                    // per-level atomic counters without taking the data lock.
                    if(heartbeatEventListener != null && nowMs - lastPushMs > 3000) {
                        HeartbeatEvent heartbeatEvent = new HeartbeatEvent();
                        heartbeatEvent.setName(name);
                        heartbeatEvent.setLatestTimeMs(nowMs);
                        heartbeatEvent.setSize(size());
                        heartbeatEventListener.onEvent(heartbeatEvent);
                        lastPushMs = nowMs;
                    }
                }catch (Exception e) {
                    // heartbeat failures are ignored
                }
            }
        }));
    }

    /**
     * Sets closed before interrupting the worker, so the loop exits instead of polling again.
     * root.shutdown() clears the buckets of every level, so pending tasks are dropped without
     * running. A failure there is rethrown as DBOpeException. The finally block still closes the
     * engine, unregisters it and deletes its directory, logging rather than stopping on each
     * step's own error.
     */
    @Override
    public void shutdown() throws Exception {
        log.warn("close timing wheel: " + name);

        // stop push service
        closed.set(true);
        // stop timing wheel thread
        // 直接关闭线程 ,清空事件轮
        try {
            try {
                try {
                    executorService.shutdownNow();
                }catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                root.shutdown();
            }catch (Exception e) {
                log.error(e.getMessage(), e);
                throw DBOpeException.from(e);
            }
        }finally {
            if(lemonEngine != null) {
                String filePath = lemonEngine.filePath();
                try {
                    try {
                        lemonEngine.close();
                        LemonEngine.mgr().remove(lemonEngine.filePath());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }finally {
                    try {
                        Util.deleteRecursively(new File(filePath));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Runs under the shared read lock, so several threads may add concurrently while the clock
     * thread is kept out. The file entry is written only when add0 reports the task as scheduled;
     * a task whose tick has already been reached runs right away and is never stored. An
     * IllegalArgumentException for a too-distant time reaches the caller, and nothing is stored.
     */
    @Override
    public void delay(DelayTask delayTask) {
        dataSLock.acquire();
        try {
            boolean added = add0(delayTask);
            if(added && lemonEngine != null) {
                lemonEngine.put(Util.leftPad(delayTask.triggerTimeMs(), LONG_MAX_LENGTH) + ":" + delayTask.taskId(), (delayTask.data() == null ? new HashMap<>() : delayTask.data()));
            }
        }finally {
            dataSLock.unlock();
        }
    }

    /**
     * delay add without any lock operation
     * @param delayTask task to add
     * @return false if the task was already expired and has been run
     */
    private boolean add0(DelayTask delayTask) {
        // root.add returns false only when the trigger time is earlier than the root's currentTime
        // + tickMs. The key delete matters for tasks re-added by the clock thread, which were
        // stored when first delayed; when called from delay(), nothing has been put for the task
        // yet.
        if(!root.add(delayTask)) {
            if(lemonEngine != null) {
                lemonEngine.delete(Util.leftPad(delayTask.triggerTimeMs(), LONG_MAX_LENGTH) + ":" + delayTask.taskId());
            }

            Runnable caughtRunnable = Util.catchRunnable(() -> delayTask.task().run());
            // With no provider, the task runs on the current thread. That is either the delay()
            // caller or the worker while it holds the write lock, so a slow task there holds up
            // other expiries and all adders.
            if(provider == null) {
                caughtRunnable.run();
            }else {
                provider.execute(caughtRunnable);
            }
            return false;
        }
        return true;
    }

    /**
     * check expired
     * @param timeoutMs timeout ms
     * @return true if an expired bucket was found
     */
    boolean advanceClock(long timeoutMs) throws InterruptedException {
        // Blocks up to timeoutMs for the earliest bucket whose expiration has passed; null means
        // nothing expired in that time, and the method returns false.
        Bucket bucket = delayQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if(bucket != null) {

            // exclusive internal change operation
            dataXLock.acquire();
            try {
                if(DEBUG) {
                    log.info("poll bucket: [" + bucket.wheel.level + ":" + bucket.index + "]");
                }
                // Handles the first bucket, then keeps taking further already-expired buckets
                // without waiting, all in one lock hold. Each wheel's clock moves to the bucket's
                // expiration before its tasks are re-added. With tickMs 1 and 20 slots, a level-1
                // bucket expiring at 1020 holds a task for 1025. After the root moves to 1020,
                // that task lands in root slot 5 with expiration 1025.
                while (bucket != null) {
                    // 这里一直传递了一个bucket ,簇内的过期元素的获取靠while循环
                    root.advanceClock(bucket.getExpirationMs().get());

                    // The count read before draining bounds the loop, and a null poll ends it
                    // early. Each task goes back through add0, which runs it if its tick has been
                    // reached, or files it in a finer wheel.
                    int size = bucket.size();
                    for(int i=0;i<size;i++) {
                        DelayTask delayTask = bucket.poll();

                        if(delayTask == null) {
                            break;
                        }

                        add0(delayTask);
                    }

                    // Non-blocking poll: it returns the next bucket only if its expiration has
                    // already passed, otherwise null ends the while loop.
                    bucket = delayQueue.poll();

                    if(bucket != null && DEBUG) {
                        log.info("available: [" + bucket.wheel.level + ":" + bucket.index + "]");
                    }
                }
            }finally {
                dataXLock.unlock();
            }
            // True whenever at least one bucket was processed.
            return true;
        }
        return false;
    }

    /**
     * wheel
     */
    private class Wheel {
        /**
         * 时间轮的开启时间
         */
        private final long startMs;
        /**
         * 时间轮的槽时间间隔
         */
        private final long tickMs;
        /**
         * 时间轮的轮周时间跨度
         */
        private final long interval;
        /**
         * 当前时间轮的执行时间位移
         */
        private volatile long currentTime;
        /**
         * 当前时间轮所有槽中的任务总数
         */
        private final AtomicLong taskCount = new AtomicLong(0);
        /**
         * 槽window[]
         */
        private final Bucket[] buckets;
        /**
         * 上层时间轮
         */
        private volatile Wheel overflowWheel;
        /**
         * 时间轮层级
         */
        private final int level;

        /**
         * interval is the span of one turn, tickMs * wheelSize: 1 ms * 20 = 20 ms at level 0. The
         * next level ticks at that interval, so it spans 400 ms. currentTime starts at startMs
         * rounded down to a tick boundary; startMs 1005 with tickMs 20 gives 1000. All buckets are
         * created here and reused across turns.
         */
        public Wheel(long tickMs, long startMs, int level) {
            this.tickMs = tickMs;
            this.startMs = startMs;
            this.interval = tickMs * wheelSize;
            this.buckets = new Bucket[wheelSize];
            for(int i=0;i<buckets.length;i++) {
                buckets[i] = new Bucket(i, this);
            }
            this.currentTime = startMs - (startMs % tickMs);
            this.level = level;
        }

        /**
         * add to buckets[]
         * @param delayTask task to add
         * @return false if the task is already expired
         */
        boolean add(DelayTask delayTask) {
            // 当前时间轮支持的时间范围是从[currentTime + tickMs, currentTime + interval)
            long triggerTime = delayTask.triggerTimeMs();

            // Already expired

            if (triggerTime < currentTime + tickMs) {
                // The accepted range is [currentTime + tickMs, currentTime + interval), and
                // anything earlier, including a time inside the current tick, counts as expired.
                // With currentTime 1000 and tickMs 1, 1000 is expired and 1001 is accepted.
                return false;
            } else if (triggerTime < currentTime + interval) {
                // Put in its own bucket
                // 计算出请求被执行的时间节点对应时间轮的第几槽
                long virtualId = triggerTime / tickMs;
                // virtualId is the absolute tick number. The accepted range covers at most
                // wheelSize - 1 ticks, so distinct in-range ticks map to distinct slots. With
                // tickMs 1, 20 slots and currentTime 1000, trigger 1005 goes to slot 5 and sets
                // expiration 1005.
                Bucket bucket = buckets[(int) (virtualId % wheelSize)];
                bucket.add(delayTask);

                // Set the bucket expiration time
                if (bucket.setExpirationMs(virtualId * tickMs)) {
                    // The bucket needs to be enqueued because it was an expired bucket
                    // We only need to enqueue the bucket when its expiration time has changed, i.e. the wheel has advanced
                    // and the previous buckets gets reused; further calls to set the expiration within the same wheel cycle
                    // will pass in the same value and hence return false, thus the bucket with the same expiration will not
                    // be enqueued multiple times.
                    delayQueue.offer(bucket);
                }

                return true;
            }else {
                // Wheels exist for levels 0 to 8 at most, and a task beyond level 8's range is
                // rejected. With tickMs 1 and wheelSize 20, level 8 has an interval of 20^9 ms,
                // about 5,926 days, counted from that level's currentTime.
                if(level > 7) {
                    log.warn("adjust tickMs=1ms，wheelSize=20 , to include larger time: " + delayTask.taskId() + "(" + Util.formatTime(Util.dateTime(triggerTime)) + "), wheel time from " + currentTime + " > " + (currentTime + interval));
                    throw new IllegalArgumentException(delayTask.taskId() + ": " + Util.formatTime(Util.dateTime(triggerTime)) + ", exceed max level(" + level + "): " + Util.formatTime(Util.dateTime(currentTime)) + " > " + Util.formatTime(Util.dateTime(currentTime + interval)));
                }
                // Out of the interval. Put it into the parent timer
                if (overflowWheel == null) { // create a new level and insert the task into the new wheel
                    // Adders share the read lock, so the level is created once, under this
                    // wheel's monitor.
                    synchronized (this) {
                        if (overflowWheel == null) {
                            // The new level's tick equals this level's interval, and its clock
                            // starts at this level's currentTime. Level 0 at 1000 with interval 20
                            // creates level 1 ticking every 20 ms from 1000.
                            overflowWheel = new Wheel(interval, currentTime, level + 1);
                        }
                    }
                }
                // Climbs one level per call until a wheel whose range holds the time; that wheel's
                // result is returned unchanged.
                return overflowWheel.add(delayTask);
            }
        }

        /**
         * 时间轮推进
         * @param timeMs time to advance to
         */
        void advanceClock(long timeMs) {
            // The clock moves only once timeMs reaches the next tick boundary, and the new value
            // is rounded down to a multiple of tickMs, so it never goes back. At level 1 with
            // tickMs 20 and currentTime 1000, 1019 changes nothing and 1033 gives 1020. The
            // rounded value is passed upward, and each level rounds again to its own tick.
            if (timeMs >= currentTime + tickMs) {
                long preCurrentTime = currentTime;
                // 基本原理：新的时间轮的开始时间不能早于原来的
                currentTime = timeMs - (timeMs % tickMs);
                if(DEBUG) {
                    log.info("wheel(" + level + ") " + "currentTime: " + preCurrentTime + " -> " + currentTime);
                }
                // Try to advance the clock of the overflow wheel if present
                // 传递抹平了tickMs的currentTime给overflowWheel ， overflowWheel 继续计算抹平的过程
                if (overflowWheel != null) {
                    overflowWheel.advanceClock(currentTime);
                }
            }
        }

        /**
         * Empties every bucket of this level, then of each higher level; the tasks are discarded,
         * not run.
         */
        void shutdown() {
            for(Bucket bucket : buckets) {
                bucket.shutdown();
            }
            if(overflowWheel != null) {
                overflowWheel.shutdown();
            }
        }
    }

    /**
     * bucket
     */
    private class Bucket implements Delayed {
        /**
         * Slot number within its wheel, used in debug logs.
         */
        final int index;
        final Wheel wheel;

        /**
         * Absolute start time of the tick this bucket currently holds, and -1 before first use;
         * the DelayQueue orders and releases buckets by this value.
         */
        private final AtomicLong expirationMs = new AtomicLong(-1L);

        /**
         * add, poll, size and clear guard it with lock, while TimingWheel's scan methods iterate
         * it directly under the data write lock instead.
         */
        private final LinkedList<DelayTask> delayTaskLinkedList = new LinkedList<>();

        // lock
        private final ReentrantLock lock = new ReentrantLock();

        public Bucket(int index , Wheel wheel) {
            this.index = index;
            this.wheel = wheel;
        }

        // delay为槽过期时间与当前时间之间的差值 , order by asc
        @Override
        public long getDelay(TimeUnit unit) {
            // Time left until expirationMs; the DelayQueue hands the bucket out once this is zero
            // or negative, so expiration 1005 at now 1000 gives 5 ms.
            return unit.convert(expirationMs.get() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by expiration, so the queue head is the earliest tick; the cast relies on
            // Wheel.add being the only place that offers to the queue, and it offers only Buckets.
            return Long.compare(expirationMs.get(), ((Bucket) o).expirationMs.get());
        }

        /**
         * Also counts the task in its wheel's taskCount, which size() and stat() read.
         */
        void add(DelayTask delayTask) {
            lock.lock();
            try {
                delayTaskLinkedList.add(delayTask);
              wheel.taskCount.incrementAndGet();
            }finally {
                lock.unlock();
            }
        }

        /**
         * getAndSet makes the compare and the update one atomic step. If two adders race to set
         * the same new value, only one sees a change and enqueues the bucket.
         */
        boolean setExpirationMs(long expirationMs) {
            long preValue = this.expirationMs.getAndSet(expirationMs);
            if (preValue != expirationMs) {
                if(DEBUG) {
                    log.info("bucket" + "[" + wheel.level + ":" + index + "](" + wheel.currentTime + ") " + "changed: " + preValue + " -> " + expirationMs + ", rest size: " + size());
                }
                return true;
            }
            return false;
        }

        /**
         * Removes from the head, so tasks leave in the order they were added; taskCount drops only
         * when a task was actually removed.
         */
        synchronized DelayTask poll() {
            lock.lock();
            try {
                DelayTask poll = delayTaskLinkedList.poll();
                if(poll != null) {
                    wheel.taskCount.decrementAndGet();
                }
                return poll;
            }finally {
                lock.unlock();
            }
        }

        /**
         * Takes the bucket lock, so the count is read consistently against concurrent add and
         * poll.
         */
        int size() {
            lock.lock();
            try {
                return delayTaskLinkedList.size();
            }finally {
                lock.unlock();
            }
        }

        void shutdown() {
            lock.lock();
            try {
                delayTaskLinkedList.clear();
            }finally {
                lock.unlock();
            }
        }

        /**
         * Returns the live AtomicLong; advanceClock reads the expiration from it.
         */
        public AtomicLong getExpirationMs() {
            return expirationMs;
        }
    }

    /**
     * @return task size in the wheel
     */
    @Override
    public int size() {
        // Reads each level's counter without the data lock, so the total reflects each counter at
        // the moment it is read; each level's long is cast to int before adding.
        int size = 0;
        for (Wheel wheel = root ; wheel != null ; wheel = wheel.overflowWheel) {
            size += (int) wheel.taskCount.get();
        }
        return size;
    }

    /**
     * Visits at most size tasks, from the root level upward and within each level from slot 0 on,
     * so the order follows position, not trigger time. A size of 0 or less visits nothing. The
     * consumer runs while the write lock is held, which keeps the clock thread and other threads'
     * delay() calls waiting until it returns.
     */
    @Override
    public void seek(Consumer<DelayTask> delayTaskConsumer, int size) {
        dataXLock.acquire();
        try {
            int scanSize = 0;
            for (Wheel wheel = root; wheel != null; wheel = wheel.overflowWheel) {
                for (Bucket bucket : wheel.buckets) {
                    for (DelayTask delayTask : bucket.delayTaskLinkedList) {
                        if (++scanSize > size) {
                            return;
                        }
                        delayTaskConsumer.accept(delayTask);
                    }
                }
            }
        } finally {
            dataXLock.unlock();
        }
    }

    /**
     * breakTest runs after every task, whether it matched or not, so the predicate can end the
     * scan early. scanSize counts each task examined, including the one after which the scan
     * stopped. The list holds references to the scheduled tasks themselves.
     */
    @Override
    public SearchResult search(SearchPredicate searchPredicate) {
        SearchResult searchResult = new SearchResult();
        dataXLock.acquire();
        try {
            searchResult.setDelayTaskList(new ArrayList<>());
            int scanSize = 0;
            for (Wheel wheel = root; wheel != null; wheel = wheel.overflowWheel) {
                for (Bucket bucket : wheel.buckets) {
                    for (DelayTask delayTask : bucket.delayTaskLinkedList) {
                        scanSize++;
                        if(searchPredicate.test(delayTask)) {
                            searchResult.getDelayTaskList().add(delayTask);
                        }
                        if(searchPredicate.breakTest()) {
                            searchResult.setScanSize(scanSize);
                            return searchResult;
                        }
                    }
                }
            }
            searchResult.setScanSize(scanSize);
        } finally {
            dataXLock.unlock();
        }

        return searchResult;
    }

    /**
     * Each request(n) rescans from the root under the write lock and emits up to n tasks in the
     * same order as seek. onComplete is sent only when the full scan fits within n and the
     * subscription was not cancelled. With more than n tasks, it returns without completing, and a
     * further request starts again from the first task.
     */
    @Override
    public Stream<DelayTask> stream() {
        return Stream.from(new Publisher<DelayTask>() {
            @Override
            public void subscribe(Subscriber<? super DelayTask> subscriber) {
                Subscription subscription = new Subscription() {

                    volatile boolean cancelled;

                    @Override
                    public void request(long n) {
                        dataXLock.acquire();
                        try {
                            int scanSize = 0;
                            for (Wheel wheel = root; wheel != null; wheel = wheel.overflowWheel) {
                                if(cancelled) {
                                    return;
                                }
                                for (Bucket bucket : wheel.buckets) {
                                    if(cancelled) {
                                        return;
                                    }
                                    for (DelayTask delayTask : bucket.delayTaskLinkedList) {
                                        if(cancelled) {
                                            return;
                                        }
                                        scanSize++;
                                        // The check comes before onNext, so with n = 2 and three
                                        // tasks, two are emitted and the scan stops at the third.
                                        if (scanSize > n) {
                                            return;
                                        }
                                        subscriber.onNext(delayTask);
                                    }
                                }
                            }
                            if(cancelled) {
                                return;
                            }
                            subscriber.onComplete();
                        } finally {
                            dataXLock.unlock();
                        }
                    }

                    @Override
                    public void cancel() {
                        this.cancelled = true;
                        log.info("cancel");
                    }
                };
                // Called on the subscribing thread; nothing is emitted until the subscriber calls
                // request.
                subscriber.onSubscribe(subscription);
            }
        });
    }

    /**
     * Keeps only one listener and replaces any earlier one; passing null stops heartbeats.
     */
    @Override
    public void subscribe(HeartbeatEventListener heartbeatEventListener) {
        this.heartbeatEventListener = heartbeatEventListener;
    }

    /**
     * Available only when a local file path was given to the constructor.
     */
    @Override
    public LocalMappingFile localMappingFile() {
        if(localMappingFile == null) {
            throw new UnsupportedOperationException("first , configure mapping file path");
        }
        return localMappingFile;
    }

    /**
     * @return wheel stat
     */
    @Override
    public TimingWheelStat stat() {
        // Held under the write lock, so clocks and bucket sizes are read while nothing is added or
        // drained; the list holds the root first, then each overflow level in turn.
        dataXLock.acquire();
        try {
            TimingWheelStat timingWheelStat = new TimingWheelStat();
            timingWheelStat.setWheelSize(wheelSize);

            List<WheelStat> wheelStatList = new ArrayList<>();
            WheelStat wheelStat = wheelStat(root, 0);
            wheelStatList.add(wheelStat);
            for(Wheel wheel = root;wheel.overflowWheel != null;wheel = wheel.overflowWheel) {
                WheelStat stat = wheelStat(wheel.overflowWheel, wheel.overflowWheel.level);
                wheelStatList.add(stat);
            }

            timingWheelStat.setWheelStatList(wheelStatList);

            return timingWheelStat;
        }finally {
            dataXLock.unlock();
        }
    }

    /**
     * The end time shown is startMs + interval, covering the wheel's first turn, not currentTime +
     * interval. Times are formatted to the millisecond, and bucket stats keep only each slot's
     * size, in slot order.
     */
    private WheelStat wheelStat(Wheel wheel, int level) {
        WheelStat wheelStat = new WheelStat();
        wheelStat.setLevel(level);

        wheelStat.setStartMs(wheel.startMs);
        wheelStat.setTickMs(wheel.tickMs);
        wheelStat.setInterval(wheel.interval);
        wheelStat.setCurrentTime(wheel.currentTime);

        wheelStat.setCurrentTimeStr(Util.formatTime(Util.dateTime(wheelStat.getCurrentTime()), "yyyy-MM-dd HH:mm:ss.SSS"));
        wheelStat.setStartMsStr(Util.formatTime(Util.dateTime(wheelStat.getStartMs()), "yyyy-MM-dd HH:mm:ss.SSS"));
        wheelStat.setEndMsStr(Util.formatTime(Util.dateTime(wheelStat.getStartMs() + wheelStat.getInterval()), "yyyy-MM-dd HH:mm:ss.SSS"));

        wheelStat.setSumTaskCount(wheel.taskCount.get());

        List<BucketStat> bucketStatList = new ArrayList<>();
        for(Bucket bucket : wheel.buckets) {
            BucketStat bucketStat = new BucketStat();
            bucketStat.setSize(bucket.size());
            bucketStatList.add(bucketStat);
        }
        wheelStat.setBucketStatList(bucketStatList);
        return wheelStat;
    }

    /**
     * Passes key searches straight to the engine, whose keys delay() writes as the padded trigger
     * time, a colon and the taskId.
     */
    private class LocalMappingFileImpl implements LocalMappingFile {

        @Override
        public List<LemonEngine.GetResult> searchAfter(String key, boolean inclusive, int n) {
            return TimingWheel.this.lemonEngine.searchAfter(key, inclusive, n);
        }

        @Override
        public List<LemonEngine.GetResult> searchBefore(String key, boolean inclusive, int n) {
            return TimingWheel.this.lemonEngine.searchBefore(key, inclusive, n);
        }
    }
}
