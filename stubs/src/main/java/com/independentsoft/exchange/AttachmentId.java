// Stand-in for the mail server web-service client's attachment id: carries the parent item's new change key.
package com.independentsoft.exchange;

public class AttachmentId {

    private final String rootItemChangeKey;

    public AttachmentId(String rootItemChangeKey) {
        this.rootItemChangeKey = rootItemChangeKey;
    }

    public String getRootItemChangeKey() {
        return rootItemChangeKey;
    }
}
