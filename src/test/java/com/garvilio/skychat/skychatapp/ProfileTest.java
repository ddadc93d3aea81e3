/*
 * Exercises the profile screens under Robolectric against an HTTP API server: editing one's own
 * profile, viewing another user's profile, and the crop screen for avatars and backgrounds. Test
 * data is set up straight over HTTP with post, which builds multipart form bodies by hand, and
 * with the edit and info helpers that wrap the profile edit and get endpoints for a login with the
 * password secret1. Tests open a screen through the welcome menu or by intent and wait until its
 * content is shown. They then drive dialogs, pickers and crop results, and check both the views
 * and the JSON the server stores afterwards. Pictures are made in memory as blank JPEGs with
 * ImageIO.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.countrypicker.CountryPicker;
import com.edmodo.cropper.CropImageView;
import com.garvilio.skychat.skychatapp.ui.activities.AvatarChangeActivity;
import com.garvilio.skychat.skychatapp.ui.activities.ProfileActivity;
import com.garvilio.skychat.skychatapp.ui.activities.ProfileEditActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTestBase {

    /** POSTs a multipart form to the API stand-in (a byte[] value goes as a file); answers the body. */
    private static String post(String path, Object... kv) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // kv must hold name and value pairs; a trailing name without a value throws at kv[i +
            // 1].
            for (int i = 0; i < kv.length; i += 2) {
                boolean file = kv[i + 1] instanceof byte[];
                // Each part opens with the fixed boundary xx; a byte[] value also gets a filename,
                // so the server receives it as an uploaded file named a.jpg.
                b.writeBytes(("--xx\r\nContent-Disposition: form-data; name=" + kv[i] + (file ? "; filename=a.jpg" : "") + "\r\n\r\n").getBytes());
                b.writeBytes(file ? (byte[]) kv[i + 1] : ((String) kv[i + 1]).getBytes(StandardCharsets.UTF_8));
                b.writeBytes("\r\n".getBytes());
            }
            // The boundary followed by two dashes closes the multipart body.
            b.writeBytes("--xx--\r\n".getBytes());
            HttpURLConnection c = (HttpURLConnection) new URL(SERVERS.api().url() + path).openConnection();
            // setDoOutput makes HttpURLConnection send the body as a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
            c.getOutputStream().write(b.toByteArray());
            // Reading the input stream completes the request; an error status makes getInputStream
            // throw, which is rethrown below as an IllegalStateException.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets profile fields (or uploads avatar / bg) of login, password secret1, through the edit endpoint. */
    private static void edit(String login, Object... kv) {
        // The credentials go first and the caller's fields follow, so edit("ptolga", "age", "21")
        // posts login, password and age.
        List<Object> all = new ArrayList<>(List.of("login", login, "password", "secret1"));
        all.addAll(List.of(kv));
        // Only checks that the answer contains "success" somewhere.
        assertTrue(post("/android/edit/my/profile", all.toArray()).contains("success"));
    }

    private static JSONObject info(String login) throws Exception {
        // Returns the response's info object; an answer without one throws a JSONException.
        return new JSONObject(post("/android/get/my/profile", "login", login, "password", "secret1")).getJSONObject("info");
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh BufferedImage is all black, which still gives a valid picture of the requested
        // size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static Menu menu(Activity a, int toolbar) {
        pass(20);
        return ((Toolbar) a.findViewById(toolbar)).getMenu();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Asserts the texts of views: id, text, id, text… */
    private static void texts(Activity a, Object... idText) {
        // Ids stand at even positions and their expected texts at the following odd ones; each
        // pair is one assertEquals.
        for (int i = 0; i < idText.length; i += 2) assertEquals(idText[i + 1], text(a, (Integer) idText[i]));
    }

    private static int res(View v, boolean background) {
        // With background true the view's background drawable is read, otherwise the ImageView's
        // image, and the result is the resource id it came from, so a loaded picture differs from
        // the default drawable.
        return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Welcome, signed in, menu Profile: the own profile screen once it has loaded. */
    private static ProfileEditActivity ownProfile() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Opens the profile through the welcome toolbar's Profile item, which for a signed-in user
        // leads to ProfileEditActivity.
        menu(w, R.id.tbWelcome).performIdentifierAction(R.id.menuProfile, 0);
        ProfileEditActivity p = next(w, ProfileEditActivity.class);
        // The edit layout only becomes shown once the profile has loaded.
        waitFor(() -> p.findViewById(R.id.llProfileEdit).isShown());
        return p;
    }

    private static ProfileActivity profile(String login) {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("profile", login)).setup().get();
        // Waits for either the profile layout or the no-connection view, so a failed load also
        // returns.
        waitFor(() -> p.findViewById(R.id.llProfile).isShown() || p.findViewById(R.id.tvNoConnection).isShown());
        return p;
    }

    private static void save(ProfileEditActivity p) {
        p.findViewById(R.id.tvProfileSave).performClick();
        // Saving shows a progress bar; waiting until it hides means the server has answered, with
        // success or with an error.
        waitFor(() -> !p.findViewById(R.id.pbLoading).isShown());
    }

    // ---- the own profile

    @Test
    public void ownProfileLoadsEditsAndSavesThenReturnsToWelcome() throws Exception {
        // signIn returns the user's id, used below as the target of the like.
        String olga = signIn("ptolga");
        String fan = SERVERS.api().addUser("ptfan1", "ptfan1@mail.test", "secret1", true);
        edit("ptolga", "status", "hi", "name", "Olga", "age", "21", "country", "Ukraine", "city", "Lviv",
                "hobbies", "Music,Art", "showName", "false");
        // One like from another user, shown later as 1 on the edit screen.
        post("/ajax/like", "lfid", fan, "ltid", olga);
        edit("ptolga", "avatar", jpeg(30, 30));
        edit("ptolga", "bg", jpeg(60, 30));
        ProfileEditActivity p = ownProfile();
        // The background is loaded after the screen opens; the default R.drawable.bg is replaced
        // once it arrives.
        waitFor(() -> res(p.findViewById(R.id.ivProfileBackground), false) != R.drawable.bg);
        assertNotEquals(R.drawable.ic_avatar, res(p.findViewById(R.id.civAvatarEdit), false));
        // The hobbies "Music,Art" show as hash tags on separate lines, and the age gets the year
        // word appended.
        texts(p, R.id.etNickname, "ptolga", R.id.etStatus, "hi", R.id.etName, "Olga", R.id.etAge, "21" + p.getString(R.string.year),
                R.id.etCountry, "Ukraine", R.id.etCity, "Lviv", R.id.etInterest, "#Music\n#Art", R.id.tvLikesEdit, "1");
        View eyeName = p.findViewById(R.id.ivName), eyeAge = p.findViewById(R.id.ivAge);
        // The tag holds the show flag as text: showName was set to false, and showAge keeps its
        // true default.
        assertEquals("false", eyeName.getTag().toString());
        assertEquals(R.drawable.ic_eye_inactive, res(eyeName, true));
        assertEquals("true", eyeAge.getTag().toString());

        p.findViewById(R.id.etAge).performClick();
        ((NumberPicker) dialog().getCustomView()).setValue(30);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("30" + p.getString(R.string.year1), text(p, R.id.etAge));

        p.findViewById(R.id.etCountry).performClick();
        pass(20);
        // The country picker is a fragment found by its tag, and item 1 of its list is Germany.
        ListView countries = (ListView) ((CountryPicker) p.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER")).getView();
        countries.performItemClick(null, 1, 1);
        pass(20);
        // Picking a new country clears the city; item 1 of the city list that follows is Hamburg.
        texts(p, R.id.etCountry, "Germany", R.id.etCity, "");
        p.findViewById(R.id.etCity).performClick();
        tapItem(1);
        assertEquals("Hamburg", text(p, R.id.etCity));

        p.findViewById(R.id.etInterest).performClick();
        // Item 2 is placed between Music and Art in the result, so the shown order follows the
        // list's order and not the order of tapping.
        tapItem(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("#Music\n#Books\n#Art", text(p, R.id.etInterest));

        // Clicking an eye flips its show flag, and the icon follows.
        eyeAge.performClick();
        assertEquals(R.drawable.ic_eye_inactive, res(eyeAge, true));
        eyeName.performClick();
        assertEquals(R.drawable.ic_eye_active, res(eyeName, true));
        ((TextView) p.findViewById(R.id.etNickname)).setText("ptolgak");
        save(p);
        next(p, WelcomeActivity.class);
        assertEquals("ptolgak", PrefsHelper.getPrefsHelper().getPref("login"));
        JSONObject info = info("ptolgak");
        // The server stores hobbies as a JSON array string and the show flags as the strings true
        // and false.
        for (String[] f : new String[][]{{"age", "30"}, {"country", "Germany"}, {"city", "Hamburg"},
                {"hobbies", "[\"Music\",\"Books\",\"Art\"]"}, {"showAge", "false"}, {"showName", "true"}})
            assertEquals(f[1], info.getString(f[0]));
    }

    @Test
    public void anAvatarThatFailsToLoadLeavesTheScreenOpenAndTheBackgroundLoads() throws Exception {
        signIn("ptyuri");
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as on a device: no bitmap from bytes that aren't a picture
        edit("ptyuri", "avatar", "not a picture".getBytes());
        edit("ptyuri", "bg", jpeg(60, 30));
        ProfileEditActivity p = ownProfile();
        waitFor(() -> res(p.findViewById(R.id.ivProfileBackground), false) != R.drawable.bg);
        // The avatar keeps its default, yet the background loads and the screen neither finishes
        // nor starts another activity.
        assertEquals(R.drawable.ic_avatar, res(p.findViewById(R.id.civAvatarEdit), false));
        assertNull(shadowOf(p).getNextStartedActivity());
        assertFalse(p.isFinishing());
    }

    @Test
    public void aLoadedNicknameWithAHyphenShowsWholeAndSaveKeepsIt() throws Exception {
        signIn("anna-maria");
        edit("anna-maria", "country", "Ukraine", "city", "Odesa");
        ProfileEditActivity p = ownProfile();
        // The whole login, hyphen included, shows in the nickname field.
        assertEquals("anna-maria", text(p, R.id.etNickname));
        save(p);
        next(p, WelcomeActivity.class);
        // Saving with the unchanged nickname succeeds, and the city stored beforehand is still on
        // the server.
        assertEquals("Odesa", info("anna-maria").getString("city"));
    }

    @Test
    public void saveShowsABusyNicknameAndARetryKeepsTheInterests() throws Exception {
        signIn("ptkim");
        SERVERS.api().addUser("pttaken", "pttaken@mail.test", "secret1", true);
        edit("ptkim", "hobbies", "Music,Art");
        ProfileEditActivity p = ownProfile();
        TextView nick = p.findViewById(R.id.etNickname);
        nick.setText("pttaken");
        save(p);
        // A taken login is reported as an error on the nickname field, and the screen stays open
        // for another try.
        assertEquals(p.getString(R.string.login_already_in_use), nick.getError().toString());
        nick.setText("ptkimmy");
        save(p);
        next(p, WelcomeActivity.class);
        // The retry saves the interests as loaded, unchanged by the refused attempt.
        assertEquals("[\"Music\",\"Art\"]", info("ptkimmy").getString("hobbies"));
    }

    @Test
    public void saveShowsADisabledAccountAndCancelReturns() throws Exception {
        String uid = signIn("ptlena");
        ProfileEditActivity p = ownProfile();
        // The account is deactivated after the screen has loaded, so the next save is answered
        // with profile_disabled.
        post("/ajax/deactivate", "id", uid);
        save(p);
        TextView nick = p.findViewById(R.id.etNickname);
        assertEquals(p.getString(R.string.profile_disabled), nick.getError().toString());
        p.findViewById(R.id.tvProfileSaveCancel).performClick();
        next(p, WelcomeActivity.class);
        assertTrue(p.isFinishing());
    }

    @Test
    public void interestsAreAtMostTenAndOkWithoutChangeKeepsThem() throws Exception {
        signIn("ptivan");
        edit("ptivan", "hobbies", "Music,Art");
        ProfileEditActivity p = ownProfile();
        p.findViewById(R.id.etInterest).performClick();
        // OK without changing anything keeps the loaded interests as they were.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("#Music\n#Art", text(p, R.id.etInterest));
        p.findViewById(R.id.etInterest).performClick();
        // Items 0 and 6 are already selected, so tapping the other eight of 1 to 9 makes ten in
        // all.
        for (int i = 1; i < 10; i++) if (i != 6) tapItem(i);
        assertEquals(10, dialog().getSelectedIndices().length);
        // An eleventh tap is refused with a toast, and the selection stays at ten.
        tapItem(10);
        assertEquals(p.getString(R.string.select_less_than_ten_interests), toast());
        assertEquals(10, dialog().getSelectedIndices().length);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Ten interests give ten lines in the field, and reopening the dialog still shows ten
        // selected.
        assertEquals(10, text(p, R.id.etInterest).split("\n").length);
        p.findViewById(R.id.etInterest).performClick();
        assertEquals(10, dialog().getSelectedIndices().length);
    }

    // ---- avatar and background through the picker and the crop screen

    /** Follows the crop screen that p started for its result, presses OK and hands the result back. */
    private static void crop(ProfileEditActivity p, boolean square, boolean rotate) {
        // The activity p last started for a result is the crop screen, and its intent is reused to
        // build that screen.
        IntentForResult started = shadowOf(p).getNextStartedActivityForResult();
        AvatarChangeActivity c = Robolectric.buildActivity(AvatarChangeActivity.class, started.intent).setup().get();
        pass(50);
        CropImageView view = c.findViewById(R.id.ivPreview);
        if (rotate) menu(c, R.id.tbAvatarChange).performIdentifierAction(R.id.menuAvatarRotate, 0);
        pass(50);
        Bitmap b = view.getCroppedImage();
        // An avatar crop must be square; a rotated 60x40 picture must come out taller than wide.
        if (square) assertEquals(b.getWidth(), b.getHeight());
        if (rotate) assertTrue(b.getHeight() > b.getWidth());
        menu(c, R.id.tbAvatarChange).performIdentifierAction(R.id.menuAvatarOk, 0);
        waitFor(c::isFinishing);
        // The crop screen finishes with result code 2, which is handed back to p together with the
        // original intent.
        assertEquals(2, shadowOf(c).getResultCode());
        shadowOf(p).receiveResult(started.intent, 2, shadowOf(c).getResultIntent());
    }

    @Test
    public void avatarAndBackgroundGoThroughTheCropScreenToTheServerAndCanBeDeleted() throws Exception {
        signIn("ptvera");
        ProfileEditActivity p = ownProfile();
        ImageView avatar = p.findViewById(R.id.civAvatarEdit), bg = p.findViewById(R.id.ivProfileBackground);
        p.findViewById(R.id.ivEditImage).performClick();
        p.findViewById(R.id.ivChangeAvatar).performClick();
        // Item 1 is the gallery, whose result carries the picked file's Uri.
        tapItem(1);  // gallery
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg(60, 40));
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        crop(p, true, false);
        assertNotEquals(R.drawable.ic_avatar, res(avatar, false));
        // After cropping, the avatar is uploaded, so the server's avatar field is no longer null.
        assertFalse(info("ptvera").isNull("avatar"));

        p.findViewById(R.id.ivChangeBg).performClick();
        // Without the CAMERA permission the camera item shows a toast instead of starting the
        // camera.
        tapItem(0);  // camera, not allowed
        assertEquals(p.getString(R.string.permission_was_denied), toast());
        // With CAMERA and WRITE_EXTERNAL_STORAGE granted, the second attempt starts
        // ACTION_IMAGE_CAPTURE.
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.findViewById(R.id.ivChangeBg).performClick();
        tapItem(0);  // camera
        IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK,  // the camera's own picture
                new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        // A background crop is not required to be square; rotation turns the 60x40 picture
        // upright.
        crop(p, false, true);
        assertNotEquals(R.drawable.bg, res(bg, false));
        assertFalse(info("ptvera").isNull("bg"));

        // Deleting resets each image to its default drawable and clears the matching field on the
        // server.
        p.findViewById(R.id.ivDeleteAvatar).performClick();
        waitFor(() -> p.getString(R.string.avatar_deleted_successfully).equals(toast()));
        assertEquals(R.drawable.ic_avatar, res(avatar, false));
        p.findViewById(R.id.ivDeleteBg).performClick();
        waitFor(() -> p.getString(R.string.bg_deleted_successfully).equals(toast()));
        assertEquals(R.drawable.bg, res(bg, false));
        assertTrue(info("ptvera").isNull("avatar") && info("ptvera").isNull("bg"));
    }

    @Test
    public void theCropScreenStaysAndTellsWhenThePictureCannotBeStored() throws Exception {
        signIn("ptnina");
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg(60, 40));
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        android.getParentFile().mkdirs();
        // A plain file named Android in external storage stands where a folder has to be created,
        // so storing the picture cannot succeed.
        assertTrue(android.createNewFile());  // a file where the storage folder should go
        AvatarChangeActivity c = Robolectric.buildActivity(AvatarChangeActivity.class, new Intent()
                .putExtra("imageType", "1").putExtra("imageUri", picked.getPath())).setup().get();
        menu(c, R.id.tbAvatarChange).performIdentifierAction(R.id.menuAvatarOk, 0);
        // OK then shows something_wrong, keeps the screen open and hides the progress bar again.
        assertEquals(c.getString(R.string.something_wrong), toast());
        assertFalse(c.isFinishing());
        assertFalse(c.findViewById(R.id.pbLoading).isShown());
    }

    // ---- delete the profile, log out

    @Test
    public void deletingTheProfileDisablesItAndSignsOutAndLogOutOnlySignsOut() throws Exception {
        signIn("ptdora");
        ProfileEditActivity p = ownProfile();
        p.findViewById(R.id.ivDeleteProfile).performClick();
        // The confirmation dialog shows the delete_profile text before anything is deleted.
        assertEquals(p.getString(R.string.delete_profile), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        WelcomeActivity w = next(p, WelcomeActivity.class);
        // A Log in item on the welcome toolbar means the app is signed out.
        assertNotNull(menu(w, R.id.tbWelcome).findItem(R.id.menuLogIn));
        // The server now answers for the deleted login that the account is disabled.
        assertEquals("This account is disabled", new JSONObject(post("/android/get/profile", "login", "ptdora")).getString("message"));

        signIn("pteva");
        ProfileEditActivity q = ownProfile();
        q.findViewById(R.id.ivLogout).performClick();
        assertNotNull(menu(next(q, WelcomeActivity.class), R.id.tbWelcome).findItem(R.id.menuLogIn));
        // Logging out removes the stored uid, while the account itself stays active on the server.
        assertFalse(PrefsHelper.getPrefsHelper().isPrefExists("uid"));
        assertEquals("success", new JSONObject(post("/android/get/profile", "login", "pteva")).getString("code"));
    }

    // ---- another user's profile

    @Test
    public void anotherUsersProfileShowsWhatIsShownAndLikeAndSubscribeCount() throws Exception {
        String bob = SERVERS.api().addUser("ptbob", "ptbob@mail.test", "secret1", true);
        edit("ptbob", "status", "busy", "name", "Robert", "age", "23", "country", "France", "city", "Paris",
                "hobbies", "Music,Art", "showName", "false");
        edit("ptbob", "avatar", jpeg(30, 30));
        edit("ptbob", "bg", jpeg(60, 30));
        // Ten fans each like the profile and nine of them subscribe, giving 10 likes and 9
        // subscribers.
        for (int i = 0; i < 10; i++) {
            String fan = SERVERS.api().addUser("ptbobfan" + i, "ptbf" + i + "@mail.test", "secret1", true);
            post("/ajax/like", "lfid", fan, "ltid", bob);
            if (i < 9) post("/ajax/subscribe", "lfid", fan, "ltid", bob);
        }
        signIn("ptme22");
        ProfileActivity p = profile("ptbob");
        texts(p, R.id.tvNickname, "ptbob", R.id.tvStatus, "busy", R.id.tvAge, "23" + p.getString(R.string.year2),
                R.id.tvCountry, "France", R.id.tvCity, "Paris", R.id.tvInterest, "#Music\n#Art",
                R.id.tvLikes, "10", R.id.tvPeoples, "1", R.id.tvSubs, "9");
        // showName false hides the name on another user's view of the profile.
        assertFalse(p.findViewById(R.id.tvName).isShown());
        waitFor(() -> res(p.findViewById(R.id.ivProfileBackground), false) != R.drawable.bg);
        assertNotEquals(R.drawable.ic_no_avatar, res(p.findViewById(R.id.civAvatar), false));

        // Like and subscribe each add one on the server, shown as 11 and 10.
        p.findViewById(R.id.tvProfileLeftButtonLike).performClick();
        waitFor(() -> text(p, R.id.tvLikes).equals("11"));
        p.findViewById(R.id.tvProfileRightButton).performClick();
        waitFor(() -> text(p, R.id.tvSubs).equals("10"));
    }

    @Test
    public void anotherUsersProfileNeedsASignInToLikeAndOffersARetryOnFailure() {
        // The login does not exist yet and nobody is signed in, so the load shows the
        // no-connection view.
        ProfileActivity p = profile("ptnobody");
        View retry = p.findViewById(R.id.tvNoConnection);
        assertTrue(retry.isShown());
        // Once the user exists, clicking the no-connection view loads the profile again.
        SERVERS.api().addUser("ptnobody", "ptnobody@mail.test", "secret1", true);
        retry.performClick();
        waitFor(() -> p.findViewById(R.id.llProfile).isShown());
        assertEquals("ptnobody", text(p, R.id.tvNickname));
        // Without a sign-in, liking shows authorization_needed and opens the welcome screen.
        p.findViewById(R.id.tvProfileLeftButtonLike).performClick();
        assertEquals(p.getString(R.string.authorization_needed), toast());
        next(p, WelcomeActivity.class);
    }

    // ---- rules

    @Test
    @Config(qualifiers = "ru")
    public void ageTakesItsYearWordOnBothScreens() {
        signIn("ptagnes");
        // In Russian the year word follows the number: 1 and 21 take год, 2, 4 and 22 take года,
        // and 5, 11, 12, 20 and 25 take лет, so 11 and 12 differ from 21 and 22.
        int[] ages = {1, 2, 4, 5, 11, 12, 20, 21, 22, 25};
        String[] words = {"год", "года", "года", "лет", "лет", "лет", "лет", "год", "года", "лет"};
        for (int i = 0; i < ages.length; i++) {
            edit("ptagnes", "age", String.valueOf(ages[i]));
            String expected = ages[i] + " " + words[i];
            // Each age is checked on the other-user screen and then on the edit screen, which is
            // opened directly, not through the welcome menu.
            assertEquals(expected, text(profile("ptagnes"), R.id.tvAge));
            ProfileEditActivity p = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
            waitFor(() -> p.findViewById(R.id.llProfileEdit).isShown());
            assertEquals(expected, text(p, R.id.etAge));
        }
    }

    @Test
    public void hobbiesTextIsCutAndSplitOnBothScreens() {
        signIn("pthugo");
        // "Art" must show as "#Art" on both screens; empty hobbies hide the view on the other-user
        // screen and leave the own screen's field empty.
        for (String[] c : new String[][]{{"Art", "#Art"}, {"", ""}}) {
            edit("pthugo", "hobbies", c[0]);
            ProfileActivity other = profile("pthugo");
            assertEquals(!c[1].isEmpty(), other.findViewById(R.id.tvInterest).isShown());
            if (!c[1].isEmpty()) assertEquals(c[1], text(other, R.id.tvInterest));
            ProfileEditActivity own = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
            waitFor(() -> own.findViewById(R.id.llProfileEdit).isShown());
            assertEquals(c[1], text(own, R.id.etInterest));
        }
    }
}
