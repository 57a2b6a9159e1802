package com.syratec.agentconsole.db.model;

/**
 * One CRM field value of a VCC contact: the contact id (crm_fk), the field name and its data.
 * modificationTime stays 0 unless set.
 */
public class VCCContactData {

    private final long contactId;
    private final String name;
    private final String data;
    private final String value;
    private long modificationTime;

    public VCCContactData(final long contactId, final String name, final String data, final String value) {
        this.contactId = contactId;
        this.name = name;
        this.data = data;
        this.value = value;
    }

    public long getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(final long modificationTime) {
        this.modificationTime = modificationTime;
    }
}
