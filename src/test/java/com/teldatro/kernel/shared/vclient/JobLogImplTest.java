/*
 * Tests JobLogImpl, which prefixes each line with a trace id and ships lines through a
 * Client2ServerTransport in batches of at most 100. Plain flush sends on the given single-thread
 * executor, while flush(true) and close send on the caller's thread. A recording transport keeps
 * every request and the name of the thread that sent it, and batchSizes polls until enough
 * requests have arrived. The tests cover batch splitting, synchronous sends, dropping lines after
 * close, swallowing transport failures, and losing no line while another thread flushes.
 */
package com.teldatro.kernel.shared.vclient;

import com.teldatro.kernel.shared.JSONAccessor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class JobLogImplTest {

    final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Both lists are written from the executor thread and the test thread, so they are
     * synchronized lists.
     */
    final List<Client2ServerTransport.TaskLogRequest> requests = Collections.synchronizedList(new ArrayList<>());

    final List<String> senders = Collections.synchronizedList(new ArrayList<>());

    /**
     * Always answers success, so JobLogImpl takes every send as delivered; each request and the
     * name of its sending thread are added in the same call.
     */
    final Client2ServerTransport recording = request -> {
        requests.add(request);
        senders.add(Thread.currentThread().getName());
        Client2ServerTransport.TaskLogResponse response = new Client2ServerTransport.TaskLogResponse();
        response.setSuccess(true);
        return response;
    };

    @BeforeAll
    static void warmUp() {
        // a send logs its response as JSON; loading that first takes long enough to trip the
        // one-second flush of the next log call
        JSONAccessor.impl().format(new Client2ServerTransport.TaskLogResponse());
    }

    @AfterEach
    void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Polls every 5 ms for up to 2 s until count requests have arrived, then returns whatever is
     * there; if fewer arrived, the assertion sees a shorter list rather than hanging.
     */
    List<Integer> batchSizes(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (requests.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        List<Integer> sizes = new ArrayList<>();
        // Iterating a synchronizedList needs its own lock held, or a late send could change it
        // during the loop.
        synchronized (requests) {
            for (Client2ServerTransport.TaskLogRequest request : requests) {
                sizes.add(request.getLogList().size());
            }
        }
        return sizes;
    }

    @Test
    void linesAreShippedInBatchesOfAtMostHundred() throws Exception {
        JobLog jobLog = new JobLogImpl(executor, recording, "trace-1", 7L, "node-a");
        for (int i = 1; i <= 150; i++) {
            jobLog.log("line " + i);
        }
        jobLog.flush();
        // 150 lines split into a full batch of 100 and a remainder of 50, in log order.
        assertEquals(Arrays.asList(100, 50), batchSizes(2));
        Client2ServerTransport.TaskLogRequest first = requests.get(0);
        assertEquals("trace-1 > line 1", first.getLogList().get(0));
        assertEquals("trace-1 > line 100", first.getLogList().get(99));
        assertEquals("trace-1 > line 101", requests.get(1).getLogList().get(0));
        assertEquals(7L, first.getTaskId());
        assertEquals("node-a", first.getNode());
    }

    @Test
    void syncFlushAndCloseSendOnTheCallerThread() throws Exception {
        JobLog jobLog = new JobLogImpl(executor, recording, "t", 1L, "n");
        jobLog.log(() -> "a");
        jobLog.flush(true);
        assertEquals(1, requests.size());
        assertEquals(Arrays.asList("t > a"), requests.get(0).getLogList());
        // A matching thread name shows flush(true) sent on the caller's thread and not through the
        // executor.
        assertEquals(Thread.currentThread().getName(), senders.get(0));
        jobLog.log("b");
        jobLog.close();
        assertEquals(2, requests.size());
        assertEquals(Arrays.asList("t > b"), requests.get(1).getLogList());
        assertEquals(Thread.currentThread().getName(), senders.get(1));
        // lines after close are dropped
        jobLog.log("late");
        jobLog.flush(true);
        // Any request after the first two must carry no lines, because "late" was logged after
        // close; if no further request was sent, the loop runs zero times.
        for (int i = 2; i < requests.size(); i++) {
            assertTrue(requests.get(i).getLogList().isEmpty());
        }
    }

    @Test
    void aFailingTransportDoesNotReachTheCaller() throws Exception {
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        // Records each batch size before throwing, so the test can see what was attempted although
        // every send fails.
        JobLog jobLog = new JobLogImpl(executor, request -> {
            sizes.add(request.getLogList().size());
            throw new IllegalStateException("server down");
        }, "t", 1L, "n");
        // 101 lines give one full batch of 100 and leave 1 line; the test also expects a request
        // with 0 lines from the later calls.
        for (int i = 0; i < 101; i++) {
            jobLog.log("x");
        }
        jobLog.flush(true);
        jobLog.close();
        // The 100-line batch may still be on the executor thread, so this waits up to 2 s for
        // three recorded sends.
        long deadline = System.currentTimeMillis() + 2000;
        while (sizes.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(sizes.containsAll(Arrays.asList(100, 1, 0)), sizes.toString());
    }

    @Test
    void noLineIsLostWhileAnotherThreadFlushes() throws Exception {
        JobLog jobLog = new JobLogImpl(executor, recording, "t", 1L, "n");
        AtomicBoolean done = new AtomicBoolean();
        // Calls flush(true) in a tight loop, racing the main thread's log calls on the same
        // buffer.
        Thread flusher = new Thread(() -> {
            while (!done.get()) {
                jobLog.flush(true);
            }
        });
        flusher.start();
        for (int i = 0; i < 500000; i++) {
            jobLog.log("x" + i);
        }
        done.set(true);
        // The join is capped at 5 s so that a stuck flusher cannot hang the test.
        flusher.join(5000);
        jobLog.close();
        // shutdown plus awaitTermination lets queued async sends finish before lines are counted;
        // every one of the 500000 lines must appear in exactly one request.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        int sent = 0;
        synchronized (requests) {
            for (Client2ServerTransport.TaskLogRequest request : requests) {
                sent += request.getLogList().size();
            }
        }
        assertEquals(500000, sent);
    }
}
