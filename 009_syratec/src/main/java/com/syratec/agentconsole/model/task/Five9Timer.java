/*
 * Runs Five9Task instances on one shared 32-thread scheduled pool and keeps a map from string key
 * to ScheduledFuture, so tasks can be replaced or cancelled by key. Callers use the singleton:
 * startTimer schedules a single run after a delay in seconds, startScheduledTask picks a
 * fixed-delay repeat for repeatable tasks, and cancelTimer cancels by key. Each run is wrapped so
 * that task exceptions are logged, and one-shot entries remove themselves from the map when done.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread Pool management class.
 */
public class Five9Timer {
    private static final Logger LOG = LoggerFactory.getLogger(Five9Timer.class);

    private static final String THREAD_NAME_FORMAT = "Five9Timer-task-%d";

    private static final int THREAD_POOL_SIZE = 32;

    private final ScheduledThreadPoolExecutor scheduledThreadPool;

    private final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Private; SingletonHolder builds the only instance lazily, and the JVM runs that class
     * initialisation once and thread-safely.
     */
    private Five9Timer() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(THREAD_NAME_FORMAT).build();
        this.scheduledThreadPool = new Five9TaskExecutor(THREAD_POOL_SIZE, namedThreadFactory);

        MetricMonitorRegistry.initFive9TimerMetrics(this.scheduledThreadPool);
    }

    private static class SingletonHolder {
        public static final Five9Timer INSTANCE = new Five9Timer();

        private SingletonHolder() {
            throw new UnsupportedOperationException();
        }
    }

    public static Five9Timer getInstance() {
        return Five9Timer.SingletonHolder.INSTANCE;
    }

    public class Five9TaskWrapper implements Runnable{
        private String key;
        private int type;
        private Five9Task task;
        /**
         * startTimer sets this right after scheduling and the worker thread reads it, hence
         * volatile; repeatable tasks leave it null and never read it.
         */
        private volatile ScheduledFuture<?> future;

        public Five9TaskWrapper(String key, Five9Task task){
            this.key = key;
            this.task = task;
        }

        public String getKey(){
            return this.key;
        }

        public Five9Task getTask(){
            return this.task;
        }

        @Override
        public void run() {
            LOG.debug("WorkerRunnable::run() tenantId[{}] type[{}] key[{}]", this.task.getTenantId(), this.type, this.key);

            // Catching here keeps a failure out of the pool; with a fixed-delay schedule, an
            // exception escaping run would suppress all later runs.
            try{
                this.task.run();
            }catch(Exception e){
                LOG.error("WorkerRunnable::run() - EXCEPTION", e);
            }
            finally{
                // in case task scheduled with fixed time - we don't need to clear it
                if(!this.task.isRepeatable()){
                    // The two-argument remove drops the entry only while it still maps to this
                    // run's future, so a newer task started under the same key stays tracked.
                    scheduledTasks.remove(this.key, this.future);
                }
            }
        }
    }

    /**
     * Start timer
     * @param clearExisting - if true, the task already scheduled under this key is cancelled first
     */
    public void startTimer(String key, Five9Task task, int timeout, boolean clearExisting){
        try {
            // clear the existing task in case clearExisting set to true
            if(clearExisting) {
                // Without clearExisting, the put below replaces the map entry, but an earlier task
                // under the key stays scheduled and can no longer be cancelled by key.
                cancelTimer(key);
            }

            LOG.debug("Five9Timer::startTimer() key[{}] type[{}] timeout[{}] clearExisting[{}]", new Object[]{
                    key,
                    task.getActionName(),
                    timeout,
                    clearExisting
            });

            // create runnable task
            final Five9TaskWrapper worker = new Five9TaskWrapper(key, task);

            // The timeout is in seconds, e.g. 30 runs the task once about 30 s from now;
            // scheduling failures are logged below, not thrown.
            ScheduledFuture<?> scheduledFuture = this.scheduledThreadPool.schedule(worker, timeout, TimeUnit.SECONDS);
            worker.future = scheduledFuture;

            this.scheduledTasks.put(key, scheduledFuture);

            LOG.debug("Five9Timer::startTimer() key[{}] task [{}] was scheduled", key, task.getActionName());
        }catch (Exception e){
            LOG.error("Five9Timer::startTimer() - EXCEPTION from tenantId[{}] message-parameters[{}]",
                    new Object[]{task.getTenantId(),
                            messageOf(task),
                            e
                    });
        }

    }

    /**
     * Start task; repeatable tasks run with a fixed delay, others run once
     * @param clearExisting - if true, the task already scheduled under this key is cancelled first
     */
    public void startScheduledTask(String key, Five9Task task, int timeout, boolean clearExisting){
        try {
            // clear the existing task in case clearExisting set to true
            if(clearExisting) {
                cancelTimer(key);
            }

            LOG.debug(String.format("Five9Timer::startScheduledTask() key[%s] type[%s] timeout[%d] clearExisting[%b]",
                    key,
                    task.getActionName(),
                    timeout,
                    clearExisting
                    ));

            // create runnable task
            final Five9TaskWrapper worker = new Five9TaskWrapper(key, task);

            // For a repeatable task, the first run comes after timeout seconds and each later run
            // comes timeout seconds after the previous run ends, e.g. with 10 and a 2 s run the
            // second run starts near 22 s; a timeout of zero or less makes scheduleWithFixedDelay
            // throw IllegalArgumentException, which is logged.
            if(task.isRepeatable()) {

                ScheduledFuture<?> scheduledFuture = this.scheduledThreadPool.scheduleWithFixedDelay(worker, timeout, timeout, TimeUnit.SECONDS);
                this.scheduledTasks.put(key, scheduledFuture);

                LOG.debug("Five9Timer::startScheduledTask() key[{}] task [{}] was scheduled", key, task.getActionName());
            }
            else{
                // Passes clearExisting on, so startTimer cancels again; the key was usually
                // already cleared above, so that second cancel finds nothing.
                startTimer(key, task, timeout, clearExisting);
            }

        }catch (Exception e){
            LOG.error("Five9Timer::startTimer() - EXCEPTION fro tenantId[{}] message-parameters[{}]",
                    new Object[]{task.getTenantId(),
                            messageOf(task),
                            e
                    });
        }

    }

    /**
     * Returns null rather than propagating, e.g. the NullPointerException from getMessage on tasks
     * with null parameters, so the error log itself cannot fail.
     */
    private static Object messageOf(Five9Task task) {
        try {
            return task.getMessage();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Cancel task
     */
    public void cancelTimer(String key)  {
        LOG.debug(String.format("Five9Timer::cancelTimer() key[%s] Trying to remove task from queue", key));
        try {
            ScheduledFuture<?> scheduledFuture = this.scheduledTasks.get(key);

            // cancel(false) does not interrupt a run already in progress and only stops pending
            // runs; the conditional remove keeps any other future put under the key since the get.
            if (scheduledFuture != null) {

                // Canceling timer
                scheduledFuture.cancel(false);
                this.scheduledTasks.remove(key, scheduledFuture);

                LOG.debug(String.format("Five9Timer::cancelTimer() key[%s] Task was canceled", key));
            }
        } catch (Exception e) {
            LOG.error("Five9Timer::cancelTimer() - EXCEPTION", e);
        }
    }

    public void shutdown(){
        LOG.info("Five9Timer::shutdown() Application shutdown was triggered ");

        try{
            // Stops new scheduling and waits at most 2 seconds; runs still going after that are
            // not interrupted, and the wait's result is ignored.
            this.scheduledThreadPool.shutdown();
            this.scheduledThreadPool.awaitTermination(2L, TimeUnit.SECONDS);
        }catch(Exception ex){
            LOG.error("Five9Timer::shutdown() Exception ", ex);
        }
    }
}
