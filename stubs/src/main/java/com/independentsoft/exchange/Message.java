// Stand-in for the mail server web-service client's mail message.
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

public class Message {

    /** Set by the service when the message is created on the server. */
    String id;
    String changeKey;
    final List<FileAttachment> attachments = new ArrayList<>();

    private Mailbox from;
    private String subject;
    private Body body;
    private String references;
    private String inReplyTo;
    private final List<Mailbox> replyTo = new ArrayList<>();
    private final List<Mailbox> toRecipients = new ArrayList<>();
    private final List<Mailbox> ccRecipients = new ArrayList<>();
    private final List<Mailbox> bccRecipients = new ArrayList<>();

    public Message() {
    }

    public Mailbox getFrom() {
        return from;
    }

    public void setFrom(Mailbox from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public List<Mailbox> getReplyTo() {
        return replyTo;
    }

    public List<Mailbox> getToRecipients() {
        return toRecipients;
    }

    public List<Mailbox> getCcRecipients() {
        return ccRecipients;
    }

    public List<Mailbox> getBccRecipients() {
        return bccRecipients;
    }

    /** The attachments added on the server. */
    public List<FileAttachment> getAttachments() {
        return attachments;
    }
}
