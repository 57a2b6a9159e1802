// Stand-in for the search service's body of an interaction-assigned event.
package com.syratec.search.api;

public class AssignedBody {

    private long vccUserId;

    public long getVccUserId() {
        return vccUserId;
    }

    public void setVccUserId(long vccUserId) {
        this.vccUserId = vccUserId;
    }

    @Override
    public String toString() {
        return "AssignedBody[vccUserId=" + vccUserId + "]";
    }
}
