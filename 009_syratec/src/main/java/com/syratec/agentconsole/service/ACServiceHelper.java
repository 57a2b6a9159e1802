/*
 * Static entry points hand agent-console work to the shared TaskService pool: queued messages,
 * async events, outgoing emails and VCC report writes. Each public method wraps its input in one
 * of the nested Runnable tasks and returns without waiting. When a task runs it sets tenant,
 * profile, user or action fields in LoggingContext, does its work and clears the context in a
 * finally block. Email tasks that cannot go out yet are handed to EmailService for retry. cleanUp
 * stops both services at the end of the program.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.email.EmailInfo;
import com.syratec.agentconsole.email.EmailSender;
import com.syratec.agentconsole.email.EmailService;
import com.syratec.agentconsole.handler.AsyncEventsHandler;
import com.syratec.agentconsole.listener.AsyncConsumerListener;
import com.syratec.agentconsole.listener.ListenerType;
import com.syratec.agentconsole.listener.WebAgentConsumerListener;
import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.model.MessageBean;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.model.task.Five9VCCAnalyticsTask;
import com.syratec.agentconsole.type.AgentAssignmentVccData;
import com.syratec.agentconsole.type.Input4VccInteractionActionData;
import com.syratec.agentconsole.type.Input4VccReportData;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.ConsumerListener;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Description</b>:  Utility for handling different kind of data AC service offers.
 * <br/>
 *
 */
