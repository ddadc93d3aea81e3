/*
 * Holds server endpoints: the first three can be overridden by JVM system properties and otherwise
 * use fixed defaults, while the two dev URIs are fixed.
 */
package com.garvilio.skychat.skychatapp.util;

public class Config {

    public static final String URL_SERVER = System.getProperty("skychat.server", "https://app-server.example");

    public static final String wsUriGroup = System.getProperty("skychat.ws.group", "wss://203.0.113.10:1090");

    /**
     * Used for Private Chat
     */
    public static final String wsUriPrivate = System.getProperty("skychat.ws.private", "wss://203.0.113.10:1085");
    public static final String wsUriPrivateDev = "ws://203.0.113.10:1200";
    public static final String wsUriPublicDev = "ws://203.0.113.10:1201";
}
