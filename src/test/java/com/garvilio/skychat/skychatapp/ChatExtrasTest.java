/*
 * Robolectric tests that drive the private chat screen through its side menu, image attachments,
 * emoji panel, reconnection after a server drop and notifications while paused. Each test first
 * calls enter(), which goes through Welcome and builds the chat activity from the intent Welcome
 * started. Most tests then call kateJoins(), which connects a companion peer and waits for its
 * name on the toolbar, so later events are known to reach the screen. The helpers share the fields
 * screen, chat and kate, which are set in that order. Rows are read through the list's adapter,
 * and side() and confirm() together walk a side-menu action through its dialog.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.garvilio.skychat.skychatapp.model.ChatModel;
import com.garvilio.skychat.skychatapp.ui.activities.PrivateChatActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.SoundPlayer;

import io.github.rockerhieu.emojicon.EmojiconsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Side menu, images, emoji panel, reconnection and notifications, in the private chat. */
public class ChatExtrasTest extends AppTestBase {
    /**
     * Controller for the chat activity built in enter(). It is kept so that tests can pause and
     * resume this same instance.
     */
    private ActivityController<PrivateChatActivity> screen;
    private PrivateChatActivity chat;
    /**
     * The companion peer connected in kateJoins(). It stays null in tests that never call it.
     */
    private Peer kate;

