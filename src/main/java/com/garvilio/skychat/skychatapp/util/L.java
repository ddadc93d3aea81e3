/*
 * Writes debug logs under one fixed tag. A null argument logs as "null".
 */
package com.garvilio.skychat.skychatapp.util;

import android.util.Log;

public class L {

    private static final String TAG = "SkyChat";

    public static void d(Object o) {
        Log.d(TAG, String.valueOf(o));
    }
}
