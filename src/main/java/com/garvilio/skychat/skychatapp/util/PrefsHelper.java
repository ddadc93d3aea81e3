package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static PrefsHelper sInstance;

    private SharedPreferences mPrefs;

    public PrefsHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // the same file as the default preferences of the app
        mPrefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        sInstance = this;
    }

    public static PrefsHelper getPrefsHelper() {
        return sInstance;
    }

    /**
     * @param key name of the value
     * @return the stored value (String, Boolean, ...) or null if there is none
     */
    public Object getPref(String key) {
        return mPrefs.getAll().get(key);
    }

    public boolean getPref(String key, boolean defValue) {
        Object value = getPref(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defValue;
    }

    /**
     * Stores Strings and Booleans; a null value removes the key,
     * so that a value which was never set stays absent.
     */
    public void savePref(String key, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public boolean isPrefExists(String key) {
        return mPrefs.contains(key);
    }

    public void delete(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
