/*
 * Mutable holder for one transcript message: content with an int content type, sender display name
 * and an int sender type, two string ids, an owner id, a timestamp and its attachments. The fields
 * are read and written directly, except attachments, which starts as an empty list.
 */
package com.syratec.agentconsole.transcript.model;

import java.util.Collections;
import java.util.List;

public class TranscriptMessageInfo {

  private String content;

  private int contentType;

  private String displayName;

  private int fromType;

  private String id;

  private String messageId;

  private long ownerId;

  private long timestamp;

  /**
   * Collections.emptyList is immutable, so until setAttachments is called, reads return an empty
   * list rather than null, but adding to it throws UnsupportedOperationException.
   */
  private List<TranscriptAttachmentInfo> attachments = Collections.emptyList();

  public String getContent() {
    return content;
  }

  public int getContentType() {
    return contentType;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getFromType() {
    return fromType;
  }

  public String getId() {
    return id;
  }

  public String getMessageId() {
    return messageId;
  }

  public long getOwnerId() {
    return ownerId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public List<TranscriptAttachmentInfo> getAttachments() {
    return attachments;
  }

  public void setContent(final String content) {
    this.content = content;
  }

  public void setContentType(final int contentType) {
    this.contentType = contentType;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public void setFromType(final int fromType) {
    this.fromType = fromType;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setMessageId(final String messageId) {
    this.messageId = messageId;
  }

  public void setOwnerId(final long ownerId) {
    this.ownerId = ownerId;
  }

  public void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * The given list reference is stored as is; passing null replaces the empty default, so
   * getAttachments can then return null.
   */
  public void setAttachments(final List<TranscriptAttachmentInfo> attachments) {
    this.attachments = attachments;
  }

}
