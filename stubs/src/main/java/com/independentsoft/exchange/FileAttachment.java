// Stand-in for the mail server web-service client's file attachment.
package com.independentsoft.exchange;

public class FileAttachment {

    private final byte[] content;
    private final String name;
    private boolean inline;
    private String contentId;

    public FileAttachment(byte[] content, String name) {
        this.content = content;
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
