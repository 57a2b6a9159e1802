// Stand-in for the search service's body of a transferred-to-skill event.
package com.syratec.search.api;

public class TransferedToGroupBody {

    private Long toSkillId;

    public Long getToSkillId() {
        return toSkillId;
    }

    public void setToSkillId(Long toSkillId) {
        this.toSkillId = toSkillId;
    }

    @Override
    public String toString() {
        return "TransferedToGroupBody[toSkillId=" + toSkillId + "]";
    }
}
