/*
 * Shows an exception's message in a long dialog, and shows nothing when that message is null or
 * empty.
 */
package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.text.TextUtils;

public class ErrorUtil {

    public static void showError(Context c, Exception e) {
        String message = null;
        if (!TextUtils.isEmpty(e.getMessage())) {
            message = e.getMessage();
        }
        if (message != null) {
            DialogUtil.showLong(c, message);
        }
    }
}
