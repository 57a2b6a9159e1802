/*
 * Records an item's disposition id, a wasTerminated value kept as a nullable Integer rather than a
 * boolean, and the id of whoever worked it, with toString printing all three.
 */
package com.syratec.agentconsole.db.model;

public class ItemTerminated {

    private Long dispositionId;
    /**
     * Boxed and may be null; a caller that unboxes it to int would then get a
     * NullPointerException.
     */
    private Integer wasTerminated;
    private Long workedById;


    /**
     * workedById starts at 0 rather than null, so getWorkedById returns 0 until setWorkedById
     * replaces it.
     */
    public ItemTerminated(final Long dispositionId, final Integer wasTerminated) {
        this.dispositionId = dispositionId;
        this.wasTerminated = wasTerminated;
        this.workedById = 0L;
    }

    public Long getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(final Long dispositionId) {
        this.dispositionId = dispositionId;
    }


    public Integer getWasTerminated() {
        return wasTerminated;
    }

    public void setWasTerminated(final Integer wasTerminated) {
        this.wasTerminated = wasTerminated;
    }

    public Long getWorkedById() {
        return workedById;
    }

    public void setWorkedById(final Long workedById) {
        this.workedById = workedById;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ItemTerminated [dispositionId=");
        builder.append(dispositionId);
        builder.append(", wasTerminated=");
        builder.append(wasTerminated);
        builder.append(", workedById=");
        builder.append(workedById);
        builder.append("]");
        return builder.toString();
    }

}
