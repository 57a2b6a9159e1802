/*
 * Runs background tasks on one shared thread pool, created on the first getInstance() call. The
 * pool keeps half the configured maximum as core threads and grows toward the maximum by refusing
 * queue offers once tasks back up. When all threads are taken, the rejection handler parks the
 * task in the queue instead of failing. After shutdown, execute silently drops tasks.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pool service
 */
public final class TaskService implements ACBaseService<Runnable> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskService.class);
    /**
     * Read once when the class loads, so the configuration service must be available before first
     * use; defaults to 100.
     */
    private static final int MAX_THREADS = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getInt("intxSvcTaskMaxThreads", 100);
    private static final long THREAD_KEEP_ALIVE = 10000L;

    // Thread pool service
    private volatile ThreadPoolExecutor service = null;


    // Constructor
    private TaskService() {
        service = newService();
        MetricMonitorRegistry.initTaskServiceMetrics(service);
    }

    private static class SingletonHolder {

        public static final TaskService INSTANCE = new TaskService();
    }


    /**
     * Service is a Singleton. This follows the Initialization-on-demand holder idiom wherein the initialization for the singleton only
     * occurs when getInstance() is called.
     * <p>
     *
     * @return The singleton instance of Service
     */
    public static TaskService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void execute(Runnable task) {
        // Reads the volatile field once so a concurrent shutdown cannot null it between the check
        // and the call.
        ThreadPoolExecutor current = service;
        if (current != null) {
            current.execute(task);
        }
    }

    public void shutdown() {
        try {
            if (service != null) {
                service.shutdown();
                // Waits at most 500 ms without interrupting running tasks; afterwards the field is
                // cleared so later execute calls do nothing.
                service.awaitTermination(500, TimeUnit.MILLISECONDS);
                service = null;
            }
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    private ThreadPoolExecutor newService() {
        // Core size is half the maximum rounded up: 100 gives 50, and 5 gives 3.
        int minThreads = (int) Math.ceil(0.5 * MAX_THREADS);

        ThreadPoolExecutor executor = new ThreadPoolExecutor(minThreads, MAX_THREADS, THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS, new TaskQueue(), new DefaultThreadFactory());

        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor threadPoolExecutor) {
                try {
                    // Reached once the pool is at its maximum and TaskQueue refused the offer. The
                    // put then adds the task to the effectively unbounded queue; after shutdown
                    // the task is dropped.
                    if (!threadPoolExecutor.isShutdown()) {
                        threadPoolExecutor.getQueue().put(r);
                    }
                } catch (InterruptedException e) {
                    // Should not happen.
                    Thread.currentThread().interrupt();
                }
            }

        });

        return executor;
    }

    /**
     * TaskQueue implementation
     * Offers are accepted only while at most one task is queued
     */
    private class TaskQueue extends LinkedBlockingQueue<Runnable> {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean offer(Runnable e) {
            if (size() <= 1) {
                return super.offer(e);
            } else {
                // lets the pool add a thread; otherwise the rejection handler queues the task
                return false;
            }
        }

    }

    /**
     * Default thread factory
     */
    private class DefaultThreadFactory implements ThreadFactory {

        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        DefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "ASYNC_";
        }

        @Override
        public Thread newThread(Runnable paramRunnable) {
            StringBuilder sb = new StringBuilder(namePrefix);
            sb.append(threadNumber.getAndIncrement());
            // Wraps the counter back to 1 after it passes MAX_THREADS, so with 100 threads the
            // names run ASYNC_1 to ASYNC_100 and then repeat.
            threadNumber.compareAndSet(MAX_THREADS + 1, 1);
            Thread t = new Thread(group, paramRunnable, sb.toString(), 0);
            // A new thread inherits daemon status and priority from its creator, so both are
            // reset; pool threads therefore keep the JVM alive until shutdown.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
