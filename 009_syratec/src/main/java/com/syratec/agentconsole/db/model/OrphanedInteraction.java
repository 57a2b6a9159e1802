/*
 * Immutable record of a tenant id, an interaction id and an int media type: all three fields are
 * final, set once by the constructor and only read afterwards.
 */
package com.syratec.agentconsole.db.model;

public class OrphanedInteraction {

    public Long getTenantId() {
        return tenantId;
    }

    public String getId() {
        return id;
    }

    public int getMediatype() {
        return mediatype;
    }


    private final Long tenantId;
    private final String id;
    private final int mediatype;

    public OrphanedInteraction(final Long tenantId, final String id, final int mediatype) {
        this.tenantId = tenantId;
        this.id = id;
        this.mediatype = mediatype;
    }

}
