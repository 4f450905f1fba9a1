/*
 * Parses a sectioned key=value text file once, in the constructor, into one map per bracketed
 * section name, and hands each section out through group as an IVal. A missing file leaves every
 * section empty, while a read failure surfaces as a RuntimeException. refresh rereads the file by
 * building a new instance, so an existing instance never changes after construction.
 */
package com.teldatro.kernel.shared.config;

import com.teldatro.kernel.shared.IVal;
import com.teldatro.kernel.shared.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config file like below <br>
 * 支持以 '#' 开头的注释行 <br>
 * 支持即时读取 {@link #refresh()} <br>
 * <code>
 * [tenantDBA] <br>
 * user=root <br>
 * port=3306 <br>
 *              <br>
 * [tenantDB_4001] <br>
 * user=root <br>
 * port=3306 <br>
 * </code>
 * <br>
 * @Description: 一级配置文件读取器 <br>
 */
public class GroupConfigFile {

    private final Map<String, GroupConfig> map = new ConcurrentHashMap<>();

    private final String filePath;

    public GroupConfigFile(String filePath) {
        this.filePath = filePath;
        try {
            this.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void load() throws IOException {
        File dataFile = new File(filePath);
        if (!dataFile.exists()) {
            return;
        }
        // Stays null until the first [section] line, so key=value lines above any header are
        // dropped.
        String tag = null;
        try (BufferedReader fileReader = new BufferedReader(new FileReader(dataFile))) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                // Only the whole line is trimmed, not the key and value on their own: "port =
                // 3306" stores key "port " and value " 3306".
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    tag = line.substring(1, line.length() - 1);
                    continue;
                }
                if (Util.isNotEmpty(tag)) {
                    // Blank lines and any other lines without '=' are skipped silently.
                    int p = line.indexOf("=");
                    //按第一个'='拆分，之后的'='保留在value中
                    if (p != -1) {
                        String key = line.substring(0, p);
                        String value = line.substring(p + 1);

                        // A repeated section header finds the existing map, so both blocks merge,
                        // and a later duplicate key overwrites the earlier value.
                        GroupConfig groupConfig = map.get(tag);
                        if(groupConfig == null) {
                            groupConfig = new GroupConfig();
                            map.put(tag, groupConfig);
                        }
                        groupConfig.put(key, value);
                    }
                }
            }
        }
    }

    public IVal group(String tag) {
        GroupConfig groupConfig = map.get(tag);
        return groupConfig == null ? EMPTY : groupConfig;
    }

    /**
     * Shared by every section that has no entries, so callers get their defaults instead of null.
     */
    private static final GroupConfig EMPTY = new GroupConfig();

    private static class GroupConfig extends ConcurrentHashMap<String, String> implements IVal {

        @Override
        public boolean contains(String key) {
            return containsKey(key);
        }

        @Override
        public Object getObject(String key, Object def) {
            String v = get(key);
            return v == null ? def : v;
        }
    }

    /**
     * 用于即时生效
     */
    public GroupConfigFile refresh() {
        return new GroupConfigFile(filePath);
    }
}
