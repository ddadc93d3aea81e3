/*
 * Holds the signed-in user's uid, login and password and mirrors them in preferences through
 * PrefsHelper. startSession installs an in-memory session. getSession returns that one when
 * present and otherwise rebuilds one from the stored prefs. Because the constructor calls save,
 * every new instance writes its three values back to preferences. closeAndClear removes the three
 * keys and drops the in-memory session.
 */
package com.garvilio.skychat.skychatapp.model;

import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import java.io.Serializable;

public class AppSession implements Serializable {

    private static AppSession activeSession;
    /**
     * Guards reads of activeSession only; startSession and closeAndClear assign it without taking
     * the lock.
     */
    private static final Object lock = new Object();

    private String mUid;
    private String mLogin;
    private String mPassword;

    private AppSession(String uid, String login, String password) {
        mUid = uid;
        mLogin = login;
        mPassword = password;
        // Runs for sessions rebuilt by load too, which writes the just-read values back unchanged.
        save();
    }

    public static AppSession getSession() {
        AppSession session = getActiveSession();
        if (session == null) {
            // The loaded session is not stored in activeSession, so each call made while none is
            // active builds a new instance and saves again.
            session = load();
        }
        return session;
    }

    private static AppSession load() {
        PrefsHelper pHelper = PrefsHelper.getPrefsHelper();
        final String uid = (String) pHelper
                .getPref("uid");
        final String login = (String) pHelper
                .getPref("login");
        final String password = (String) pHelper
                .getPref("password");
        return new AppSession(uid, login, password);
    }

    private static AppSession getActiveSession() {
        synchronized (lock) {
            return activeSession;
        }
    }

    public static void startSession(final String uid, final String login, final String password) {
        activeSession = new AppSession(uid, login, password);
    }

    public void closeAndClear() {
        PrefsHelper helper = PrefsHelper.getPrefsHelper();
        helper.delete("uid");
        helper.delete("login");
        helper.delete("password");
        activeSession = null;
    }

    public void save() {
        PrefsHelper prefsHelper = PrefsHelper.getPrefsHelper();
        prefsHelper.savePref("uid", mUid);
        prefsHelper.savePref("login", mLogin);
        prefsHelper.savePref("password", mPassword);
    }
}
