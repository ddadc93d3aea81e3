package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    private Context mContext;

    public ImageUtil(Context c) {
        this.mContext = c;
    }

    /**
     * Decodes the picture scaled down (by a power of two, not below
     * CHAT_ATTACH_WIDTH x CHAT_ATTACH_HEIGHT) and writes it as JPEG to a temp file.
     *
     * @param path path of the picked picture
     * @return path of the picture to upload; the original path if it cannot be scaled
     */
    public static String decodeFile(String path) {
        FileOutputStream out = null;
        try {
            // decode the size only
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return path;
            }

            // find the sample size
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            int scale = 1;
            while (width / 2 >= Consts.CHAT_ATTACH_WIDTH && height / 2 >= Consts.CHAT_ATTACH_HEIGHT) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return path;
            }

            File file = File.createTempFile("skychat_", ".jpg");
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, Consts.FULL_QUALITY, out);
            out.flush();
            bitmap.recycle();
            if (!written) {
                file.delete();
                return path;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            L.d(e.toString());
            return path;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Scales the picture down to the display width, keeping its aspect ratio.
     */
    public Bitmap createScaledBitmap(Bitmap bitmap) {
        int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth) {
            return bitmap;
        }
        int newHeight = Math.max(1, Math.round((float) height * maxWidth / width));
        return Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
    }
}
