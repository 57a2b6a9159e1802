// Stand-in for the search service's body of a transferred-to-agent event.
package com.syratec.search.api;

public class TransferedToAgentBody {

    private Long toVccUserId;

    public Long getToVccUserId() {
        return toVccUserId;
    }

    public void setToVccUserId(Long toVccUserId) {
        this.toVccUserId = toVccUserId;
    }

    @Override
    public String toString() {
        return "TransferedToAgentBody[toVccUserId=" + toVccUserId + "]";
    }
}
