/*
 * Serves configuration from nested maps, resolving a dotted key such as "db.port" one segment per
 * map level.
 */
package com.teldatro.kernel.shared.config;

import com.teldatro.kernel.shared.Config;

import java.util.HashMap;
import java.util.Map;

public class MapConfig implements Config {

	private final Map root;
	
	public MapConfig(Map root) {
		this.root = root == null ? new HashMap() : root;
	}
	
	/**
	 * With root {db={port=3306}}, "db.port" gives 3306, "db" gives the inner map, "db.host" gives
	 * null, and "db.port.x" throws because a non-map value sits before the last segment.
	 */
	private Object getObject(String key) {
		String[] keys = key.split("\\.");
		Map indexMap = root;
		Object result = null;
		for (int index = 0; index < keys.length; index++) {
			String part = keys[index];
			result = indexMap.get(part);
			if (Map.class.isInstance(result)) {
				indexMap = (Map)result; 
			} else if (result == null) {
				break;
			} else if (index != keys.length - 1) {
				throw new RuntimeException(key + " invalid.");
			}
		}
		return result;
	}
	
	@Override
	public boolean contains(String key) {
		String[] keys = key.split("\\.");
		Map indexMap = root;
		Object value = null;
		boolean contains = true;
		for (int index = 0; index < keys.length; index++) {
			String part = keys[index];
			if (indexMap.containsKey(part)) {
				value = indexMap.get(part);
				if (Map.class.isInstance(value)) {
					indexMap = (Map)value; 
				} else if (value == null) {
					// A key mapped to null counts as present only at the last segment, yet
					// getObject still returns the default for it.
					contains = index == keys.length - 1;
					break;
				} else if (index != keys.length - 1) {
					throw new RuntimeException(key + " invalid.");
				}
			} else {
				contains = false;
				break;
			}
		}
		return contains;
	}

	@Override
	public Object getObject(String key, Object def) {
		Object result = getObject(key);
		return result == null ? def : result;
	}

	public boolean isEmpty() {
		return root.isEmpty();
	}
}
