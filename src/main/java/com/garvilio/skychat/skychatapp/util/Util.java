/*
 * Collects helpers: static ones trim names, move the cursor, filter input and close streams, while
 * instance ones need the stored Context for vibration, dialogs, storage and notifications. Chat
 * export and bitmap saving both write a timestamped file into a SkyChat folder, on mounted
 * external storage or else under /mnt/emmc, and report the path or the error through DialogUtil.
 * getBitmapFromURL blocks on the network, so callers must run it off the main thread.
 */
package com.garvilio.skychat.skychatapp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.EditText;

import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.model.ChatModel;
import com.garvilio.skychat.skychatapp.ui.activities.PrivateChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

public class Util {

    private Context mContext;

    public Util(Context c) {
        this.mContext = c;
    }

    /**
     * Strings shorter than five characters make substring throw. For example, "alice12345" becomes
     * "alice".
     */
    public static String getRealUserName(String str) {
        // drops the last five characters of the name
        return str.substring(0, str.length() - 5);
    }

    public void initVibro() {

        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 30 ms, which requires the VIBRATE permission.
        v.vibrate(30);
    }

    /**
     * Clearing the field and then appending leaves the cursor after the inserted text.
     */
    public static void placeCursorToEnd(EditText et, String str) {
        et.setText("");
        et.append(str);
    }

    /**
     * If any character in the incoming chunk is in the blocked set, the whole chunk is dropped
     * rather than just that character. For example, pasting "hi!" inserts nothing. Returning null
     * accepts the input unchanged.
     */
    public static InputFilter filterChar = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String blockCharacterSet = "~#^|$%&*!?/\\;:-=+()@";
            for (int i = start; source != null && i < end; i++) {
                if (blockCharacterSet.indexOf(source.charAt(i)) >= 0) {
                    return "";
                }
            }
            return null;
        }
    };

    public boolean isSDPresent() {

        return TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
    }

    public void writeStringAsFile(List<ChatModel> messages) {

        // Формируем имя файла с помощью кода
        String DATE_FORMAT = "yyyy-MM-dd_hh-mm-ss";
        String STORAGE_FOLDER = "SkyChat";
        // The pattern is second-precision with a 12-hour "hh" field and no AM/PM marker.
        String fileName = "Chat_" + DateFormat.format(DATE_FORMAT,
                Calendar.getInstance().getTime()).toString() + ".txt";
        String externalStorageVolumeString;
        if (isSDPresent()) {
            File sd = Environment.getExternalStorageDirectory();
            externalStorageVolumeString = sd.getAbsolutePath() + File.separator;
        } else {
            // Used when external storage is not mounted.
            externalStorageVolumeString =
                    File.separator + "mnt" + File.separator + "emmc" + File.separator;
        }
        File file = new File(externalStorageVolumeString + STORAGE_FOLDER);
        File fileName_ = new File(file, fileName);
        // mkdir creates only the last directory and its result is only logged. A missing folder
        // then shows up as an IOException from the FileWriter below.
        if (!file.exists()) {
            if (file.mkdir()) {
                L.d("success");
            } else {
                L.d("failed");
            }
        }
        FileWriter out = null;
        try {
            out = new FileWriter(fileName_);
            // Each message is written as four lines: sender, time in Date.toString form, either
            // the text or "*Image_*" for image messages, then a blank line.
            for (ChatModel message : messages) {
                out.write(message.getSender() + "\n");
                out.write(message.getTime() + "\n");
                if (message.getText().contains(Consts.IMAGE_IDENTIFIER)) {
                    out.write("*Image_*" + "\n\n");
                } else {
                    out.write(message.getText() + "\n\n");
                }
            }
            out.close();
            DialogUtil.show(mContext, mContext.getString(R.string.chat_history_saved) + "\n" +
                    externalStorageVolumeString + STORAGE_FOLDER + File.separator + fileName);
        } catch (IOException e) {
            L.d(e.toString());
            DialogUtil.show(mContext, mContext.getString(R.string.chat_history_saved_error) + "\n" + e.toString());
        }
        // Covers the case where writing failed before close was reached. Closing a writer that is
        // already closed has no effect.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public void saveBitmap(Bitmap finalBitmap) {

        // формируем имя файла с помощью кода
        String DATE_FORMAT = "yyyy-MM-dd_hh-mm-ss";
        String STORAGE_FOLDER = "SkyChat";
        String fileName = "Image_" + DateFormat.format(DATE_FORMAT,
                Calendar.getInstance().getTime()).toString() + ".jpg";
        String externalStorageVolumeString;
        if (isSDPresent()) {
            File sd = Environment.getExternalStorageDirectory();
            externalStorageVolumeString = sd.getAbsolutePath() + File.separator;
        } else {
            externalStorageVolumeString =
                    File.separator + "mnt" + File.separator + "emmc" + File.separator;
        }
        File file = new File(externalStorageVolumeString + STORAGE_FOLDER);
        if (!file.exists()) {
            if (file.mkdir()) {
                L.d("success");
            } else {
                L.d("failed");
            }
        }
        File fileName_ = new File(file, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName_);
            // Writes the bitmap as a JPEG at quality 85 out of 100.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            DialogUtil.show(mContext, mContext.getString(R.string.image_saved) + "\n" +
                    externalStorageVolumeString + STORAGE_FOLDER + File.separator + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.show(mContext, mContext.getString(R.string.something_wrong) + "\n" + e.toString());
        }
        closeOutputStream(out);
    }

    /**
     * Fetches the full-size image from the orig/ folder, while chat rows show the prev/ copy.
     * Returns null when the request throws an IOException or the stream cannot be decoded.
     */
    public Bitmap getBitmapFromURL(String link) {

        Bitmap bitmap = null;
        try {
            URL url = new URL(Config.URL_SERVER + "/bundles/acmechat/images/android-uploads/orig/" + link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * A single fixed id means each new message notification replaces the previous one.
     */
    private static final int NOTIFY_ID = 101;

    public void initNote(String textToNotify, String textFrom) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(mContext, PrivateChatActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this activity before creating
        // the new one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);


        // setup some vars
        String text;
        // Image messages show the image_received string. Text longer than 28 characters is cut to
        // its first 25 characters plus " ...", so a 30-character message shows 29 characters. Text
        // of exactly 28 characters is shown whole.
        if (textToNotify.contains(Consts.IMAGE_IDENTIFIER)) {
            text = mContext.getString(R.string.image_received);
        } else if(textToNotify.length() > 28){
            text = textToNotify.substring(0, 25) + " ...";
        }else{
            text = textToNotify;
        }

        builder
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_notify_message)
                .setTicker(mContext.getString(R.string.incoming_message))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentTitle(textFrom)
                .setContentText(text);
        Notification notification = builder.getNotification();

        notificationManager.notify(NOTIFY_ID, notification);
    }


    /**
     * Accepts null and ignores any error raised while closing.
     */
    public static void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }


}
