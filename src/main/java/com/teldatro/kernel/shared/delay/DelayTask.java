/*
 * Lets a task with an absolute trigger time in epoch milliseconds be scheduled as a Delayed
 * element, ordered by that time.
 */
package com.teldatro.kernel.shared.delay;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 延迟任务 <br>
 */
public interface DelayTask extends Delayed,Model {

    long triggerTimeMs();

    Comparable taskId();

    @Override
    default long getDelay(TimeUnit unit) {
        // The local wall-clock time is converted with the Util.GMT_08 offset; a trigger 5000 ms
        // ahead gives 5 in SECONDS, and a past-due task gives a negative value.
        return unit.convert(triggerTimeMs()
                - LocalDateTime.now().toInstant(Util.GMT_08).toEpochMilli(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    default int compareTo(Delayed o) {
        // Any element that is not a DelayTask is treated as later than this one.
        if(!(o instanceof DelayTask)) {
            return -1;
        }
        return Long.valueOf(triggerTimeMs()).compareTo(Long.valueOf(((DelayTask) o).triggerTimeMs()));
    }

    Runnable task();

    default Map<String,Object> data() {
        return null;
    }

    default String module() {
        return null;
    }

}
