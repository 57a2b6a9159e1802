package com.syratec.agentconsole.transcript.model;

/**
 * Mutable holder for a chat transcript's time range, person id, preview flag and tenant. No
 * validation is done. tenantId stays null until set, while the primitive fields default to 0 and
 * false.
 */
public class ChatTranscriptInfo {

  private long startTime;

  private long endTime;

  private String personId;

  private boolean previewChat;

  private Long tenantId;


  /**
   * Returns the start time.
   *
   * @return the start time
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Returns the end time.
   *
   * @return the end time
   */
  public long getEndTime() {
    return endTime;
  }

  /**
   * Returns the person id.
   *
   * @return the person id
   */
  public String getPersonId() {
    return personId;
  }

  public boolean isPreviewChat() {
    return previewChat;
  }

  public Long getTenantId() {
    return tenantId;
  }

  /**
   * Sets the start time.
   *
   * @param startTime the start time
   */
  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  /**
   * Sets the end time.
   *
   * @param endTime the end time
   */
  public void setEndTime(final long endTime) {
    this.endTime = endTime;
  }

  /**
   * Sets the person id.
   *
   * @param personId the person id
   */
  public void setPersonId(final String personId) {
    this.personId = personId;
  }

  public void setPreviewChat(final boolean previewChat) {
    this.previewChat = previewChat;
  }

  public void setTenantId(final Long tenantId) {
    this.tenantId = tenantId;
  }
}
