package com.syratec.agentconsole.db.model;

/**
 * One row of the SCC vcccontactsids table: a VCC contact field name and its field id.
 */
public class VCCContactField {

    private final String fieldName;
    private final String fieldId;

    public VCCContactField(final String fieldName, final String fieldId) {
        this.fieldName = fieldName;
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldId() {
        return fieldId;
    }
}
