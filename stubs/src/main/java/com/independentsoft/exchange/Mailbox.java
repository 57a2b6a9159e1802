// Stand-in for the mail server web-service client's mailbox address.
package com.independentsoft.exchange;

public class Mailbox {

    private final String emailAddress;

    public Mailbox(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String toString() {
        return emailAddress;
    }
}
