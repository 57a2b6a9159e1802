/*
 * Builds an email-ready chat transcript. createModel turns raw message JSON and customer profile
 * data into a CustomerChatTranscriptInfo, resolving each message's attachment ids through
 * TranscriptAttachmentsService. generateChatTranscriptBody then renders that model with the
 * FreeMarker template "chatTranscript.ftl", loaded from the classpath. Times that arrive in
 * seconds are scaled to milliseconds, and a caller-supplied time zone is carried on the model so
 * dates are formatted in that zone. getAttachmentIcons supplies the paperclip image as an inline
 * file, which is extracted to a temporary file on first use.
 */
package com.syratec.agentconsole.transcript.service;

import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.model.ChatProfileUtil;
import com.syratec.agentconsole.transcript.model.ChatTranscriptInfo;
import com.syratec.agentconsole.transcript.model.CustomerChatTranscriptInfo;
import com.syratec.agentconsole.transcript.model.TranscriptAttachmentInfo;
import com.syratec.agentconsole.transcript.model.TranscriptMessageInfo;
import com.syratec.foundation.utility.JSONUtil;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChatTranscriptService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatTranscriptService.class);
    private static final String TEMPLATE_STORAGE_LOC = "/template";
    private static final String ATTACHMENT_ICON_FILE_NAME = "paperclip.png";

    private final Configuration cfg;
    private final TranscriptAttachmentsService transcriptAttachmentsService;
    /**
     * Stays null until the first getAttachmentIcons call extracts the icon; volatile so a file
     * written by one thread is visible to others that read it later.
     */
    private volatile File attachmentIcon = null;

    public ChatTranscriptService(TranscriptAttachmentsService transcriptAttachmentsService) {
        cfg = new Configuration(Configuration.VERSION_2_3_28);

        // Templates are resolved on the classpath under /template, the same folder
        // getAttachmentIcons reads the paperclip image from.
        cfg.setClassForTemplateLoading(getClass(), TEMPLATE_STORAGE_LOC);

        cfg.setDefaultEncoding("UTF-8");
        // With RETHROW_HANDLER, template errors reach the caller as TemplateException instead of
        // being written into the rendered text.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        this.transcriptAttachmentsService = transcriptAttachmentsService;
    }

    private void process(CustomerChatTranscriptInfo data, String templateName, Writer writer) throws IOException, TemplateException {
        Template template = null;
        // FreeMarker's getTemplate throws when the template cannot be found or parsed, so a
        // missing template surfaces as an exception from here.
        template = cfg.getTemplate(templateName);
        if (template != null) {

            // The time zone is set on this render's own environment, so it does not change the
            // shared configuration; without a zone the configuration default applies.
            Environment env = template.createProcessingEnvironment(data, writer);
            if (data.getTimeZone() != null) {
                env.setTimeZone(data.getTimeZone());
            }
            env.process();
        }
    }

    /**
     * Only &lt; and &gt; are reverted; other entities such as &amp; stay as they are. For example,
     * "a &lt;b&gt;" becomes "a <b>".
     */
    private String unescapeContent(String content) {
        return content.replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Renders a model built by createModel into a string; template lookup and processing errors
     * propagate unchanged.
     */
    public String generateChatTranscriptBody(CustomerChatTranscriptInfo data) throws IOException, TemplateException {
        try (StringWriter writer = new StringWriter()) {
            process(data, "chatTranscript.ftl", writer);
            String transcriptEmailBody = writer.toString();
            return transcriptEmailBody;
        }
    }

    /**
     * Entries are kept only when fromType is 1, 2 or 3; a missing fromType defaults to -1 and the
     * entry is dropped. attachmentsMap is shared by all messages of one transcript, so an id
     * referenced by several messages is fetched once. Any exception throws away every message
     * gathered so far, leaving an empty list and hasAttachments false.
     */
    private void processMessages(JSONArray jsonList,
                                 ChatTranscriptInfo chatTranscriptInfo,
                                 CustomerChatTranscriptInfo customerChatTranscriptInfo) {
        Map<String, TranscriptAttachmentInfo> attachmentsMap = new HashMap<>();
        List<TranscriptMessageInfo> messages = new ArrayList<>();
        try {
            if (jsonList != null) {
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject item = JSONUtil.getJSONObjectByIndex(jsonList, i);
                    if (item != null) {
                        int fromType = JSONUtil.getInteger(item, "fromType", -1, false);
                        if (fromType == 2 || fromType == 1 || fromType == 3) {
                            TranscriptMessageInfo msg = new TranscriptMessageInfo();
                            msg.setContent(unescapeContent(JSONUtil.getString(item, "content", "", true)));
                            msg.setDisplayName(JSONUtil.getString(item, "displayName", "", false));
                            // Seconds become milliseconds; a missing timestamp defaults to -1 and
                            // becomes -1000.
                            msg.setTimestamp(JSONUtil.getLong(item, "timestamp", -1L, false) * 1000L);
                            JSONArray attachmentsArray = item.optJSONArray("attachments");
                            if (attachmentsArray != null && attachmentsArray.length() > 0) {
                                msg.setAttachments(processMessageAttachments(chatTranscriptInfo.getTenantId(),
                                        attachmentsArray, attachmentsMap));
                            }
                            messages.add(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            messages = Collections.emptyList();
        }
        customerChatTranscriptInfo.setMessages(messages);
        // True when at least one message has a non-empty attachment list;
        // CollectionUtils.isNotEmpty treats a null list as empty.
        customerChatTranscriptInfo.setHasAttachments(messages.stream()
                .map(TranscriptMessageInfo::getAttachments)
                .anyMatch(CollectionUtils::isNotEmpty));
    }

    private List<TranscriptAttachmentInfo> processMessageAttachments(Long tenantId,
                                                                     JSONArray attachmentsArray,
                                                                     Map<String, TranscriptAttachmentInfo> attachmentsMap) {
        List<TranscriptAttachmentInfo> attachments = new ArrayList<>();
        if (attachmentsArray != null) {
            for (int j = 0; j < attachmentsArray.length(); j++) {
                // org.json's getString throws for a non-string element, and processMessages' catch
                // then drops the whole message list.
                String attachmentId = attachmentsArray.getString(j);
                // computeIfAbsent stores nothing when processAttachment returns null, so a failed
                // id is retried if it appears again, while successful lookups are reused.
                TranscriptAttachmentInfo attachmentInfo = attachmentsMap.computeIfAbsent(
                        attachmentId,
                        unused -> transcriptAttachmentsService.processAttachment(tenantId, attachmentId));
                if (attachmentInfo != null) {
                    attachments.add(attachmentInfo);
                }
            }
        }
        return attachments;
    }

    /**
     * The chat's start and end times arrive in seconds and are stored in milliseconds, matching
     * the message timestamps.
     */
    public CustomerChatTranscriptInfo createModel(JSONArray jsonList, JSONArray replyData, ChatTranscriptInfo chatTranscriptInfo, String timeZoneString) {
        CustomerChatTranscriptInfo customerChatTranscriptInfo = new CustomerChatTranscriptInfo();
        customerChatTranscriptInfo.setStartTime(chatTranscriptInfo.getStartTime() * 1000L);
        customerChatTranscriptInfo.setEndTime(chatTranscriptInfo.getEndTime() * 1000L);

        customerChatTranscriptInfo.setCustomerName(ChatProfileUtil.getValueByKey(replyData, "Name"));

        // A null or empty zone string leaves the model without a zone; an unrecognized ID makes
        // TimeZone.getTimeZone return GMT.
        if (StringUtils.isNotEmpty(timeZoneString)) {
            customerChatTranscriptInfo.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        }

        processMessages(jsonList, chatTranscriptInfo, customerChatTranscriptInfo);

        String subject = "";
        // A preview chat takes its subject from the first kept message's content, while any other
        // chat uses the profile's "Question" value. If a preview chat has no messages, the subject
        // stays "".
        if (chatTranscriptInfo.isPreviewChat()) {
            try {
                List<TranscriptMessageInfo> messages = customerChatTranscriptInfo.getMessages();
                if (CollectionUtils.isNotEmpty(messages)) {
                    subject = messages.get(0).getContent();
                }
            } catch (Exception ex) {
                LOGGER.error("Could not extract message list from Preview chat info", ex);
            }
        } else {
            subject = ChatProfileUtil.getValueByKey(replyData, "Question");
        }
        customerChatTranscriptInfo.setSubject(subject);

        return customerChatTranscriptInfo;
    }

    /**
     * Returns a single inline entry for the icon; the canonical path and the file size are read
     * from disk on every call.
     */
    public Collection<FileUploadInfo> getAttachmentIcons() throws IOException {
        if (attachmentIcon == null) {
            attachmentIcon = transcriptAttachmentsService.saveAttachmentIcon(TEMPLATE_STORAGE_LOC, ATTACHMENT_ICON_FILE_NAME);
        }
        FileUploadInfo fileUploadInfo = new FileUploadInfo();
        fileUploadInfo.setAbsoluteFilePath(attachmentIcon.getCanonicalPath());
        fileUploadInfo.setFileSize(attachmentIcon.length());
        fileUploadInfo.setInline(true);
        fileUploadInfo.setOrigFileName(ATTACHMENT_ICON_FILE_NAME);

        return Collections.singleton(fileUploadInfo);
    }
}
