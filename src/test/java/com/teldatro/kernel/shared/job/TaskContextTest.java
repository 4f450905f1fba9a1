/*
 * Checks that TaskContext.noop accepts each device callback, including a null argument, without
 * throwing.
 */
package com.teldatro.kernel.shared.job;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class TaskContextTest {

    @Test
    void noopAcceptsEveryCallback() {
        assertDoesNotThrow(() -> {
            TaskContext.noop.requestDeviceUrl("http://device/api");
            TaskContext.noop.requestDeviceArgs(null);
            TaskContext.noop.responseFromDevice("{}");
        });
    }
}