public final class ACServiceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ACServiceHelper.class);
    /**
     * Key read from the "agentconsole" settings to get the delay in seconds before an interaction
     * summary is written to VCC reports.
     */
    public static final String  CONFIG_PARAM_NAME_VCC_INT_SUMMARY_UPDATE_DELAY_SEC = "vcc_interaction_summary_update_delay_sec";

    /**
     * Singletons shared by every static method; tasks submitted after cleanUp depend on how these
     * services handle a shutdown state.
     */
    private static TaskService taskService = TaskService.getInstance();
    private static EmailService emailService = EmailService.getInstance();

    /**
     * Retry counts from 0 to 3 are still sent, so an email gets at most four attempts through
     * EmailTask before it is dropped.
     */
    public static final int MAX_RETRY = 3;


    private ACServiceHelper() {
        // utility should not be instantiated!
    }

    public static ConsumerListener<JSONObject> newQueueInstance(ListenerType type) {
        // Uses -1 as the tenant id for listeners that are not created for a specific tenant.
        return newQueueInstance(Long.valueOf(-1l), type);
    }

    public static ConsumerListener<JSONObject> newQueueInstance(Long tenantId, ListenerType type) {
        ConsumerListener<JSONObject> queue = null;
        switch (type) {
        case WEBAGENT:
                queue = new WebAgentConsumerListener(tenantId);
                break;
        case ASYNC:
                queue = new AsyncConsumerListener(tenantId);
                break;
        default:
            // Any ListenerType other than WEBAGENT or ASYNC has no listener class here and fails
            // at once.
            throw new IllegalStateException("Invalid queue listener!");
        }

        return queue;
    }

    public static void addMsgToQueue(LinkedBlockingQueue<MessageBean> queue, MessageBean data) {
        // The message is added on a pool thread, so the caller does not block on the queue and has
        // no ordering guarantee against other queued adds.
        taskService.execute(new MsgToQueueTask(queue, data));
    }

    public static void execute(JSONObject message) {
        taskService.execute(new MessageTask(message));
    }

    public static void execute(EmailInfo emailInfo) {
        taskService.execute(new EmailTask(emailInfo));
    }

    /**
     * Starts a timer keyed "tenantId-itemId" (tenant 42, item 1001 gives "42-1001") that runs a
     * Five9VCCAnalyticsTask after the configured delay, which defaults to 1 second if the setting
     * is missing.
     */
    public static void saveInteractionStatisticsToVCCReports(Input4VccReportData data) {
        final int delay = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole")
                .getInt(CONFIG_PARAM_NAME_VCC_INT_SUMMARY_UPDATE_DELAY_SEC, 1);

        Five9TimerInteractionHelper.startTimer(data.getTenantId() + "-" + data.getItemId(),
                new Five9VCCAnalyticsTask(data), delay, true);
    }

    // Adds new task for storing interaction Action Data to VCC
    public static void addInteractionActionToVCCReports(Five9DataManager f9DataMgr, Input4VccInteractionActionData data) {
        if (data != null) {
            // The action data is written by a pool task, and the summary is scheduled separately
            // on its own timer, so the two writes are not ordered against each other.
            taskService.execute(new VccTransferItemTask(f9DataMgr, data));
            Input4VccReportData interactionData = new Input4VccReportData(data.getItemId(), data.getTenantId());
            saveInteractionStatisticsToVCCReports(interactionData);
        }
    }

    // Adds new task for storing interaction Action Data to VCC
    public static void addInteractionActionToVCCReports(Five9DataManager f9DataMgr, Input4VccInteractionActionData data, boolean isNewEmail, String toEmail) {
        if (data != null) {
            taskService.execute(new VccTransferItemTask(f9DataMgr, data));
            // Same as the two-argument overload, but also passes whether the email is new and its
            // recipient on to the summary report.
            Input4VccReportData interactionData = new Input4VccReportData(data.getItemId(), data.getTenantId(), isNewEmail, toEmail);
            saveInteractionStatisticsToVCCReports(interactionData);
        }
    }


    public static void addInteractionActionToVCCReports(Five9DataManager f9DataMgr, Input4VccInteractionActionData... data) {
        // Submitted even for a null or empty array; the task's run then skips the null array and
        // null elements.
        taskService.execute(new VccTransferItemTask(f9DataMgr, data));
        if (data != null && data.length > 0) {
            // Only the first non-null element's item and tenant are reported, so all elements are
            // expected to belong to one interaction.
            Input4VccInteractionActionData first = null;
            for (Input4VccInteractionActionData d : data) {
                if (d != null) {
                    first = d;
                    break;
                }
            }
            if (first != null) {
                Input4VccReportData interactionData = new Input4VccReportData(first.getItemId(), first.getTenantId());
                saveInteractionStatisticsToVCCReports(interactionData);
            }
        }
    }

    // Adds new task for storing Agent Assignment Changes to VCC
    public static void addAgentAssignmentChangesToVCCReports(Five9DataManager f9DataMgr, AgentAssignmentVccData data) {
        if (data != null) {
            taskService.execute(new VccAgentAssignmentReportTask(f9DataMgr, data));
        }
    }

    /**
     * Hands the email to EmailService, which handles its later resubmission.
     */
    public static void addEmailForRetry(EmailInfo emailInfo) {
        emailService.addEmailForRetry(emailInfo);
    }

    public static void execute(Runnable task) {
        taskService.execute(task);
    }

    /**
     * Terminates async email and other services/tasks.
     * Should be used in the end of program execution.
     */
    public static void cleanUp() {
        // Email service is stopped before the task pool that email tasks run on.
        emailService.shutdown();
        taskService.shutdown();
    }
     /**
     * <b>Description</b>: Task which add new Item (JSON message) into provided queue.
     * <br>
     */
    public static class MsgToQueueTask implements Runnable {

        /**
         * Target queue and message are kept as given and checked only when the task runs.
         */
        private LinkedBlockingQueue<MessageBean> destQueue;
        private MessageBean data;

        public MsgToQueueTask(LinkedBlockingQueue<MessageBean> destQueue, MessageBean data) {

            this.destQueue = destQueue;
            this.data = data;
        }

        @Override
        public void run() {
            // if message is valid let's send it to destination queue
            if (destQueue != null && data != null && data.getBody() != null && data.getBody().length > 0) {
                destQueue.add(data);
            }
        }
    }

    /**
     * <b>Description</b>:  AC Service Message Task.
     * <br>
     *
     */
    private static class MessageTask extends ACRunnable {

        public MessageTask(JSONObject message) {
            super(message);
        }

        @Override
        public void run() {
            // if message is valid we will go with handler.
            if (message == null) {
                // A null message returns before the try block, so no logging context is cleared
                // for it.
                return;
            }

            try {
                // Exceptions from the event handler are logged and swallowed, so one bad event
                // does not reach the pool thread.
                AsyncEventsHandler.getInstance().handleEvent(message);
            } catch (Exception e) {
                LOGGER.error("Unexpected error", e);
            } finally {
                // Context is cleared on every exit path after handling starts, including failures.
                LoggingContext.clearAllContext();
            }
        }

    }

    /**
     * <b>Description</b>:  Email Task
     * <br>
     *
     */
    public static class EmailTask implements Runnable {

        private EmailInfo emailInfo = null;

        public EmailTask(EmailInfo emailInfo) {
            this.emailInfo = emailInfo;
        }

        @Override
        public void run() {
            try {
                if (emailInfo == null) {
                    return;
                }

                // Tenant and profile are set first so that all later log lines for this email
                // carry them.
                LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, emailInfo.getTenantId());
                LoggingContext.setLogContext(LoggingContext.Field.PROFILE_ID, emailInfo.getMailAccountSendData().getProfileId());

                // check if we can send this email
                if (emailInfo.hasAttachment()) {
                    // we might need to retry some email as uploading can take longer than sending interaction action
                    if (!EmailSender.areFilesReady(emailInfo)) {
                        // files exist in storage but aren't ready yet: retry until the email expires
                        if (emailInfo.areFilesPresentInStorage()) {
                            if (!emailInfo.hasEmailExpired()) {
                                addEmailForRetry(emailInfo);
                            } else {
                                LOGGER.info("Email has expired due to corrupted attachment for {}", emailInfo.getLogString());
                            }
                            // Returning here skips the retry-count check and the send; a later run
                            // of the retried email repeats the check.
                            return;
                        }
                    }
                    // Reached when the files are ready or absent from storage, and in both cases
                    // the send continues.
                    emailInfo.setAttachmentReady(true);
                }

                // Retry count 4 or more ends processing without sending; counts 1 to 3 only log
                // before sending.
                if (emailInfo.getRetryCount() > MAX_RETRY) {
                    LOGGER.debug("Max email retry [{}] has been reached for {}", emailInfo.getRetryCount(), emailInfo.getLogString());
                    return;
                } else if (emailInfo.getRetryCount() > 0) {
                    LOGGER.debug("Incrementing email retry count to {} for {} ", emailInfo.getRetryCount(), emailInfo.getLogString());
                }

                // Send failures throw into the catch below and are logged; no retry is queued from
                // this method.
                EmailSender.sendEmail(emailInfo);

            } catch (Exception e) {
                LOGGER.error("Unexpected error", e);
            } finally {
                LoggingContext.clearAllContext();
            }
        }

    }

    /**
     * <b>Description</b>:  VCC transfer item task.
     * <br>
     *
     */
    public static class VccTransferItemTask implements Runnable {

        private Five9DataManager f9DataMgr;
        private Input4VccInteractionActionData[] data;

        public VccTransferItemTask(Five9DataManager f9DataMgr, Input4VccInteractionActionData... data) {
            this.f9DataMgr = f9DataMgr;
            this.data = data;
        }

        @Override
        public void run() {
            // A null manager or a null array makes run a no-op.
            if (f9DataMgr != null && data != null) {
                try {
                    // Elements are saved one at a time in array order, and context fields are
                    // overwritten for each, so a log line shows the element currently being saved.
                    for (Input4VccInteractionActionData d : data) {
                        if (d != null) {
                            LoggingContext.setLogContext(LoggingContext.Field.ACTION, d.getActionType());
                            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, d.getTenantId());
                            LoggingContext.setLogContext(LoggingContext.Field.USER_ID, d.getToUserId());
                            // An exception from one element stops the loop; the remaining elements
                            // are not saved, and the exception leaves run after the context is
                            // cleared.
                            f9DataMgr.saveActionDataSummaryIntoVCC(d);
                        }
                    }
                } finally {
                    LoggingContext.clearAllContext();
                }
            }
        }
    }

    /**
     * <b>Description</b>:  VCC Agent Assignment Report Task.
     * <br>
     *
     */
    public static class VccAgentAssignmentReportTask implements Runnable {

        private Five9DataManager f9DataMgr;
        private AgentAssignmentVccData data;

        public VccAgentAssignmentReportTask(Five9DataManager f9DataMgr, AgentAssignmentVccData data) {
            this.f9DataMgr = f9DataMgr;
            this.data = data;
        }

        @Override
        public void run() {
            // Skipped when the manager or data is null; otherwise one save call writes the
            // assignment for the data's own tenant.
            if (f9DataMgr != null && data != null) {
                try {
                    LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, data.getTenantId());
                    LoggingContext.setLogContext(LoggingContext.Field.USER_ID, data.getFive9userId());
                    f9DataMgr.saveAgentAssignmentDataToVcc(data.getTenantId(), data);
                } finally {
                    // Context is cleared even if the save throws; the exception is not caught
                    // here.
                    LoggingContext.clearAllContext();
                }
            }
        }
    }


}
