/*
 * Tests Config.ConfigPriority.option(), which looks a dotted key up in a high-priority source,
 * then in SPI-registered providers, then in system properties, then in environment variables. The
 * typed getters parse the text found; a key found nowhere returns the caller's default.
 * MapConfig's getters are also checked against text that does not parse.
 */
package com.teldatro.kernel.shared;

import com.teldatro.kernel.shared.config.MapConfig;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ConfigTest {

    /** Registered in META-INF/services: an SPI source holding issue3.spi and issue3.order. */
    public static class SpiConfigProvider implements Config.ConfigProvider {
        @Override
        public Config get() {
            // The nested issue3 map lets MapConfig resolve issue3.spi and issue3.order by
            // descending one segment at a time.
            Map<String, Object> inner = new HashMap<>();
            inner.put("spi", "from-spi");
            inner.put("order", "spi");
            return new MapConfig(Collections.singletonMap("issue3", inner));
        }
    }

    @Test
    void optionReadsProvidersPropertiesAndEnvironmentWithTypedGetters() {
        Config option = Config.ConfigPriority.option();
        // Properties are set as text; the typed getters parse them, so "42" serves both int and
        // long and "1.5" both double and float.
        System.setProperty("issue3.int", "42");
        System.setProperty("issue3.double", "1.5");
        System.setProperty("issue3.bool", "TRUE");
        try {
            assertEquals(42, option.getInt("issue3.int", 0));
            assertEquals(42L, option.getLong("issue3.int", 0L));
            assertEquals(1.5, option.getDouble("issue3.double", 0d));
            assertEquals(1.5f, option.getFloat("issue3.double", 0f));
            // Here boolean parsing ignores case: TRUE reads as true.
            assertTrue(option.getBoolean("issue3.bool", false));
            assertEquals("from-spi", option.getString("issue3.spi", null));
            // A key found in no source returns the given default, and contains() reports false.
            assertEquals(7, option.getInt("issue3.missing", 7));
            assertNull(option.getString("issue3.missing", null));
            assertFalse(option.contains("issue3.missing"));
            // PATH comes from the environment, the last source; the check is skipped where the
            // variable is unset.
            String path = System.getenv("PATH");
            assumeTrue(path != null);
            assertEquals(path, option.getString("PATH", null));
        } finally {
            // System properties are global to the JVM, so they are cleared to keep later tests
            // from seeing them.
            System.clearProperty("issue3.int");
            System.clearProperty("issue3.double");
            System.clearProperty("issue3.bool");
        }
    }

    @Test
    void lookupOrderIsHighPriorityThenProvidersThenPropertiesThenEnvironment() {
        Config.ConfigPriority option = Config.ConfigPriority.option();
        System.setProperty("issue3.order", "sys");
        try {
            // The provider's value spi wins over the system property sys set just above.
            assertEquals("spi", option.getString("issue3.order", null));
            // takeHighPriority installs a source consulted before the providers, so its value high
            // now wins.
            option.takeHighPriority(new MapConfig(Collections.singletonMap("issue3",
                    Collections.singletonMap("order", "high"))));
            assertEquals("high", option.getString("issue3.order", null));
            assumeTrue(System.getenv("PATH") != null);
            // A system property named PATH shadows the environment variable of the same name.
            System.setProperty("PATH", "sys-path");
            assertEquals("sys-path", option.getString("PATH", null));
        } finally {
            System.clearProperty("issue3.order");
            System.clearProperty("PATH");
        }
    }

    @Test
    void typedGettersRejectBadText() {
        // Values are stored as text, so every typed getter has to parse them and can fail.
        Map<String, Object> root = new HashMap<>();
        root.put("word", "abc");
        root.put("big", "200");
        root.put("small", "-5");
        root.put("yes", "yes");
        MapConfig config = new MapConfig(root);
        assertThrows(NumberFormatException.class, () -> config.getInt("word", 1));
        assertThrows(NumberFormatException.class, () -> config.getDouble("word", 1d));
        // getByte only takes -128..127
        assertThrows(NumberFormatException.class, () -> config.getByte("big", 1));
        assertEquals(-5, config.getByte("small", 1));
        // anything but "true" is false
        assertFalse(config.getBoolean("yes", true));
    }
}
