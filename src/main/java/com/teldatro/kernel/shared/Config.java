/*
 * Resolves configuration keys through an ordered list of sources: providers found by ServiceLoader
 * in discovery order, then JVM system properties, then environment variables, with the first
 * source that contains a key supplying its value. The single ConfigPriority instance builds that
 * list once during class initialization, and takeHighPriority puts a source ahead of all others.
 */
package com.teldatro.kernel.shared;

import java.util.LinkedList;
import java.util.ServiceLoader;

public interface Config extends IVal {
	
	class ConfigPriority implements Config {
		
		private final static LinkedList<Config> configList;
		
		static {
			configList = new LinkedList<>();
			ServiceLoader<ConfigProvider> serviceLoader = ServiceLoader.load(ConfigProvider.class);
			for (ConfigProvider cp : serviceLoader) {
				Config config = cp.get();
				configList.addLast(config);
			}
			configList.addLast(new Config.SystemPropertyConfig());
			configList.addLast(new Config.SystemEnvConfig());
		}
		
		private final static ConfigPriority INSTANCE;
		
		static {
			INSTANCE = new ConfigPriority();
		}
		
		private ConfigPriority() {
		
		}
		
		public static ConfigPriority option() {
			return INSTANCE;
		}
		
		@Override
		public Object getObject(String key, Object def) {
			for (Config config : configList) {
				if (config.contains(key)) {
					return config.getObject(key, def);
				}
			}
			return def;
		}
		
		/**
		 * Each call goes in front of earlier ones, so the most recently added source wins.
		 */
		public void takeHighPriority(Config config) {
			configList.addFirst(config);
		}
		
		@Override
		public boolean contains(String key) {
			for (Config config : configList) {
				if (config.contains(key)) {
					return true;
				}
			}
			return false;
		}
	}
	
	class SystemPropertyConfig implements Config {
		
		@Override
		public boolean contains(String key) {
			final String property = System.getProperty(key);
			return property != null;
		}
		
		@Override
		public Object getObject(String key, Object def) {
			final String property = System.getProperty(key);
			return property == null ? def : property;
		}
	}
	
	class SystemEnvConfig implements Config {
		
		@Override
		public boolean contains(String key) {
			final String property = System.getenv(key);
			return property != null;
		}
		
		@Override
		public Object getObject(String key, Object def) {
			final String property = System.getenv(key);
			return property == null ? def : property;
		}
	}
	
	
	interface ConfigProvider extends ServiceProvider<Config> {
	}
}
