// Stand-in for the mail server web-service client's well-known folders.
package com.independentsoft.exchange;

public enum StandardFolder {
    DRAFTS,
    OUTBOX,
    SENT_ITEMS
}
