/*
 * Checks CacheStat counters: hit and miss add one or a given step, negative steps subtract, and
 * each call returns the new total.
 */
package com.teldatro.kernel.shared;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CacheStatTest {

    @Test
    void hitAndMissCountersAddUp() {
        CacheStat stat = CacheStat.cacheStat();
        assertEquals(1, stat.hit());
        assertEquals(11, stat.hit(10));
        assertEquals(1, stat.miss());
        assertEquals(2, stat.miss());
        assertEquals(9, stat.hit(-2));
        assertEquals(0, CacheStat.cacheStat().miss(0));
    }
}
