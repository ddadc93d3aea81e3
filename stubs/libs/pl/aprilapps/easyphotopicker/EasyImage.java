// Stand-in for pl.aprilapps.easyphotopicker.EasyImage (not served by any registry): takes a
// picture with the camera app or picks one from the gallery, and hands the result back as a file
// of this app. openCamera/openGallery start the other app with request codes of their own (kept
// clear of the callers' own small codes) and remember the caller's type in SharedPreferences;
// handleActivityResult answers only those two request codes.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    private static final int REQUEST_CAMERA = 0x3E71;
    private static final int REQUEST_GALLERY = 0x3E72;

    private static final String PREFS = "easy_image_stand_in";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_FILE = "camera_file";

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);
    }

    private EasyImage() {
    }

    /** Starts the camera app; it writes the picture into a new file in the app's cache. */
    public static void openCamera(Activity activity, int type) {
        File file = null;
        try {
            file = newFile(activity, "camera_");
        } catch (IOException e) {
            // the camera's own small bitmap is used then
        }
        remember(activity, type, file != null ? file.getAbsolutePath() : "");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (file != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            noApp(activity);
        } catch (RuntimeException e) {
            // file:// Uris may not leave the app on newer systems: let the camera return its bitmap
            intent.removeExtra(MediaStore.EXTRA_OUTPUT);
            try {
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e2) {
                noApp(activity);
            }
        }
    }

    /** Starts a picker for one image. */
    public static void openGallery(Activity activity, int type) {
        remember(activity, type, "");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            noApp(activity);
        }
    }

    /**
     * Turns the answer to openCamera/openGallery into a file and reports it; any other request
     * code is left alone. A cancelled request reports nothing.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int type = prefs.getInt(KEY_TYPE, 0);
        String cameraPath = prefs.getString(KEY_CAMERA_FILE, "");
        ImageSource source = requestCode == REQUEST_CAMERA ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        File picked;
        try {
            if (source == ImageSource.CAMERA) {
                picked = cameraResult(activity, cameraPath, data);
            } else {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    throw new IOException("No image was picked");
                }
                picked = copyToFile(activity, uri);
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagePicked(picked, source, type);
    }

    private static File cameraResult(Activity activity, String cameraPath, Intent data) throws IOException {
        File file = cameraPath.length() > 0 ? new File(cameraPath) : null;
        if (file != null && file.length() > 0) {
            return file;
        }
        // the camera did not write the file: take what it returned instead
        Bundle extras = data != null ? data.getExtras() : null;
        Object thumbnail = extras != null ? extras.get("data") : null;
        if (thumbnail instanceof Bitmap) {
            if (file == null) {
                file = newFile(activity, "camera_");
            }
            OutputStream out = new FileOutputStream(file);
            try {
                ((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            return file;
        }
        throw new IOException("The camera returned no picture");
    }

    private static File copyToFile(Activity activity, Uri uri) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        File file = newFile(activity, "picked_");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /** A new empty file in the app's external cache (where a camera app can write) or its cache. */
    private static File newFile(Context context, String prefix) throws IOException {
        File dir = context.getExternalCacheDir();
        return File.createTempFile(prefix, ".jpg", dir != null ? dir : context.getCacheDir());
    }

    private static void remember(Context context, int type, String cameraPath) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_TYPE, type)
                .putString(KEY_CAMERA_FILE, cameraPath)
                .commit();
    }

    private static void noApp(Activity activity) {
        Toast.makeText(activity, "No app can handle this request", Toast.LENGTH_SHORT).show();
    }
}
