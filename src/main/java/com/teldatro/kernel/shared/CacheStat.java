/*
 * Counts hits and misses in two separate AtomicLong counters; each call adds to one counter and
 * returns its new total, so concurrent callers never lose an increment.
 */
package com.teldatro.kernel.shared;

import java.util.concurrent.atomic.AtomicLong;

public interface CacheStat {
	
	/**
	 * Every call builds a new instance whose counters start at zero.
	 */
	static CacheStat cacheStat() {
		return new CacheStatImpl();
	}
	
	long hit(long count);
	
	long miss(long count);
	
	long hit();
	
	long miss();
	
	
	class CacheStatImpl implements CacheStat {
		
		private final AtomicLong missCount = new AtomicLong(0);
		
		private final AtomicLong hitCount = new AtomicLong(0);
		
		@Override
		public long hit(long count) {
			return hitCount.addAndGet(count);
		}
		
		@Override
		public long miss(long count) {
			return missCount.addAndGet(count);
		}
		
		@Override
		public long hit() {
			return hit(1);
		}
		
		@Override
		public long miss() {
			return miss(1);
		}
	}
}
