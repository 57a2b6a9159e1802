package com.syratec.agentconsole.handler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;

@Component
public class AsyncMonitor {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncMonitor.class);

	/** The default number of seconds to wait for an executor to terminate on shutdown. */
	private static final long DEFAULT_SECONDS_TO_WAIT_FOR_SHUTDOWN = 5L;

	/** The registered executors, shut down when {@link #stop()} is called. */
	private final Set<ExecutorService> executorServices = Collections.synchronizedSet(new CopyOnWriteArraySet<ExecutorService>());

	private final SimpleAsyncTaskExecutor asyncExecutor = new SimpleAsyncTaskExecutor();

	public AsyncMonitor() {
		LOGGER.info("constructor");
	}

	/**
	 * Creates and registers a limited cached {@link ExecutorService}.
	 *
	 * @param threadNamePrefix The prefix used for all thread names for the {@link ExecutorService}
	 * @param coreSize The number of threads to keep in the pool
	 * @param maxPoolSize The maximum number of threads to allow in the pool
	 * @param queueCapacity The capacity of the {@link BlockingQueue} for the {@link ExecutorService}
	 * @param reject If true, a task that cannot be queued replaces the oldest queued task;
	 *        otherwise the submitting thread waits until the task can be queued
	 * @return A newly created {@link ExecutorService}.
	 */
	public ExecutorService createLimitedCachedExecutorService(final String threadNamePrefix, int coreSize, int maxPoolSize,
			final int queueCapacity, boolean reject) {
		final CustomizableThreadFactory factory = new CustomizableThreadFactory(threadNamePrefix + "-");
		final LinkedBlockingQueue<Runnable> workQueue = new LoggedBlockingQueue<>(queueCapacity, threadNamePrefix);
		// Threads beyond coreSize start only when the bounded queue refuses a task, so the pool
		// grows only while the queue is full; idle extra threads end after 60 seconds.
		final ThreadPoolExecutor executorService = new ThreadPoolExecutor(coreSize, maxPoolSize, 60L, TimeUnit.SECONDS, workQueue, factory);
		executorService.setRejectedExecutionHandler(new RejectedTaskHandler(threadNamePrefix, reject, workQueue));

		registerExecutorService(executorService);

		return executorService;
	}

	/**
	 * Handler for rejected tasks executed on an {@link ExecutorService}.
	 */
	private static class RejectedTaskHandler implements RejectedExecutionHandler {
		private String threadNamePrefix;
		private boolean reject;
		private BlockingQueue<Runnable> workQueue;

		/**
		 * Creates an instance.
		 *
		 * @param threadNamePrefix The prefix for threads used in the {@link ExecutorService}
		 * @param reject True if the oldest queued task should be discarded to make room for a rejected task,
		 *        false if the rejected task should be put into the queue, waiting for space
		 * @param workQueue The {@link BlockingQueue} that backs the {@link ExecutorService}
		 */
		public RejectedTaskHandler(String threadNamePrefix, boolean reject, BlockingQueue<Runnable> workQueue) {
			this.threadNamePrefix = threadNamePrefix;
			this.reject = reject;
			this.workQueue = workQueue;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			try {
				LOGGER.error("we exceed our queue capacity for {}", threadNamePrefix);
				// Once shut down, the task is dropped with only the capacity error logged.
				if (!executor.isShutdown()) {
					if (reject) {
						// Discard oldest task and then execute this task again
						executor.getQueue().poll();
						// Resubmits through the pool; if other callers refill the queue first,
						// this handler runs again for the same task.
						executor.execute(r);
					} else {
						// Blocks the submitting thread until a slot frees, placing the task
						// straight on the queue without going through execute.
						workQueue.put(r);
					}
				}
			} catch (InterruptedException e) {
				LOGGER.warn("Thread is interrupted");
				Thread.currentThread().interrupt();
			}
		}
	}

	/**	A {@link LinkedBlockingQueue} that logs a warning if the queue is more than half full,
	 * and otherwise logs the remaining capacity if trace logging is enabled.
	 * 
	 * @param <E> The element type
	 */
	private static class LoggedBlockingQueue<E> extends LinkedBlockingQueue<E> {
		/** Default generate serial version UID */
		private static final long serialVersionUID = 1L;
		
		/** The number of milliseconds to wait between warnings */
		private static final long DELAY = TimeUnit.SECONDS.toMillis(30);
		
		/** The threshold at which logging occurs */
		private final int threshold;
		
		/** The name of the queue, used for logging */
		private final String name;
		
		private volatile long timeOfLastLog;

		/**	Creates an instance.
		 * 
		 * @param capacity The capacity of the queue
		 * @param name The name used for logging if the threshold is exceeded
		 */
		public LoggedBlockingQueue(int capacity, String name) {
			super(capacity);
			// Integer half: a capacity of 100 warns once fewer than 50 slots remain, while a
			// capacity of 1 gives 0 and never warns.
			threshold = capacity / 2;
			this.name = name;
		}

		@Override
		public boolean offer(E e) {
			final int remainingCapacity = this.remainingCapacity();
			// Capacity is read before this element is added. timeOfLastLog starts at 0, so the
			// first crossing warns at once; later warnings wait 30 seconds.
			if (remainingCapacity < threshold && (timeOfLastLog + DELAY) < System.currentTimeMillis()) {
				LOGGER.warn("{}: more than half full, remainingCapacity={}", name, remainingCapacity);
				timeOfLastLog = System.currentTimeMillis();
			} else if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("{}: remainingCapacity={}", name, remainingCapacity);
			}
			return super.offer(e);
		}
	}

	private void registerExecutorService(ExecutorService executorService) {
		executorServices.add(executorService);
	}

	private void unregisterExecutorService(ExecutorService executorService) {
		executorServices.remove(executorService);
	}

	/**
	 * Shuts down all registered executors.
	 *
	 */
	public void stop() {
		// The copy-on-write set iterates over a snapshot, so doShutdown removing entries
		// concurrently does not disturb this loop.
		for (final ExecutorService executorService : executorServices) {
			shutdownExecutorService(executorService);
		}
	}

	/**
	 * Shuts down an {@link ExecutorService}.
	 *
	 * @param executorService The {@link ExecutorService} to shutdown
	 */
	private void shutdownExecutorService(final ExecutorService executorService) {
		// Each shutdown runs on its own thread, so stop() returns at once and executors drain in
		// parallel, each for up to 5 seconds.
		asyncExecutor.execute(() -> doShutdown(executorService, DEFAULT_SECONDS_TO_WAIT_FOR_SHUTDOWN));
	}

	private void doShutdown(ExecutorService executorService, long secondsToWaitForShutdown) {
		if (executorService == null) {
			return;
		}

		try {
			LOGGER.debug("Do shutdown of executor[{}]", executorService);
			executorService.shutdown();

			try {
				if (executorService.awaitTermination(secondsToWaitForShutdown, TimeUnit.SECONDS)) {
					return;
				}
			} catch (Exception e) {
				LOGGER.error("Error", e);
			}

			// Reached on timeout or a failed wait; this interrupts running tasks and leaves queued
			// ones unrun.
			executorService.shutdownNow();
		} finally {
			// Removal happens even if shutdown throws, so a later stop() skips this executor.
			unregisterExecutorService(executorService);
		}
	}

}
