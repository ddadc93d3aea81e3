/*
 * Wraps Toasts and MaterialDialog builders so callers create short or long messages and dialogs in
 * one call. Both dialog factories return a built dialog that the caller still has to show. They
 * fill a MaterialDialog.Builder with whatever optional parts are non-null, then pass it to
 * setButtons, which handles the button texts, colors, callbacks and dismiss listener in the same
 * way for both. Every optional argument can be skipped: a null object or a color of 0 leaves the
 * library's default in place.
 */
package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtil {

    /**
     * Uses Toast.LENGTH_SHORT, so the toast disappears after the platform's short duration.
     */
    public static void show(Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as show, except that it uses Toast.LENGTH_LONG.
     */
    public static void showLong(Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds (does not show) a dialog with a text and up to three buttons.
     * A null text means no such button, a null callback or listener is not set.
     */
    public static MaterialDialog createBasicDialog(Context c, String title, String content, boolean cancelable,
                                                   MaterialDialog.SingleButtonCallback positiveCallback,
                                                   MaterialDialog.SingleButtonCallback negativeCallback,
                                                   MaterialDialog.SingleButtonCallback neutralCallback,
                                                   DialogInterface.OnDismissListener dismissListener,
                                                   int positiveColorRes, int negativeColorRes, int neutralColorRes,
                                                   String positiveText, String negativeText, String neutralText) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(c);
        // Without a title the dialog has no title area. The content check below works the same
        // way.
        if (title != null) {
            builder.title(title);
        }
        if (content != null) {
            builder.content(content);
        }
        // When cancelable is false, tapping outside the dialog or pressing back does not close it.
        builder.cancelable(cancelable);
        // Button texts and callbacks are independent: a callback whose text is null is attached to
        // a button that never appears.
        setButtons(builder, positiveCallback, negativeCallback, neutralCallback, dismissListener,
                positiveColorRes, negativeColorRes, neutralColorRes, positiveText, negativeText, neutralText);
        return builder.build();
    }

    /**
     * Builds (does not show) a dialog with a list of items. A tap on an item calls the callback;
     * without a positive button the dialog dismisses itself on the tap.
     */
    public static MaterialDialog createSingleChoiceItemsDialog(Context c, String title, CharSequence[] items, int selectedIndex,
                                                               MaterialDialog.ListCallbackSingleChoice callback,
                                                               MaterialDialog.SingleButtonCallback positiveCallback,
                                                               MaterialDialog.SingleButtonCallback negativeCallback,
                                                               DialogInterface.OnDismissListener dismissListener,
                                                               int positiveColorRes, int negativeColorRes, int neutralColorRes,
                                                               String positiveText, String negativeText, String neutralText) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(c);
        if (title != null) {
            builder.title(title);
        }
        // With null items the dialog shows an empty list, but it still gets buttons.
        if (items != null) {
            builder.items(items);
        }
        // Only here does selectedIndex have an effect. alwaysCallSingleChoiceCallback makes the
        // callback run on every tap rather than only when the positive button is pressed. With a
        // null callback, taps on items do nothing.
        if (callback != null) {
            builder.itemsCallbackSingleChoice(selectedIndex, callback)
                    .alwaysCallSingleChoiceCallback();
        }
        // Passes null as the neutral callback, so a neutral button created from neutralText has no
        // handler of its own.
        setButtons(builder, positiveCallback, negativeCallback, null, dismissListener,
                positiveColorRes, negativeColorRes, neutralColorRes, positiveText, negativeText, neutralText);
        return builder.build();
    }

    /**
     * Shared by both factories. Each part is applied only when it is given, so a caller can set,
     * for example, a negative text without any positive button.
     */
    private static void setButtons(MaterialDialog.Builder builder,
                                   MaterialDialog.SingleButtonCallback positiveCallback,
                                   MaterialDialog.SingleButtonCallback negativeCallback,
                                   MaterialDialog.SingleButtonCallback neutralCallback,
                                   DialogInterface.OnDismissListener dismissListener,
                                   int positiveColorRes, int negativeColorRes, int neutralColorRes,
                                   String positiveText, String negativeText, String neutralText) {
        if (positiveText != null) {
            builder.positiveText(positiveText);
        }
        if (negativeText != null) {
            builder.negativeText(negativeText);
        }
        if (neutralText != null) {
            builder.neutralText(neutralText);
        }
        // 0 is never a valid Android resource id, so it serves as "not given" and the button keeps
        // the theme's color.
        if (positiveColorRes != 0) {
            builder.positiveColorRes(positiveColorRes);
        }
        if (negativeColorRes != 0) {
            builder.negativeColorRes(negativeColorRes);
        }
        if (neutralColorRes != 0) {
            builder.neutralColorRes(neutralColorRes);
        }
        if (positiveCallback != null) {
            builder.onPositive(positiveCallback);
        }
        if (negativeCallback != null) {
            builder.onNegative(negativeCallback);
        }
        if (neutralCallback != null) {
            builder.onNeutral(neutralCallback);
        }
        // The listener runs on every dismissal, whether from a button, an item tap or a cancel.
        if (dismissListener != null) {
            builder.dismissListener(dismissListener);
        }
    }
}
