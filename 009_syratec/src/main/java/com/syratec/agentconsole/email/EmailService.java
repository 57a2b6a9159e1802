/*
 * Queues emails for delayed re-sending and drains them on a single background thread that starts
 * when the singleton is first created. Callers hand messages to addEmailForRetry. The inner
 * processor thread wakes about every 100 ms and takes at most one message from the shared queue.
 * It passes the message to ACServiceHelper.execute once its retry delay has passed, or otherwise
 * puts it back at the tail. shutdown stops the loop and nulls the queue, and any message added
 * after that is dropped with a warning.
 */
package com.syratec.agentconsole.email;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmailService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailService.class);
    private static final String UNEXPECTED_ERROR = "Unexpected error";
    private static final long PRINT_ET = (1000*60*60); // print stats every 1 hour
    private volatile boolean bGo = true;
    /**
     * Minimum time in milliseconds since a message's own timestamp before it is retried; the
     * constructor replaces the 200 default with the configured value.
     */
    private long retryDelayMS = 200;
    /**
     * Volatile because shutdown may set it to null from another thread. Readers copy it into a
     * local once, so the null check and the later use see the same reference.
     */
    private volatile LinkedBlockingQueue<EmailInfo> emailRetryQueue = new LinkedBlockingQueue<>();
    private EmailProcessor processor = null;

    private EmailService() {
        LOGGER.debug("Starting EmailService...");

        // Reads attachRetryDelay from the agentconsole settings and falls back to 200 ms when it
        // is not set.
        retryDelayMS = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getLong("attachRetryDelay", 200);

        processor = new EmailProcessor("EmailService");
        processor.start();

        MetricMonitorRegistry.initEmailRetryQueueMetrics(emailRetryQueue, "EMAIL_RETRY_QUEUE");
    }

    /**
     * Holder idiom: the JVM initializes this class, which builds the service and starts its
     * thread, on the first getInstance call, and only once even when several threads call it at
     * the same time.
     */
    private static class SingletonHolder {
        public static final EmailService INSTANCE = new EmailService();
    }

    public static EmailService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private class EmailProcessor extends Thread {
        private static final int WAIT_TIME = 100;
        private long lastTS = 0;
        private long lastTS2 = 0;

        public EmailProcessor(String name) {
            super(name);
            lastTS = System.currentTimeMillis();
            lastTS2 = System.currentTimeMillis();
        }

        @Override
        public void run() {
            LOGGER.debug("Starting polling email retry queue...");
            while(bGo){
                try {
                    long ts = System.currentTimeMillis();

                    // print stats every 1 hour
                    if ((ts - lastTS) > PRINT_ET) {
                        lastTS = ts;
                    }

                    processEmailRetryQueue();

                    // Wait a little bit before next iteraion
                    TimeUnit.MILLISECONDS.sleep(WAIT_TIME);
                } catch(InterruptedException e){
                    // Interruption ends the thread: the interrupt flag is restored and the loop
                    // breaks. Any other exception, caught below, is only logged, so polling goes
                    // on.
                    LOGGER.error("Interrupted while sleeping", e);
                    Thread.currentThread().interrupt();
                    break;
                } catch(Exception ex){
                    LOGGER.error(UNEXPECTED_ERROR, ex);
                }
            }
        }

        // check email retry queue and process email (re-attempt sending)
        private final void processEmailRetryQueue() {

            try {
                final LinkedBlockingQueue<EmailInfo> queue = emailRetryQueue;
                // A null queue means shutdown has run; the method then returns with nothing done
                // beyond the throttled log.
                if (queue == null || queue.isEmpty()) {
                    long ts = System.currentTimeMillis();
                    if ((ts - lastTS2) > PRINT_ET) {
                        lastTS2 = ts;
                        LOGGER.debug("email retry queue is empty");
                    }
                    return;
                }

                long ts = System.currentTimeMillis();
                if ((ts - lastTS2) > PRINT_ET) {
                    lastTS2 = ts;
                    LOGGER.debug("processing email retry queue: {}", queue.size());
                }

                // 1) get email message
                final EmailInfo emailInfo = queue.poll();
                if (emailInfo == null) {
                    LOGGER.debug("Ignoring null email message");
                    return;
                }

                // 2)check email retry timeout...
                final long ts1 = System.currentTimeMillis();
                // With the default 200 ms, a message stamped at t=1000 and polled at t=1150 has
                // waited 150 ms and goes back to the tail. Polled again at t=1250, it has waited
                // 250 ms and is executed. Because a postponed message rejoins the tail, the
                // messages queued behind it are looked at first.
                if ((ts1 - emailInfo.getLastTS()) > retryDelayMS) {
                    ACServiceHelper.execute(emailInfo);
                } else {
                    // postpone re-attempt...
                    queue.add(emailInfo);
                }

            } catch(Exception ex){
                LOGGER.error(UNEXPECTED_ERROR, ex);
            }

        }
    }

    public void shutdown(){
        try {
            bGo = false;

            // Messages still waiting are discarded without being sent. Nulling the field makes
            // later addEmailForRetry calls drop new messages with a warning.
            if (emailRetryQueue != null) {
                emailRetryQueue.clear();
                emailRetryQueue = null;
            }
        } catch(Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    public void addEmailForRetry(final EmailInfo emailInfo) {
        // Read once into a local so a concurrent shutdown cannot null the field between the check
        // and the add.
        final LinkedBlockingQueue<EmailInfo> queue = emailRetryQueue;
        if (queue == null) {
            LOGGER.warn("Email service is shut down, email dropped without being sent");
            return;
        }
        queue.add(emailInfo);
    }
}