    /** Bob finds a companion on Welcome, as the app does, and waits alone in his room. */
    private void enter() {
        // setup() creates, starts and resumes Welcome, so its nickname field and find-companion
        // button respond to input.
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.etNickName)).setText("Bob");
        w.findViewById(R.id.tvFindCompanion).performClick();
        // The chat screen may start only some time after the click, so this polls for it. Peeking
        // leaves the started intent queued for the next line.
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        // Building the chat activity from the intent Welcome started gives it the extras the app
        // passes on. getNextStartedActivity also takes that intent off Welcome's queue.
        screen = Robolectric.buildActivity(PrivateChatActivity.class, shadowOf(w).getNextStartedActivity()).setup();
        chat = screen.get();
        // Returns only once the server lists this user in the socket's room, so a peer created
        // later joins a room where Bob already waits.
        waitFor(() -> SERVERS.privateChat().users(App.getSocket().getRoom()).contains(User.USER_NAME));
    }

    /**
     * Kate joins Bob's room; her name on Bob's toolbar means that the app has handled every event
     * sent to it before hers (its own entry may come before the chat screen listens, and is lost then).
     */
    private void kateJoins() {
        // The peer's nickname ends in five digits, but the wait passes only when the toolbar shows
        // "Kate" without them.
        kate = new Peer(SERVERS.privateChat().uri(), "Kate12345");
        waitFor(() -> "Kate".equals(text(R.id.tvCompanionName)));
    }

    private String text(int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    /** Opens the side menu from the toolbar and taps one of its items, which closes it. */
    private void side(int id) {
        // The isShown checks around the tap make sure the item was reachable in the open menu and
        // that the menu closed afterwards.
        shadowOf(chat).clickMenuItem(R.id.context_menu);
        assertTrue(chat.findViewById(id).isShown());
        chat.findViewById(id).performClick();
        assertFalse(chat.findViewById(id).isShown());
        // Gives the work started by the tap a short pause before the caller checks its effects.
        pass(20);
    }

    /**
     * question is a string resource id. The open dialog's text must match it exactly before the
     * positive button accepts the dialog.
     */
    private void confirm(int question) {
        assertEquals(chat.getString(question), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        pass(20);
    }

    private ListView list() {
        return chat.findViewById(R.id.lvChatField);
    }

    /** The position of the last row whose text holds `part`, or -1. */
    private int rowWith(String part) {
        // The scan goes on after a match, so the last match wins. For example, rows "a-filename",
        // "b" and "c-filename" give 2.
        int found = -1;
        for (int i = 0; i < list().getCount(); i++)
            if (item(i).getText().contains(part)) found = i;
        return found;
    }

    private ChatModel item(int pos) {
        return (ChatModel) list().getAdapter().getItem(pos);
    }

    private View row(int pos) {
        // Passing no recycled view makes the adapter build a fresh row, so visibility checks see
        // how this item renders now.
        return list().getAdapter().getView(pos, null, list());
    }

    private void longPress(int pos) {
        // Calls the long-click listener directly, using the position for both the position and the
        // id, instead of sending a touch.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(pos), pos, pos);
    }

    private static int drawableOf(View v) {
        // Reads the resource id that the image view's drawable was created from, through
        // Robolectric's shadow.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static File[] savedFiles() {
        // listFiles returns null when the SkyChat folder is not a directory yet, so that case
        // counts as no saved files.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SkyChat").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Side menu → attach → camera (0) or gallery (1); the other app answers. Robolectric refuses the
     * camera's file:// output (MediaStore.scanFile), so the stand-in asks again for the camera's
     * own picture; both starts are recorded.
     */
    private void attach(int source) throws IOException {
        side(R.id.ivAttachFile);
        tapItem(source);
        // The first start-for-result is the request answered below.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        while (shadowOf(chat).getNextStartedActivityForResult() != null) ;
        // A 40×30 bitmap serves as the picture that either source returns.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent answer = new Intent();
        if (source == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
            // The camera's answer carries the bitmap itself in the "data" extra.
            answer.putExtra("data", picture);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
            // The gallery's answer points to a real JPEG written to the app's cache directory, so
            // the app reads real bytes through a file URI.
            File picked = new File(chat.getCacheDir(), "gallery.jpg");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            answer.setData(Uri.fromFile(picked));
        }
        // The result is delivered against the original request intent, so the activity takes it as
        // the answer to that request.
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void sideMenuSharesTheAppSavesTheChatToStorageAndClearsIt() throws IOException {
        enter();
        kateJoins();
        kate.say("hi Bob", "MSG");
        // The row arrives asynchronously. Waiting for it makes sure the saved history includes it.
        waitFor(() -> rowWith("hi Bob") >= 0);

        side(R.id.ivShareChat);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the share_text string followed directly by the package name.
        assertEquals(chat.getString(R.string.share_text) + chat.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));

        // Marks storage as mounted before the first save, so the denial below comes from the
        // missing permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        side(R.id.ivSaveChat);
        confirm(R.string.history_would_be_save_to_phone_memory);
        // Without WRITE_EXTERNAL_STORAGE, accepting the dialog only shows the denial toast and
        // writes no file.
        assertEquals(chat.getString(R.string.permission_was_denied), toast());
        assertEquals(0, savedFiles().length);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        side(R.id.ivSaveChat);
        confirm(R.string.history_would_be_save_to_phone_memory);
        File[] saved = savedFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Chat_.*\\.txt"));
        String text = new String(Files.readAllBytes(saved[0].toPath()));
        // The saved history holds the sender's name and the message, each followed by a newline.
        assertTrue(text.contains("Kate\n") && text.contains("hi Bob\n"));
        assertTrue(toast().startsWith(chat.getString(R.string.chat_history_saved)));

        side(R.id.ivDelete);
        confirm(R.string.history_would_be_deleted_are_you_sure);
        // Accepting the delete question empties the list.
        assertEquals(0, list().getCount());
    }

    @Test
    public void soundSwitchIsRememberedByTheNextChatScreen() {
        enter();
        assertEquals(R.drawable.ic_sound_inactive, drawableOf(chat.findViewById(R.id.ivSound)));
        side(R.id.ivSound);
        assertEquals(R.drawable.ic_sound_active, drawableOf(chat.findViewById(R.id.ivSound)));
        assertEquals(chat.getString(R.string.turn_sound_on), text(R.id.tvSound));
        // The "sound" pref is read only after the pause, and it must be true by then.
        screen.pause();
        assertTrue(PrefsHelper.getPrefsHelper().getPref("sound", false));

        // A second chat screen, built without any intent, starts with the active icon taken from
        // the saved pref.
        chat = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        assertEquals(R.drawable.ic_sound_active, drawableOf(chat.findViewById(R.id.ivSound)));
        side(R.id.ivSound);
        assertEquals(R.drawable.ic_sound_inactive, drawableOf(chat.findViewById(R.id.ivSound)));
        kateJoins();  // the app has handled its own ENTER_CHAT
    }

    @Test
    public void imagesFromCameraAndGalleryReachBothAndOwnImageCanBeSavedEnlargedDeleted() throws IOException {
        enter();
        kateJoins();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted up front, so neither the camera request nor the later save
        // is refused.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach(0);
        // Image messages are recognised by "-filename" in their text.
        waitFor(() -> rowWith("-filename") >= 0);
        // This text is kept so the camera row can be told apart from the gallery row, because
        // rowWith returns the last match.
        String fromCamera = item(rowWith("-filename")).getText();
        attach(1);
        // The gallery image has arrived once the last "-filename" row is no longer the camera one.
        waitFor(() -> !fromCamera.equals(item(rowWith("-filename")).getText()));
        int pos = rowWith("-filename");
        ChatModel image = item(pos);
        // The peer must receive both images as MSG events that carry the same text as the rows.
        waitFor(() -> kate.got("MSG", fromCamera) && kate.got("MSG", image.getText()));
        // An image row shows the photo view and hides the text view.
        assertEquals(View.VISIBLE, row(pos).findViewById(R.id.imgPhoto).getVisibility());
        assertEquals(View.GONE, row(pos).findViewById(R.id.txtMessage).getVisibility());

        longPress(pos);
        tapItem(1); // enlarge
        View big = chat.findViewById(R.id.imageViewTouch);
        // The enlarged view becomes visible asynchronously, and pressing back hides it again.
        waitFor(() -> big.getVisibility() == View.VISIBLE);
        chat.onBackPressed();
        assertEquals(View.GONE, big.getVisibility());

        longPress(pos);
        tapItem(0); // save
        // The saved file may finish writing only after the tap, so this waits until one file
        // exists and is not empty.
        waitFor(() -> savedFiles().length == 1 && savedFiles()[0].length() > 0);
        assertTrue(savedFiles()[0].getName().matches("Image_.*\\.jpg"));
        waitFor(() -> toast().startsWith(chat.getString(R.string.image_saved)));

        longPress(pos);
        tapItem(2); // delete
        // Deleting removes only this image's row. The camera image stays, and the peer is sent
        // REMOVE_THIS_MSG with the message's unique id.
        waitFor(() -> rowWith(image.getText()) < 0);
        assertTrue(rowWith(fromCamera) >= 0);
        waitFor(() -> kate.got("REMOVE_THIS_MSG", image.getUnique()));
    }

    @Test
    public void smileOpensAndClosesTheEmojiPanelWhoseEmojiGoIntoTheEditor() {
        enter();
        View panel = chat.findViewById(R.id.emojicons_conteiner);
        View smile = chat.findViewById(R.id.ivOpenSmile);
        // The panel is hidden by a zero layout height, not by its visibility.
        assertEquals(0, panel.getLayoutParams().height);
        smile.performClick();
        assertTrue(panel.getLayoutParams().height > 0);
        assertEquals(R.drawable.ic_smile_active, drawableOf(smile));
        pass(20);

        // The emoji fragment is looked up by type among the activity's fragments, after the pause
        // above has let it attach.
        EmojiconsFragment emoji = (EmojiconsFragment) chat.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmojiconsFragment).findFirst().get();
        GridView grid = findGrid(emoji.getView());
        // Tapping the first and then the second emoji appends both, so the text after the second
        // tap starts with the first emoji and is longer.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        EditText editor = chat.findViewById(R.id.etTextEditor);
        String first = editor.getText().toString();
        assertFalse(first.isEmpty());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(editor.getText().toString().startsWith(first));
        assertTrue(editor.getText().length() > first.length());

        View backspace = emoji.getView().findViewById(io.github.rockerhieu.emojicon.R.id.emojis_backspace);
        long now = SystemClock.uptimeMillis();
        // The backspace reacts to touch events. A DOWN and an UP at the same moment act as one
        // press and remove only the last emoji.
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(first, editor.getText().toString());

        // A second tap on the smile collapses the panel back to zero height and shows the inactive
        // icon.
        smile.performClick();
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(R.drawable.ic_smile_inactive, drawableOf(smile));
        kateJoins();  // the app has handled its own ENTER_CHAT
    }

    /**
     * Depth-first search of the view tree for the first GridView with more than one item in its
     * adapter, or null if none is found. A grid with only one item is passed over.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView && ((GridView) v).getAdapter().getCount() > 1) return (GridView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }

    @Test
    public void returningToADroppedChatReconnectsToTheSavedRoomOrGoesToWelcome() {
        enter();
        kateJoins();
        // The room is read before the drop, because the checks below look it up on the server.
        String room = App.getSocket().getRoom();
        // Closing every server connection drops the socket. Pausing and resuming the screen then
        // leads to the rejoin.
        SERVERS.privateChat().closeAll();
        waitFor(() -> !App.getSocket().isConnected());
        screen.pause().resume();
        waitFor(() -> chat.getString(R.string.nobody_in_chat).equals(text(R.id.tvCompanionName)));
        // After the rejoin the saved room holds exactly one user, Bob with a five-digit suffix,
        // and the screen stays open.
        assertEquals(1, SERVERS.privateChat().users(room).size());
        assertTrue(SERVERS.privateChat().users(room).get(0).matches("Bob\\d{5}"));
        assertFalse(chat.isFinishing());

        PrefsHelper.getPrefsHelper().delete("login");   // before the drop: the check of the last resume may still be due
        // With both the login and room prefs gone, the next resume has nothing to rejoin. The
        // screen finishes, shows connection_lost and starts Welcome.
        PrefsHelper.getPrefsHelper().delete("room");
        SERVERS.privateChat().closeAll();
        waitFor(() -> !App.getSocket().isConnected());
        screen.pause().resume();
        waitFor(chat::isFinishing);
        assertEquals(chat.getString(R.string.connection_lost), toast());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** Times the app's notify sound was played (ShadowSoundPool keeps no public record for asset sounds). */
    private static int notifySoundsPlayed() {
        // Reads SoundPlayer's private static pool and notify-sound id by reflection, so these
        // field names must match SoundPlayer's own fields.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "mPool");
        int noise = ReflectionHelpers.<Integer>getStaticField(SoundPlayer.class, "mNoiseId");
        // playedSounds is a private list inside ShadowSoundPool. Counting the entries with the
        // notify id counts plays of that sound only.
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        return (int) played.stream().filter(p -> p.soundId == noise).count();
    }

    @Test
    public void pausedChatNotifiesOfCompanionMessagesAndWithSoundOnPlaysTheNotifySound() {
        enter();
        kateJoins();
        NotificationManager notes = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        pass(1100); // onResume checks the socket after 1 s and clears the paused flag then
        kate.say("while you look", "MSG");
        waitFor(() -> rowWith("while you look") >= 0);
        // While the screen is resumed, a companion message adds a row but posts no notification.
        assertEquals(0, shadowOf(notes).size());

        screen.pause();
        kate.say("are you there?", "MSG");
        // After the pause, the message posts exactly one notification, titled with the companion's
        // name and holding the message text.
        waitFor(() -> shadowOf(notes).size() == 1);
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        assertEquals("Kate", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sound is still off, so the notify sound has not played.
        assertEquals(0, notifySoundsPlayed());

        screen.resume();
        // Waits again for the resume's one-second socket check, so the paused flag is cleared
        // before sound is switched on.
        pass(1100);
        side(R.id.ivSound);
        screen.pause();
        kate.say("hello?", "MSG");
        // With sound on, the next message plays the notify sound once, and the first notification
        // listed now reads "hello?".
        waitFor(() -> notifySoundsPlayed() == 1);
        waitFor(() -> "hello?".equals(shadowOf(notes).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }
}
