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
 * This is used for interaction service thread pool and is of Queue Type
 * It takes in thread info which includes threadName, minThreads, maxThreads and threadKeepAliveMs as
 * constructor arguments.
 * Also contains a enum queue type that can be used to get different queue instances of the same type.
 * Eg: All interaction service related tasks to be routed to OMNI_QUEUE
 */
public final class TaskServiceIntrx {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskServiceIntrx.class);

    // Min threads
    private static int MIN_THREADS = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getInt("intxSvcTaskMinThreads", 5);

    // Max threads
    private static int MAX_THREADS = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getInt("intxSvcTaskMaxThreads", 100);
    private static final long THREAD_KEEP_ALIVE =  120000L;

    // Thread pool service
    private ThreadPoolExecutor service = null;

    /**
     * Queue type should be defined for each queue
     * THis is extendable and has a default "OMNI_QUEUE" instance
     */
    private enum QueueType {
        /**
         * A nested enum is initialized on first use. This pool and its metrics are therefore
         * created on the first getOmniQueueInstance() call, after MIN_THREADS and MAX_THREADS are
         * read. Threads are named SccProcessor_1-1, SccProcessor_1-2 and so on.
         */
        OMNI_QUEUE(1, new TaskServiceIntrx(newThreadInfo("SccProcessor_1-", MIN_THREADS, MAX_THREADS, THREAD_KEEP_ALIVE)));

        final TaskServiceIntrx queue;
        QueueType(int type, TaskServiceIntrx queue) {
            this.queue = queue;
        }

        public TaskServiceIntrx getQueue() {
            return queue;
        }
    }

    /**
     * Static method that returns the OMNI_QUEUE instance
     */
    public static TaskServiceIntrx getOmniQueueInstance() {
            // Every caller gets the same pool instance.
            return QueueType.OMNI_QUEUE.getQueue();
    }

    // Constructor
    private TaskServiceIntrx(ThreadInfo ti) {
        service = newService(ti);
        MetricMonitorRegistry.initTaskServiceIntrxMetrics(service, ti.getThreadName());
    }

    /**
     * Executes the runnable task passed and submits it to the queue
     * @param task the task to run
     */
    public void execute(Runnable task) {
        service.execute(task);
    }

    public void shutdown() {
        try {
            if (service != null) {
                service.shutdown();
                // Returns after at most 500 ms even if tasks are still running; they are not
                // cancelled.
                service.awaitTermination(500, TimeUnit.MILLISECONDS);
                service = null;
            }
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    private ThreadPoolExecutor newService(ThreadInfo ti) {
        // Threads above the minimum stop after ti's keep-alive, which is 120 s for OMNI_QUEUE.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(ti.getMinThreads(), ti.getMaxThreads(), ti.getThreadKeepAliveMs(), TimeUnit.MILLISECONDS, new TaskQueue(), new DefaultThreadFactory(ti));

        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor threadPoolExecutor) {
                try {
                    // Runs once the pool is at its maximum and the queue refused the task. put on
                    // the Integer.MAX_VALUE-capacity queue skips the size check, so the task
                    // waits. After shutdown it is dropped without notice.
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
     * Private class that defines the thread info
     * threadName
     * minThreads
     * maxThreads
     * threadKeepAliveMs
     */
    private static class ThreadInfo {
        private String threadName;
        private int minThreads;
        private int maxThreads;
        private long threadKeepAliveMs = THREAD_KEEP_ALIVE;

        public ThreadInfo(String threadName, int minThreads, int maxThreads, long threadKeepAliveMs) {
            this.threadName = threadName;
            this.minThreads = minThreads;
            this.maxThreads = maxThreads;
            this.threadKeepAliveMs = threadKeepAliveMs;
        }

        public String getThreadName() {
            return threadName;
        }

        public int getMinThreads() {
            return minThreads;
        }

        public int getMaxThreads() {
            return maxThreads;
        }

        public long getThreadKeepAliveMs() {
            return threadKeepAliveMs;
        }
    }

    /**
     * Static method used within the QueueType enum to construct a new ThreadInfo instance
     */
    private static ThreadInfo newThreadInfo(String threadName, int minThreads, int maxThreads, long threadKeepAliveMs) {
        return new ThreadInfo(threadName, minThreads, maxThreads, threadKeepAliveMs);
    }

    /**
     * Default thread factory
     */
    private class DefaultThreadFactory implements ThreadFactory {

        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public DefaultThreadFactory(ThreadInfo ti) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = ti.getThreadName();
        }

        @Override
        public Thread newThread(Runnable paramRunnable) {
            StringBuilder sb = new StringBuilder(namePrefix);
            sb.append(threadNumber.getAndIncrement());
            // Wraps on the class-wide MAX_THREADS, not ti's maximum; for OMNI_QUEUE the two are
            // equal.
            threadNumber.compareAndSet(MAX_THREADS + 1, 1);
            Thread t = new Thread(group, paramRunnable, sb.toString(), 0);
            // A new thread inherits daemon status and priority from its creator. These checks
            // reset them, so pool threads keep the JVM alive until shutdown.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * TaskQueue implementation
     * Offers are accepted only while at most one task is queued
     */
    private class TaskQueue extends LinkedBlockingQueue<Runnable> {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean offer(Runnable e) {
            // Accepts while 0 or 1 tasks wait, so at most two queue up. Beyond that the pool adds
            // threads up to its maximum first.
            if (size() <= 1) {
                return super.offer(e);
            } else {
                // lets the pool add a thread; otherwise the rejection handler queues the task
                return false;
            }
        }

    }

}
