/*
 * Static user fields shared process-wide; deleteUser clears the credentials but keeps USER_NAME
 * and USER_GENDER.
 */
package com.garvilio.skychat.skychatapp;

public class User {

    public static String LOGIN;

    public static String PASSWORD;

    public static String UID;

    public static String USER_NAME;

    public static String USER_GENDER;

    public static void deleteUser() {
        LOGIN = null;
        PASSWORD = null;
        UID = null;
    }
}
