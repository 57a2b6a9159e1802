package com.syratec.agentconsole.transcript.model;

/**
 * One attachment of a transcript message, as shown in the transcript. url stays null unless the
 * file can be downloaded.
 */
public class TranscriptAttachmentInfo {

  private String id;

  private String name;

  private String url;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

}
