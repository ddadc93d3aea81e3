package com.garvilio.skychat.skychatapp.model;

/**
 * Answer of the login, registration and resetting requests (filled by Gson).
 */
public class AuthModel {

    private boolean status;

    private String uid;

    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}
