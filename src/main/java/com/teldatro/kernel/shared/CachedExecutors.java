/*
 * Builds named thread pools from a ThreadConfig: each factory turns the config into a thread
 * factory, a rejection handler and an executor. DefaultCachedExecutors runs both factories once in
 * its constructor, creating one scheduled pool and one general pool, and returns those same
 * instances on every call. The interface's own accessors throw UnsupportedOperationException
 * unless an implementation overrides them.
 */
package com.teldatro.kernel.shared;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public interface CachedExecutors {
	
	static CachedExecutors impl(String name) {
		return new DefaultCachedExecutors(name);
	}
	
	static CachedExecutors impl(String name, int scheduleThreadCount, int executeThreadCount) {
		return new DefaultCachedExecutors(name, scheduleThreadCount, executeThreadCount);
	}
	
	default ScheduledExecutorService scheduledExecutorService() {
		throw new UnsupportedOperationException();
	}
	
	default ExecutorService executorService() {
		throw new UnsupportedOperationException();
	}
	
	interface ExecutorServiceFactory<T extends ExecutorService> {
		T factory(ThreadConfig threadConfig);
	}
	
	abstract class AbstractExecutorServiceFactory<T extends ExecutorService>
			implements ExecutorServiceFactory<T> {
		
		/**
		 * Threads are named after the config plus a counter from 1, such as
		 * "processing-schedule-1", and take its daemon flag; each returned factory keeps its own
		 * counter.
		 */
		protected ThreadFactory threadFactory(ThreadConfig threadConfig) {
			return new ThreadFactory() {
				
				int index = 0;
				
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, threadConfig.getName() + "-" + (++index));
					thread.setDaemon(threadConfig.isDaemon());
					return thread;
				}
			};
		}
		
		/**
		 * The four helpers return the standard JDK policies: abort throws
		 * RejectedExecutionException, caller-runs runs the task on the submitting thread,
		 * discard-oldest drops the queue head and retries, and discard drops the new task.
		 */
		protected RejectedExecutionHandler abortIfLess() {
			return new ThreadPoolExecutor.AbortPolicy();
		}
		
		protected RejectedExecutionHandler callerRunsIfLess() {
			return new ThreadPoolExecutor.CallerRunsPolicy();
		}
		
		protected RejectedExecutionHandler discardOldestIfLess() {
			return new ThreadPoolExecutor.DiscardOldestPolicy();
		}
		
		protected RejectedExecutionHandler discardIfLess() {
			return new ThreadPoolExecutor.DiscardPolicy();
		}
	}
	
	
	final class SimpleScheduledThreadPoolExecutorFactory extends AbstractExecutorServiceFactory<ScheduledThreadPoolExecutor> {
		
		@Override
		public ScheduledThreadPoolExecutor factory(ThreadConfig threadConfig) {
			ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(threadConfig.getAliveCount(),
					this.threadFactory(threadConfig), this.callerRunsIfLess());
			// Set before allowCoreThreadTimeOut(true), which throws IllegalArgumentException for a
			// zero keep-alive, so aliveTime must be above 0; idle core threads then end after
			// aliveTime seconds.
			scheduledThreadPoolExecutor.setKeepAliveTime(threadConfig.getAliveTime(), TimeUnit.SECONDS);
			scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
			return scheduledThreadPoolExecutor;
		}
	}
	
	
	final class SimpleThreadPoolExecutorFactory extends AbstractExecutorServiceFactory<ThreadPoolExecutor> {
		
		@Override
		public ThreadPoolExecutor factory(ThreadConfig threadConfig) {
			// New threads above aliveCount start only when the queue of queueSize, which must be
			// at least 1, is full; with maxCount threads also busy the handler runs, caller-runs
			// if none is set.
			return new ThreadPoolExecutor(threadConfig.getAliveCount(), threadConfig.getMaxCount(),
					threadConfig.getAliveTime(), TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(threadConfig.queueSize),
					this.threadFactory(threadConfig), threadConfig.getHandler() == null ? this.callerRunsIfLess() : threadConfig.getHandler());
		}
	}
	
	final class DefaultCachedExecutors implements CachedExecutors {
		
		private static final Logger log = LoggerFactory.getLogger(DefaultCachedExecutors.class);
		
		private final String name;
		
		private final int scheduleThreadCount;
		
		private final int executeThreadCount;
		
		private ScheduledExecutorService scheduledExecutorService;
		
		private ExecutorService executorService;
		
		public DefaultCachedExecutors(String name, int scheduleThreadCount, int executeThreadCount) {
			this.name = name;
			this.scheduleThreadCount = scheduleThreadCount;
			this.executeThreadCount = executeThreadCount;
			this.initScheduledExecutor();
			this.initExecutor();
		}
		
		public DefaultCachedExecutors(String name) {
			this(name, 1, Runtime.getRuntime().availableProcessors());
		}
		
		private void initExecutor() {
			// A count below 1 is only logged: the ThreadPoolExecutor constructor then throws
			// IllegalArgumentException, and the catch rethrows it wrapped in RuntimeException.
			if (this.executeThreadCount < 1) {
				log.warn("cannot init execute: " + executeThreadCount);
			}
			ThreadConfig threadConfig = new ThreadConfig();
			threadConfig.setName(name + "-execute");
			threadConfig.setAliveCount(this.executeThreadCount);
			// Core equals max, so the pool stays at executeThreadCount threads and the 300-second
			// keep-alive never ends one.
			threadConfig.setMaxCount(this.executeThreadCount);
			threadConfig.setAliveTime(5 * 60);
			threadConfig.setQueueSize(100000);
			// Once 100000 tasks wait and all threads are busy, the submitting thread runs the next
			// task itself rather than dropping it.
			threadConfig.setHandler(new ThreadPoolExecutor.CallerRunsPolicy());
			try {
				this.executorService = new SimpleThreadPoolExecutorFactory().factory(threadConfig);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		private void initScheduledExecutor() {
			// Only logged: a negative count then makes the ScheduledThreadPoolExecutor constructor
			// throw, which the catch rethrows as RuntimeException.
			if (this.scheduleThreadCount < 1) {
				log.warn("cannot init schedule: " + this.scheduleThreadCount);
			}
			ThreadConfig threadConfig = new ThreadConfig();
			threadConfig.setName(name + "-schedule");
			// scheduleThreadCount core threads; a ScheduledThreadPoolExecutor does not add threads
			// beyond its core size.
			threadConfig.setAliveCount(this.scheduleThreadCount);
			threadConfig.setMaxCount(this.scheduleThreadCount);
			threadConfig.setAliveTime(5 * 60);
			try {
				this.scheduledExecutorService = new SimpleScheduledThreadPoolExecutorFactory().factory(threadConfig);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public ScheduledExecutorService scheduledExecutorService() {
			return scheduledExecutorService;
		}
		
		@Override
		public ExecutorService executorService() {
			return executorService;
		}
	}
	
	
	@Data
	class ThreadConfig implements Model {
		
		private String name;
		
		private int aliveCount;
		
		private int maxCount;
		
		private long aliveTime;
		
		/**
		 * False gives non-daemon threads, which keep the JVM running while they live.
		 */
		private boolean daemon = false;
		
		/**
		 * Null makes SimpleThreadPoolExecutorFactory fall back to caller-runs; the scheduled
		 * factory never reads this field.
		 */
		private RejectedExecutionHandler handler;
		
		private int queueSize = Integer.MAX_VALUE;
	}
}
