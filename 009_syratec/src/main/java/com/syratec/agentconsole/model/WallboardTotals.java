/*
 * Per-group wallboard counts split into chat, email and social WallboardMediaTotals, filled by the
 * media-type add methods or by merging another instance, serialized by toJSON and sorted by name.
 * Tenants.getWallboardGroupTotals folds rows with equal ids together through merge.
 */
package com.syratec.agentconsole.model;

import com.syratec.text.common.MediaType;

import org.json.JSONObject;

public class WallboardTotals implements Comparable<WallboardTotals> {

    private long id;
    private String name;
    WallboardMediaTotals chatTotals;
    WallboardMediaTotals emailTotals;
    WallboardMediaTotals socialTotals;

    /**
     * The Long id is unboxed into a long field, so a null id throws NullPointerException; each
     * instance starts with three zeroed media totals.
     */
    public WallboardTotals(Long id, String name) {
        super();
        this.id = id;
        this.name = name;
        this.chatTotals = new WallboardMediaTotals();
        this.emailTotals = new WallboardMediaTotals();
        this.socialTotals = new WallboardMediaTotals();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONObject lvJSON = new JSONObject();
        try {
            // The id is written as a string, not a number.
            lvJSON.put("id", String.valueOf(id));
            lvJSON.put("name", name);
            lvJSON.put("chatTotals", chatTotals.toJSON());
            lvJSON.put("emailTotals", emailTotals.toJSON());
            lvJSON.put("socialTotals", socialTotals.toJSON());
        } catch (Exception exc) {
        }
        return lvJSON;
    }

    public void merge(WallboardTotals copy) {
        // Adds all nine counters of copy onto this instance; copy itself is left unchanged, and
        // its name and id are not compared.
        socialTotals.addInQueue(copy.socialTotals.getInQueue());
        emailTotals.addInQueue(copy.emailTotals.getInQueue());
        chatTotals.addInQueue(copy.chatTotals.getInQueue());
        socialTotals.addInProgress(copy.socialTotals.getInProgress());
        emailTotals.addInProgress(copy.emailTotals.getInProgress());
        chatTotals.addInProgress(copy.chatTotals.getInProgress());
        socialTotals.addAssigned(copy.socialTotals.getAssigned());
        emailTotals.addAssigned(copy.emailTotals.getAssigned());
        chatTotals.addAssigned(copy.chatTotals.getAssigned());
    }

    // Media type ids below CHAT are counted as social.
    public void addInQueue(int mediatype, int total) {
        if (mediatype < MediaType.CHAT.getId()) {
            socialTotals.addInQueue(total);
        } else if (mediatype == MediaType.EMAIL.getId()) {
            emailTotals.addInQueue(total);
        } else if (mediatype == MediaType.CHAT.getId()) {
            // Only CHAT reaches chatTotals here; AGENTCHAT, which the other two add methods count
            // as chat, matches no branch and its queue count is dropped.
            chatTotals.addInQueue(total);
        }
    }

    /**
     * The below-CHAT test runs first and takes precedence over the equality tests; ids matching no
     * branch are ignored without error.
     */
    public void addInProgress(int mediatype, int total) {
        if (mediatype < MediaType.CHAT.getId()) {
            socialTotals.addInProgress(total);
        } else if (mediatype == MediaType.EMAIL.getId()) {
            emailTotals.addInProgress(total);
        } else if (mediatype == MediaType.CHAT.getId()
                || mediatype == MediaType.AGENTCHAT.getId()) {
            chatTotals.addInProgress(total);
        }
    }

    public void addAssigned(int mediatype, int total) {
        if (mediatype < MediaType.CHAT.getId()) {
            socialTotals.addAssigned(total);
        } else if (mediatype == MediaType.EMAIL.getId()) {
            emailTotals.addAssigned(total);
        } else if (mediatype == MediaType.CHAT.getId()
                || mediatype == MediaType.AGENTCHAT.getId()) {
            chatTotals.addAssigned(total);
        }
    }

    @Override
    public int compareTo(WallboardTotals totals) {
        // Orders by name ignoring case, so a null name on either side throws NullPointerException;
        // ids play no part.
        return name.compareToIgnoreCase(totals.name);
    }
}
