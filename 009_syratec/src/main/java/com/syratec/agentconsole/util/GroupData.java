/*
 * Mutable pair of nullable Long values, an id and a vccId, set together by the constructor and one
 * at a time by the setters; it defines no validation or equality.
 */
package com.syratec.agentconsole.util;

/**
 * Class for holding group data (id, vcc id).
 */
public class GroupData {
    private Long id;
    private Long vccId;

    public GroupData(final Long id, final Long vccId) {
        this.id = id;
        this.vccId = vccId;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getVccId() {
        return vccId;
    }

    public void setVccId(final Long vccId) {
        this.vccId = vccId;
    }
}
