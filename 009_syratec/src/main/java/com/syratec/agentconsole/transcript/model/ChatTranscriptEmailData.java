package com.syratec.agentconsole.transcript.model;

/**
 * A rendered chat transcript email: subject, HTML body and whether the transcript holds
 * attachments.
 */
public class ChatTranscriptEmailData {

  private final String subject;

  private final String body;

  private final boolean hasAttachments;

  public ChatTranscriptEmailData(final String subject, final String body, final boolean hasAttachments) {
    this.subject = subject;
    this.body = body;
    this.hasAttachments = hasAttachments;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public boolean hasAttachments() {
    return hasAttachments;
  }

}
