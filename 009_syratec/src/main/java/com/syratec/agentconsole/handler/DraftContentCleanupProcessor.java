/*
 * Deletes the files stored for e-mail drafts on disk, with delayed retries. deleteDraftContent
 * only enqueues a CleanupTask in a DelayQueue; the work happens when process() is called, which
 * drains each task whose delay has expired and puts failed ones back with a new delay. The
 * directory is built from the agentconsole ftp_path setting plus tenant, interaction and
 * optionally agent segments. The queue is the only state shared between the two public methods,
 * and DelayQueue is thread-safe, so enqueuing and processing may run on different threads.
 */
package com.syratec.agentconsole.handler;

import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.logging.LoggingContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DraftContentCleanupProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DraftContentCleanupProcessor.class);

    /**
     * Wait in milliseconds before a failed task becomes available again; defaults to 5000.
     */
    @Value("${app.services.agentconsole.draft_content_cleanup_processor_retry_interval:5000}")
    private long retryInterval;

    /**
     * Total number of attempts per task, including the first; defaults to 3.
     */
    @Value("${app.services.agentconsole.draft_content_cleanup_processor_retry_count:3}")
    private int retryCount;

    private final SccAppConfigService configService;
    private final DelayQueue<CleanupTask> tasks = new DelayQueue<>();

    public DraftContentCleanupProcessor(SccAppConfigService configService) {
        this.configService = configService;
    }

    private final class CleanupTask implements Delayed {

        private final Long tenantId;
        private final String interactionId;
        private final Long agentId;
        /**
         * Starts at retryCount - 1. With the default of 3 it goes 2, 1, 0 across failures, and the
         * third failure ends the task, giving three attempts in total.
         */
        private final AtomicInteger remainingRetries;
        /**
         * Starts at 0, so getDelay is negative and a new task can be polled at once; volatile
         * because it is written during processing and read by the queue when ordering.
         */
        private volatile long nextRetryTimestamp;

        public CleanupTask(Long tenantId, String interactionId, Long agentId) {
            this.tenantId = tenantId;
            this.interactionId = interactionId;
            this.agentId = agentId;
            this.remainingRetries = new AtomicInteger(retryCount - 1);
            this.nextRetryTimestamp = 0L;
        }

        private String convertAndCheckFileNameSegment(Object value) {
            // Accepts only letters, digits and hyphens, so no segment can contain a path separator
            // or dots. A null value or a rejected segment throws inside deleteContent's try and is
            // treated as a failed attempt.
            String s = value.toString();
            if (!s.matches("^[-a-zA-Z0-9]+$")) {
                throw new IllegalArgumentException(s);
            }
            return s;
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders tasks by remaining delay, so the queue head is the task due soonest.
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(nextRetryTimestamp - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        private Path getDraftsRoot() {
            // Builds ftp_path/tenants/<tenant>/emailAttachments/<interaction>/drafts from
            // validated segments.
            return Paths.get(
                    configService.getAppSvcSetting("agentconsole").getString("ftp_path", ""),
                    "tenants",
                    convertAndCheckFileNameSegment(tenantId),
                    "emailAttachments",
                    convertAndCheckFileNameSegment(interactionId),
                    "drafts");
        }

        /**
         * @return - true if the task is successful or must not be retried, false if he task must be retried
         */
        public boolean deleteContent() {
            try {
                Path contentPath;
                // With an agent id only that agent's subfolder is cleaned; with null, the whole
                // drafts folder for the interaction.
                if (agentId != null) {
                    contentPath = getDraftsRoot().resolve(convertAndCheckFileNameSegment(agentId));
                } else {
                    contentPath = getDraftsRoot();
                }

                LOGGER.debug("Deleting draft contents in path: {}", contentPath);

                // A missing folder counts as success, so nothing is retried when there is nothing
                // to delete.
                if (contentPath.toFile().exists()) {
                    try (Stream<Path> paths = Files.walk(contentPath)) {
                        // Only regular files are deleted and directories stay in place. An
                        // IOException is wrapped because the lambda cannot throw checked
                        // exceptions; it stops the walk and reaches the outer catch.
                        paths
                                .filter(path -> path.toFile().isFile())
                                .forEach(path -> {
                                    try {
                                        Files.delete(path);
                                    } catch (IOException e) {
                                        throw new UncheckedIOException(e.getMessage(), e);
                                    }
                                });
                    }
                }

                return true;
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
                // Set before the retry decision so a requeued task waits retryInterval before poll
                // can return it again.
                nextRetryTimestamp = System.currentTimeMillis() + retryInterval;

                // getAndDecrement returns the value before decrementing: once it was already 0 the
                // retries are used up, and true is returned so the task is dropped after logging.
                if (remainingRetries.getAndDecrement() == 0) {
                    LOGGER.error("Failed to delete draft content.  Remaining retries [{}].", remainingRetries);
                    return true;
                } else {
                    return false;
                }

            }
        }
    }

    public void deleteDraftContent(Long tenantId, String interactionId, Long agentId) {
        tasks.add(new CleanupTask(tenantId, interactionId, agentId));
    }

    public void process() {
        while (true) {
            // poll returns null both when the queue is empty and when only tasks not yet due
            // remain, so the loop ends then and waiting retries stay queued for a later call.
            CleanupTask cleanupTask = tasks.poll();
            if (cleanupTask == null) {
                return;
            } else {
                // Sets the logging context for each task so messages from deleteContent carry its
                // tenant, interaction and agent ids.
                LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, cleanupTask.tenantId);
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, cleanupTask.interactionId);
                LoggingContext.setLogContext(LoggingContext.Field.USER_ID, cleanupTask.agentId);

                boolean result = cleanupTask.deleteContent();
                if (!result) {
                    // Requeued with its new timestamp; with a positive retryInterval that time
                    // lies in the future, so this same loop will not poll the task again.
                    tasks.add(cleanupTask);
                }
            }
        }
    }
}
