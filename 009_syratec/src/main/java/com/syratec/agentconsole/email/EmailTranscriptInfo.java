/*
 * A plain mutable bean in which every field has a getter and a setter that store and return the
 * value as given, with no checks, defaults or links between fields. Which body field gets filled
 * depends on firstThread, and nothing here stops both fullData and replyText from being set.
 */
package com.syratec.agentconsole.email;

import org.json.JSONArray;

/**
 * One email of an email transcript: the original item (firstThread, body in fullData) or one of
 * its replies (body in replyText). Fields stay null, false or 0 until set.
 */
public class EmailTranscriptInfo {

    private String id;
    /**
     * Defaults to false, so an object reads as a reply until setFirstThread(true) is called.
     */
    private boolean firstThread;
    private String subject;
    private String fullData;
    private String replyText;
    private long startTime;
    private String from;
    private String toEmail;
    private String cc;
    private String bcc;
    /**
     * Held by reference, so later changes to the array passed to setAttachments, or to the one
     * getAttachments returns, show up in this object too.
     */
    private JSONArray attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFirstThread() {
        return firstThread;
    }

    public void setFirstThread(boolean firstThread) {
        this.firstThread = firstThread;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFullData() {
        return fullData;
    }

    public void setFullData(String fullData) {
        this.fullData = fullData;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public JSONArray getAttachments() {
        return attachments;
    }

    /**
     * Stores the caller's array itself, not a copy, and a null argument clears the attachments.
     */
    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
    }
}
