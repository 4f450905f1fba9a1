package com.teldatro.kernel.shared;

import java.util.function.BooleanSupplier;

/**
 * Bounded waiting for what other threads do, for tests.
 */
public final class Await {

    private Await() {
    }

    /**
     * Polls done every 5 ms for at most ms milliseconds; returns whether it came true.
     */
    public static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // Checked only after a failed poll, so done is tried at least once even when ms is 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
