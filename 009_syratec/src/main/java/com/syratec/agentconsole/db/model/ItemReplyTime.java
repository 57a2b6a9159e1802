/*
 * Pairs an item id with a nullable reply time; the constructor sets both, the setters can replace
 * either, and toString prints them for logs.
 */
package com.syratec.agentconsole.db.model;

public class ItemReplyTime {

    private String itemId;
    private Long replyTime;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ItemReplyTime [itemId=");
        builder.append(itemId);
        builder.append(", replyTime=");
        builder.append(replyTime);
        builder.append("]");
        return builder.toString();
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(final String itemId) {
        this.itemId = itemId;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(final Long replyTime) {
        this.replyTime = replyTime;
    }

    /**
     * Both arguments are stored as given, so a null replyTime stays null and prints as "null".
     */
    public ItemReplyTime(final String itemId, final Long replyTime) {
        this.itemId = itemId;
        this.replyTime = replyTime;
    }
}
