// Stand-in for the search service's body of an author (contact) change event.
package com.syratec.search.api;

public class IntrxAuthorChangeBody {

    private String contactEmail;
    private String contactFirstName;
    private String contactLastName;
    private String contactId;

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactFirstName() {
        return contactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "IntrxAuthorChangeBody[contactEmail=" + contactEmail + ", contactFirstName=" + contactFirstName
                + ", contactLastName=" + contactLastName + ", contactId=" + contactId + "]";
    }
}
