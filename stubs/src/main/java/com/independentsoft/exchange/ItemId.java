// Stand-in for the mail server web-service client's item id: the id and the change key of one version of an item.
package com.independentsoft.exchange;

public class ItemId {

    private final String id;
    private String changeKey;

    public ItemId(String id, String changeKey) {
        this.id = id;
        this.changeKey = changeKey;
    }

    public String getId() {
        return id;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }
}
