/*
 * Buffers a task's log lines in a bounded queue, each prefixed with the trace id, and ships them
 * to the server in batches through Client2ServerTransport. A batch goes out when the queue is
 * full, when a line arrives more than a second after the last send, or on flush. Sends run on the
 * executor unless a synchronous flush or close runs them on the calling thread. The write lock
 * serializes batching, and close sends a final batch synchronously, after which new lines are
 * dropped.
 */
package com.teldatro.kernel.shared.vclient;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogImpl implements JobLog {

    private static final Logger log = LoggerFactory.getLogger(JobLogImpl.class);

    final ExecutorService jobLogExecutor;

    final Client2ServerTransport client2ServerTransport;

    final Queue<String> contentQueue;

    final String traceId;

    /**
     * Starts at construction time, so a line logged within a second of creation does not trigger a
     * send.
     */
    private volatile long lastSyncLogTimeMs = System.currentTimeMillis();

    private final ReentrantReadWriteLock dataReadWriteLock = new ReentrantReadWriteLock();
    private final ReleasableLock dataSLock = new ReleasableLock(dataReadWriteLock.readLock());
    private final ReleasableLock dataXLock = new ReleasableLock(dataReadWriteLock.writeLock());

    private volatile boolean closed;

    private final long taskId;

    private final String node;

    public JobLogImpl(ExecutorService jobLogExecutor,
                      Client2ServerTransport client2ServerTransport,
                      String traceId,
                      long taskId,
                      String node
    ) {
        this.jobLogExecutor = jobLogExecutor;
        this.client2ServerTransport = client2ServerTransport;
        // Capacity 100: the 101st unsent line finds the queue full and forces a batch before it is
        // queued.
        contentQueue = new ArrayBlockingQueue<>(100);
        this.traceId = traceId;
        this.taskId = taskId;
        this.node = node;
    }

    @Override
    public void log(Supplier<String> content) {
        log(content.get());
    }


    @Override
    public void log(String content) {
        if (closed) {
            return;
        }
        final String finalContent = traceId + " > " + content;

        if (!contentQueue.offer(finalContent)) {
            // The drain runs on this thread before the line is offered again; only the send goes
            // to the executor, so this line joins the next batch.
            fsync0(false, false);
            contentQueue.offer(finalContent);
        } else {
            final long now = System.currentTimeMillis();
            // More than 1000 ms since the last batch left: send what is queued, this line
            // included.
            if (now - lastSyncLogTimeMs > 1000) {
                fsync0(false, false);
            }
        }
    }

    @Override
    public void flush() {
        fsync0(false, false);
    }

    @Override
    public void flush(boolean sync) {
        fsync0(false, sync);
    }

    private void fsync0(boolean closing, boolean sync) {
        // The lines queued now are taken off one by one, so a line that another thread offers
        // meanwhile stays queued for the next batch; the queue still accepts offers while the lock
        // is held.
        dataXLock.acquire();
        try {
            List<String> list = new ArrayList<>(contentQueue.size());
            for (int i = contentQueue.size(); i > 0; i--) {
                list.add(contentQueue.poll());
            }
            Client2ServerTransport.TaskLogRequest taskLogRequest = new Client2ServerTransport.TaskLogRequest();
            taskLogRequest.setLogList(list);
            taskLogRequest.setNode(node);
            taskLogRequest.setTaskId(taskId);
            // The lines leave the queue before the send, so lines in a failed request are not
            // retried.
            lastSyncLogTimeMs = System.currentTimeMillis();
            final Runnable command = Util.catchRunnable(
                    () -> {
                        final Client2ServerTransport.TaskLogResponse taskLogResponse = client2ServerTransport.log(taskLogRequest);
                        log.info("sync log success: " + JSONAccessor.impl().format(taskLogResponse));
                    }
            );
            if (sync) {
                // A synchronous send runs while the write lock is held, so other flushes wait for
                // the server to answer.
                command.run();
            } else {
                jobLogExecutor.execute(command);
            }
        } finally {
            // Set in finally, so a closing call marks the log closed even if building or sending
            // the batch throws.
            if (closing) {
                this.closed = true;
            }
            dataXLock.unlock();
        }
    }

    @Override
    public void close() {
        fsync0(true, true);
    }
}
