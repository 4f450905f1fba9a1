/*
 * Tests GroupConfigFile, which reads an INI-style file into named groups of key=value pairs and
 * can reread the file with refresh.
 */
package com.teldatro.kernel.shared.config;

import com.teldatro.kernel.shared.IVal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class GroupConfigFileTest {

    @TempDir
    File dir;

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void groupsOfAnIniFileAndRefresh() throws Exception {
        File file = new File(dir, "groups.conf");
        // The text covers the parsing rules: a key before any header is in no group, comment and
        // blank lines are skipped, spaces around a line are trimmed, only the first = splits key
        // from value, and a repeated header adds to the same group with the later user winning.
        write(file, "top=ignored\n# comment\n[tenantDBA]\nuser=root\n  port=3306  \nurl=jdbc:x?a=b\n\n"
                + "[tenantDB_4001]\nuser=other\n[tenantDBA]\nuser=admin\n");
        GroupConfigFile config = new GroupConfigFile(file.getPath());
        IVal dba = config.group("tenantDBA");
        assertEquals("admin", dba.getString("user", null));
        assertEquals(3306, dba.getInt("port", 0));
        assertEquals("jdbc:x?a=b", dba.getString("url", null));
        assertFalse(dba.contains("top"));
        assertEquals("other", config.group("tenantDB_4001").getString("user", null));
        // An unknown group is empty, so getters fall back to their default.
        assertEquals("none", config.group("missing").getString("user", "none"));

        write(file, "[tenantDBA]\nuser=changed\n");
        // refresh returns a new instance from the current file, leaving the old one unchanged;
        // groups no longer in the file become empty.
        GroupConfigFile refreshed = config.refresh();
        assertEquals("changed", refreshed.group("tenantDBA").getString("user", null));
        assertFalse(refreshed.group("tenantDB_4001").contains("user"));
        assertEquals("admin", config.group("tenantDBA").getString("user", null));

        // A missing file gives empty groups instead of an error.
        assertFalse(new GroupConfigFile(new File(dir, "absent.conf").getPath()).group("tenantDBA").contains("user"));
    }
}
