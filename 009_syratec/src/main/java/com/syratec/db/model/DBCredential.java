/*
 * Immutable user name and password pair; the copy constructor makes a new object that holds the
 * same two strings.
 */
package com.syratec.db.model;

public class DBCredential {

    private final String userName;
    private final String password;

    public DBCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Passing a null credential throws NullPointerException.
     */
    public DBCredential(DBCredential credential) {
        this(credential.getUserName(), credential.getPassword());
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
