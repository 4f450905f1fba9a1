/*
 * Keeps a short, expiring trace log per string id in one shared cache: start creates a fixed-size
 * ring of messages for an id, get fetches it, and trace, tag and link write through the cache,
 * passing the entry's lifetime with each write. Once the ring is full, trace overwrites the oldest
 * slot, and forEach replays the slots from oldest to newest.
 */
package com.teldatro.kernel.shared;

import com.teldatro.kernel.shared.kv.CacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Processing {
	
	/**
	 * The defaults are a ring length of 10 and a lifetime of 180 seconds, read once from
	 * ConfigPriority. A length of 0 makes trace and forEach throw ArithmeticException on the
	 * modulo.
	 */
	int trace_length = Config.ConfigPriority.option().getInt("shared.jdk8.module.processing.traceLength", 10);
	
	int expiredTimeSec = Config.ConfigPriority.option().getInt("shared.jdk8.module.processing.expiredTimeSec", 3 * 60);
	
	Processing tag(String tag);
	
	String tag();
	
	Processing link(Object link);
	
	Object link();
	
	void trace(String content);
	
	void forEach(Consumer<String> consumer);
	
	static Processing start(String id, int expiredTimeSec) {
		return Processing.ProcessingImpl.from(id, trace_length, expiredTimeSec);
	}
	
	static Processing start(String id) {
		return start(id, expiredTimeSec);
	}
	
	static Processing get(String id) {
		return Processing.ProcessingImpl.get(id);
	}
	
	static int count() {
		// The backend of MapCacheService is its Map of entries, one per live id.
		return ((Map) Processing.ProcessingImpl.cache.backend()).size();
	}
	
	
	class ProcessingImpl implements Processing {
		
		private final static Logger log = LoggerFactory.getLogger(ProcessingImpl.class);
		
		private final String id;
		
		private final int size;
		
		private final List<String> list;
		
		private final AtomicLong index = new AtomicLong(0);
		
		private String tag;
		
		private Object link;
		
		private ProcessingImpl(String id, int size, int expiredTimeSec) {
			this.id = id;
			this.size = size;
			this.expiredTimeSec = expiredTimeSec;
			// Pre-filled with nulls because List.set only replaces existing positions; without
			// them the first trace would throw IndexOutOfBoundsException.
			this.list = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				this.list.add(null);
			}
		}
		
		/**
		 * Entries expire after their own time; removal is only logged. The final argument 3 is the
		 * expiry wheel's poll timeout in ms, which MapCacheService raises to its 100 ms minimum.
		 */
		private static final CacheService<String, ProcessingImpl> cache
				= new CacheService.MapCacheService<>(true, CachedExecutors.impl("processing", 1, 1), (entry, startTime, scanTime, expiredTime) -> {
			log.info("processing is removed: " + entry.getKey());
		}, 3);
		
		private final int expiredTimeSec;
		
		static ProcessingImpl from(String id, int size, int expiredTimeSec) {
			// The update function ignores any existing entry, so starting an id that is already
			// cached builds a new empty ring.
			return cache.updateAndGet(id, (processing) -> new ProcessingImpl(id, size, expiredTimeSec), expiredTimeSec, TimeUnit.SECONDS);
		}
		
		static ProcessingImpl get(String id) {
			return cache.get(id);
		}
		
		@Override
		public void trace(String content) {
			cache.getAndUpdate(this.id, new Function<ProcessingImpl, ProcessingImpl>() {
				@Override
				public ProcessingImpl apply(ProcessingImpl processing) {
					// If nothing is cached under this id, for example after expiry, this instance
					// is written to and handed back to the cache; tag and link do the same.
					if (processing == null) {
						processing = ProcessingImpl.this;
					}
					// The counter picks the slot modulo size: with size 10, the twelfth trace has
					// index 11 and overwrites slot 1.
					processing.list.set((int) (processing.index.getAndIncrement() % processing.size), content);
					return processing;
				}
			}, this.expiredTimeSec, TimeUnit.SECONDS, true);
		}
		
		@Override
		public void forEach(Consumer<String> consumer) {
			// Slot index % size is the next one to be written, so it holds the oldest entry; for
			// example, with size 10 after 12 traces, reading starts at slot 2, covers 2 to 9, then
			// 0 to 1. Slots that were never written are passed as null.
			int i = (int) (this.index.get() % this.size);
			for (int j = i; j < this.list.size(); j++) {
				consumer.accept(this.list.get(j));
			}
			for (int j = 0; j < i; j++) {
				consumer.accept(this.list.get(j));
			}
		}
		
		@Override
		public Processing tag(String tag) {
			cache.getAndUpdate(this.id, new Function<ProcessingImpl, ProcessingImpl>() {
				@Override
				public ProcessingImpl apply(ProcessingImpl processing) {
					if (processing == null) {
						processing = ProcessingImpl.this;
					}
					processing.tag = tag;
					return processing;
				}
			}, this.expiredTimeSec, TimeUnit.SECONDS, true);
			return this;
		}
		
		@Override
		public String tag() {
			return this.tag;
		}
		
		@Override
		public Processing link(Object link) {
			cache.getAndUpdate(this.id, new Function<ProcessingImpl, ProcessingImpl>() {
				@Override
				public ProcessingImpl apply(ProcessingImpl processing) {
					if (processing == null) {
						processing = ProcessingImpl.this;
					}
					processing.link = link;
					return processing;
				}
			}, this.expiredTimeSec, TimeUnit.SECONDS, true);
			return this;
		}
		
		@Override
		public Object link() {
			return this.link;
		}
	}
}
