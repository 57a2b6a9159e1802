// Stand-in for the search service's body of an interaction-dispositioned event.
package com.syratec.search.api;

public class DispositionedBody {

    private Long dispositionId;
    private Integer isClose;
    private Long vccOwnerId;

    public Long getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(Long dispositionId) {
        this.dispositionId = dispositionId;
    }

    public Integer getIsClose() {
        return isClose;
    }

    public void setIsClose(Integer isClose) {
        this.isClose = isClose;
    }

    public Long getVccOwnerId() {
        return vccOwnerId;
    }

    public void setVccOwnerId(Long vccOwnerId) {
        this.vccOwnerId = vccOwnerId;
    }

    @Override
    public String toString() {
        return "DispositionedBody[dispositionId=" + dispositionId + ", isClose=" + isClose + ", vccOwnerId=" + vccOwnerId + "]";
    }
}
