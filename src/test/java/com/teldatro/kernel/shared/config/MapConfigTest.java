/*
 * Tests MapConfig, which resolves a dotted key by walking nested maps one segment at a time.
 */
package com.teldatro.kernel.shared.config;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MapConfigTest {

    @Test
    void dottedKeysReadNestedMaps() {
        Map<String, Object> pool = new HashMap<>();
        pool.put("size", 8);
        Map<String, Object> db = new HashMap<>();
        db.put("host", "localhost");
        db.put("port", "3306");
        db.put("pool", pool);
        Map<String, Object> root = new HashMap<>();
        root.put("db", db);
        root.put("name", "app");
        MapConfig config = new MapConfig(root);

        assertEquals("localhost", config.getString("db.host", null));
        // Values keep their stored type until read: the string "3306" and the integer 8 both come
        // back from getInt.
        assertEquals(3306, config.getInt("db.port", 0));
        assertEquals(8, config.getInt("db.pool.size", 0));
        assertEquals("app", config.getString("name", null));
        // getObject returns the nested map itself, the same instance, not a copy.
        assertSame(pool, config.getObject("db.pool", null));
        assertTrue(config.contains("db.pool.size"));
        // A missing last segment and a missing intermediate map both count as absent and yield the
        // default.
        assertFalse(config.contains("db.user"));
        assertFalse(config.contains("cache.size"));
        assertEquals("root", config.getString("db.user", "root"));
        assertEquals("d", config.getString("cache.size", "d"));
        // a path that goes through a plain value is invalid
        assertThrows(RuntimeException.class, () -> config.getString("name.first", null));
        assertThrows(RuntimeException.class, () -> config.contains("db.host.x"));
        // A null root map is taken as empty.
        assertTrue(new MapConfig(null).isEmpty());
    }
}
