package com.garvilio.skychat.skychatapp.util;

public class Config {

    public static final String URL_SERVER = "http://app-server.example";

    public static final String wsUriGroup = "ws://203.0.113.10:1090";

    /**
     * Used for Private Chat
     */
    public static final String wsUriPrivate = "ws://203.0.113.10:1085";
    public static final String wsUriPrivateDev = "ws://203.0.113.10:1200";
    public static final String wsUriPublicDev = "ws://203.0.113.10:1201";
}
