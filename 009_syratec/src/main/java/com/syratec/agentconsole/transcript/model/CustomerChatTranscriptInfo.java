/*
 * Mutable holder for a customer-facing chat transcript: its messages, start and end times,
 * customer name, subject, time zone and an attachment flag. Accessors read and write the fields
 * directly, with no validation or copying.
 */
package com.syratec.agentconsole.transcript.model;

import java.util.List;
import java.util.TimeZone;

public class CustomerChatTranscriptInfo {

  /**
   * Null until setMessages is called, and the caller's list reference is stored and returned as
   * is.
   */
  private List<TranscriptMessageInfo> messages;

  private long startTime;

  private long endTime;

  private String customerName;

  private String subject;

  /**
   * Null until set; nothing here supplies a default zone.
   */
  private TimeZone timeZone;

  private boolean hasAttachments;

  /**
   * The flag's public reader is hasAttachments; the setter takes the flag as given and does not
   * check messages.
   */
  public boolean hasAttachments() {
    return hasAttachments;
  }

  public List<TranscriptMessageInfo> getMessages() {
    return messages;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getCustomerName() {
    return customerName;
  }

  public String getSubject() {
    return subject;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setMessages(final List<TranscriptMessageInfo> messages) {
    this.messages = messages;
  }

  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(final long endTime) {
    this.endTime = endTime;
  }

  public void setCustomerName(final String customerName) {
    this.customerName = customerName;
  }

  public void setSubject(final String subject) {
    this.subject = subject;
  }

  public void setTimeZone(final TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public void setHasAttachments(final boolean hasAttachments) {
    this.hasAttachments = hasAttachments;
  }

  private boolean isHasAttachments() {
    return hasAttachments;
  }
}
