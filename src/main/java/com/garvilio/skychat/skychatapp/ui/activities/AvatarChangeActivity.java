/*
 * Lets the user crop and rotate a picked image, then uploads the crop as either the profile avatar
 * or the profile background. onCreate builds the toolbar and views, then fillUI reads the
 * "imageType" and "imageUri" extras, decodes and scales the file, and sets the cropper's
 * aspect-ratio mode. Tapping the confirm menu item checks connectivity and the saved credentials.
 * It then writes the cropped bitmap to a file through storeImage and getOutputMediaFile and posts
 * it with restAvatar or restBg. The refreshable flag blocks a second upload until the first one's
 * callback ends, and on success the file path goes back to the caller with result code 2.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.edmodo.cropper.CropImageView;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.util.Consts;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.receiver.NetworkStateReceiver;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.ImageUtil;
import com.garvilio.skychat.skychatapp.util.JsonUtil;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class AvatarChangeActivity extends AppCompatActivity {
    private CropImageView ivPreview;
    private PrefsHelper pHelper;
    private ProgressBar pbLoading;
    /**
     * Built anew from a RestAdapter on each confirmed upload, just before restAvatar or restBg
     * uses it.
     */
    private ApiProvider apiProvider;
    /**
     * Parsed from the "imageType" extra: 1 and 2 select a fixed-ratio avatar crop, 3 and 4 a free
     * background crop; the upload step sends anything below 3 as an avatar and anything above 2 as
     * a background.
     */
    private int imageType;
    private ImageUtil imageUtil;
    /**
     * True while no upload is running. The confirm item sets it to false when an upload starts,
     * and each callback and early-failure path sets it back to true, so repeated taps do not send
     * duplicate requests.
     */
    private boolean refreshable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_change);

        // initToolbar looks up the toolbar in the inflated layout, so it must follow
        // setContentView; fillUI comes last because it needs ivPreview and imageUtil from
        // initViews.
        initToolbar();
        initViews();
        fillUI();
    }

    private void initViews() {
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        pHelper = new PrefsHelper(this);
        imageUtil = new ImageUtil(this);
        ivPreview = (CropImageView) findViewById(R.id.ivPreview);
    }

    //should pass View.VISIBLE or View.GONE
    private void setLoadingVisibility(int visibility) {
        pbLoading.setVisibility(visibility);
    }

    private void fillUI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //1, 2 - avatar (fixed aspect ratio)
            //3, 4 - background (free aspect ratio)
            imageType = Integer.parseInt(extras.getString("imageType"));
            String myUri = extras.getString("imageUri");

            //decode the picked image and scale it down
            Bitmap bitmap = BitmapFactory.decodeFile(myUri);
            bitmap = imageUtil.createScaledBitmap(bitmap);

            // Values outside 1 to 4 match no case and leave the cropper's aspect-ratio setting as
            // it was.
            switch (imageType) {
                case 1:
                    ivPreview.setFixedAspectRatio(true);
                    break;
                case 2:
                    ivPreview.setFixedAspectRatio(true);
                    break;
                case 3:
                    ivPreview.setFixedAspectRatio(false);
                    break;
                case 4:
                    ivPreview.setFixedAspectRatio(false);
                    break;
            }

            ivPreview.setImageBitmap(bitmap);

        } else finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_avatar_change, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the written file, or null when no path could be made or writing failed; restAvatar
     * and restBg treat null as an error and re-enable uploading.
     */
    public static File storeImage(Context ctx, Bitmap image) {
        File pictureFile = getOutputMediaFile(ctx);
        if (pictureFile == null) {
            log("Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so Bitmap.compress ignores the quality value for this format.
            image.compress(Bitmap.CompressFormat.PNG, Consts.FULL_QUALITY, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            log("File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            log("Error accessing file: " + e.getMessage());
            return null;
        }

        return pictureFile;
    }

    /**
     * Builds a path under the app's folder on external storage and creates that folder when
     * needed. It returns null only when the folder is missing and mkdirs fails, and it does not
     * create the file itself.
     */
    public static File getOutputMediaFile(Context context) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + context.getPackageName()
                + "/Files");
        // Create the storage directory if it does not exist
        File file = null;
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            // Create a media file name
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
            String mImageName = "MI_" + timeStamp + ".jpg";
            file = new File(mediaStorageDir.getPath() + File.separator
                    + mImageName);
        }
        return file;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menuAvatarRotate:
                // Each tap turns the image a further 90 degrees.
                ivPreview.rotateImage(90);
                break;

            case R.id.menuAvatarOk:

                // When offline, only a dialog is shown and refreshable is left untouched.
                if (NetworkStateReceiver.isConnected()) {
                    setLoadingVisibility(View.VISIBLE);

                    // A tap during a running upload falls through here and does nothing more,
                    // though the spinner was already made visible above.
                    if (refreshable) {

                        refreshable = false;

                        // Both credentials must be stored. Without them the user is sent to
                        // WelcomeActivity and this activity finishes, with refreshable still
                        // false.
                        if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {

                            String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
                            String password = (String) PrefsHelper.getPrefsHelper().getPref("password");

                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(Config.URL_SERVER).build();

                            apiProvider = restAdapter.create(ApiProvider.class);

                            // The two tests cover every int, so exactly one upload runs: 1 and 2,
                            // and any lower value, go to the avatar endpoint; 3 and 4, and any
                            // higher value, go to the background endpoint.
                            if (imageType < 3) {
                                restAvatar(
                                        login,
                                        password,
                                        ivPreview.getCroppedImage());
                            } else if (imageType > 2) {
                                restBg(
                                        login,
                                        password,
                                        ivPreview.getCroppedImage());

                            }

                        } else {
                            DialogUtil.show(this, getString(R.string.connection_lost));
                            startWelcome();
                        }
                    }

                } else
                    DialogUtil.show(this, getString(R.string.no_internet_access));
                break;
        }
        // Returning true marks every menu item as handled, including ones not matched above.
        return true;
    }

    private static void log(Object o) {
        L.d(o);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps a hardware back press from closing the screen; only the
        // toolbar's up button, android.R.id.home, leaves it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the crop to storage, then uploads it with the stored credentials; on every path the
     * spinner is hidden and refreshable is set back to true.
     */
    private void restAvatar(String login, String password, Bitmap imageBitmap) {

        final File avatarFile = AvatarChangeActivity.storeImage(
                AvatarChangeActivity.this,
                imageBitmap);
        if (avatarFile == null) {
            DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong));
            setLoadingVisibility(View.GONE);
            refreshable = true;
            return;
        }

        // The reply is read as JSON with "code" and "message" keys; if a key is missing, getString
        // throws JSONException, which is reported as a generic error.
        apiProvider.editMyAvatar(
                login,
                password,
                new TypedFile("multipart/form-data", avatarFile),
                new Callback<Response>() {
                    @Override
                    public void success(Response body, Response response2) {

                        String result = JsonUtil.getStringFromRetrofitResponse(body);
                        try {

                            JSONObject o = new JSONObject(result);
                            String code = o.getString("code");
                            String message = o.getString("message");

                            if (TextUtils.equals(code, "success")) {
                                DialogUtil.show(getApplicationContext(), getString(R.string.changes_saved));
                                // Result code 2 with the "image" extra hands the saved local
                                // file's absolute path back to the activity that started this one.
                                setResult(2,
                                        new Intent().putExtra("image",
                                                avatarFile.getAbsolutePath()));
                                finish();
                            } else if (TextUtils.equals(message, "Uploading avatar failed")) {
                                DialogUtil.show(getApplicationContext(), message);
                            } else if (TextUtils.equals(message, "This account is disabled")) {
                                DialogUtil.show(getApplicationContext(), getString(R.string.profile_disabled));
                            } else {
                                DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong) + "\n" + message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong));
                        }
                        // Runs after every JSON branch, including the one that calls finish, so
                        // the loading state is always cleared.
                        setLoadingVisibility(View.GONE);
                        refreshable = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network and HTTP failures land here; the Retrofit error text is shown
                        // ahead of the retry hint.
                        DialogUtil.show(getApplicationContext(), error.getMessage() + "\n" + getString(R.string.error_try_again));
                        setLoadingVisibility(View.GONE);
                        refreshable = true;
                    }
                });
    }

    /**
     * Same flow as restAvatar, but posts to editMyBackground and matches "Uploading background
     * failed" instead of the avatar message.
     */
    private void restBg(String login, String password, Bitmap imageBitmap) {

        final File bgFile = AvatarChangeActivity.storeImage(
                AvatarChangeActivity.this,
                imageBitmap);
        if (bgFile == null) {
            DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong));
            setLoadingVisibility(View.GONE);
            refreshable = true;
            return;
        }

        apiProvider.editMyBackground(
                login,
                password,
                new TypedFile("multipart/form-data", bgFile),
                new Callback<Response>() {
                    @Override
                    public void success(Response body, Response response2) {

                        String result = JsonUtil.getStringFromRetrofitResponse(body);
                        try {

                            JSONObject o = new JSONObject(result);
                            String code = o.getString("code");
                            String message = o.getString("message");

                            if (TextUtils.equals(code, "success")) {
                                DialogUtil.show(getApplicationContext(), getString(R.string.changes_saved));
                                setResult(2,
                                        new Intent().putExtra("image",
                                                bgFile.getAbsolutePath()));
                                finish();
                            } else if (TextUtils.equals(message, "Uploading background failed")) {
                                DialogUtil.show(getApplicationContext(), message);
                            } else if (TextUtils.equals(message, "This account is disabled")) {
                                DialogUtil.show(getApplicationContext(), getString(R.string.profile_disabled));
                            } else {
                                DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong) + "\n" + message);
                            }

                        } catch (JSONException e) {
                            log(e.getMessage());
                            e.printStackTrace();
                            DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong));
                        }
                        setLoadingVisibility(View.GONE);
                        refreshable = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtil.show(getApplicationContext(), error.getMessage() + "\n" + getString(R.string.error_try_again));
                        setLoadingVisibility(View.GONE);
                        refreshable = true;
                    }
                });
    }

    private void initToolbar() {

        Toolbar tbAvatarChange = (Toolbar) findViewById(R.id.tbAvatarChange);
        // With an empty title the toolbar shows only the up arrow and the menu items.
        tbAvatarChange.setTitle("");

        setSupportActionBar(tbAvatarChange);

        // Enables the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Replaces this screen with WelcomeActivity; called when stored credentials are missing.
     */
    private void startWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
