/*
 * Tests for PlainKV, a store kept in a folder. Values of several types must read back through the
 * typed getters after close and reopen, a removed key must stay gone, and missing keys give the
 * default. It also checks the rules for the folder path.
 */
package com.teldatro.kernel.shared.kv;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class PlainKVTest {

    @Test
    void valuesAndTypedGettersSurviveReopening(@TempDir File dir) throws Exception {
        // The path ends with "/", which from requires.
        String path = dir.getPath() + "/kv/";
        PlainKV kv = PlainKV.from(path);
        // A non-ASCII string checks that text survives writing and reading.
        kv.set("name", "温度 °C");
        kv.set("n", 42);
        // 1L << 40 = 1099511627776 is beyond the int range, so getLong must keep all 64 bits.
        kv.set("big", 1L << 40);
        kv.set("f", 1.5);
        kv.set("on", true);
        kv.set("gone", "x");
        assertEquals("x", kv.remove("gone"));
        assertEquals(42, kv.getInt("n", 0));
        assertEquals("温度 °C", kv.getString("name", null));
        // Closed before reopening, since a folder that is still open cannot be opened again.
        kv.close();

        PlainKV again = PlainKV.from(path);
        try {
            assertEquals("温度 °C", again.getString("name", null));
            assertEquals(42, again.getInt("n", 0));
            assertEquals(1L << 40, again.getLong("big", 0L));
            assertEquals(1.5, again.getDouble("f", 0.0));
            assertTrue(again.getBoolean("on", false));
            assertFalse(again.contains("gone"));
            // A missing key returns the given default.
            assertEquals(7, again.getInt("missing", 7));
        } finally {
            again.close();
        }
    }

    @Test
    void folderMustEndWithSlashAndIsOpenedOnlyOnce(@TempDir File dir) throws Exception {
        // A path without a trailing slash is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PlainKV.from(dir.getPath()));
        PlainKV kv = PlainKV.from(dir.getPath() + "/");
        try {
            // A second from on a folder that is still open throws.
            assertThrows(RuntimeException.class, () -> PlainKV.from(dir.getPath() + "/"));
        } finally {
            kv.close();
        }
    }
}
