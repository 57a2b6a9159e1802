// Stand-in for the mail server web-service client's id of a well-known folder.
package com.independentsoft.exchange;

public class StandardFolderId {

    private final StandardFolder folder;

    public StandardFolderId(StandardFolder folder) {
        this.folder = folder;
    }

    public StandardFolder getFolder() {
        return folder;
    }
}
