/*
 * Drives the private chat screen end to end under Robolectric, with the app on one side of a chat
 * server at URI and Peer objects acting as companions on the other. Each test enters through the
 * welcome screen with enter and lets peers arrive with join. It then reads the screen back through
 * helpers that turn the list, editor, toolbar and icons into strings, resource ids and per-message
 * unique ids. The main looper is advanced by hand, so the order of steps in enter matters: the
 * chat screen must exist before the server's answers are run on it. What a peer received is
 * checked through its events, matched by system name and message text.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.garvilio.skychat.skychatapp.model.ChatModel;
import com.garvilio.skychat.skychatapp.ui.activities.PrivateChatActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class PrivateChatTest extends AppTestBase {
    /**
     * The address every Peer in these tests connects to, read once from the private chat server.
     */
    private static final String URI = SERVERS.privateChat().uri();

    /** Welcome → nickname → Find companion → the private chat, waiting alone in its room. */
    private PrivateChatActivity enter(String nick) {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.etNickName)).setText(nick);
        w.findViewById(R.id.tvFindCompanion).performClick();
        // one task at a time, so that the chat screen (the socket's listener) exists before the app's own
        // ENTER_CHAT can come back, as on a device, where a round trip to the server takes longer
        for (int i = 0; i < 500 && shadowOf(w).peekNextStartedActivity() == null; i++) {
            LockSupport.parkNanos(20_000_000);  // 20 ms of real time
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PrivateChatActivity a = next(w, PrivateChatActivity.class);
        // The app's own entry is answered with the "nobody in chat" companion name, so waiting for
        // it means the room exists and is still empty.
        waitFor(() -> a.getString(R.string.nobody_in_chat).equals(companion(a)));
        // the app's check, 2 s after entering, for a companion who was there before it: done before anyone joins
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    /** A Peer that joins the room where the app waits, once the app names it as the companion. */
    private static Peer join(PrivateChatActivity a, String name) {
        Peer p = new Peer(URI, name);
        // The last five characters of the peer's name are not shown by the app, so "Kate12345" is
        // awaited as "Kate" in the companion field; a name shorter than five characters would
        // throw from substring.
        waitFor(() -> name.substring(0, name.length() - 5).equals(companion(a)));
        return p;
    }

    /** What the Peer's app does on leaving: LEFT_CHAT, then off the server. */
    private static void leave(Peer p) {
        p.say("I left the chat", "LEFT_CHAT");
        p.call("chat/user_disconnect", null);
    }

    private static String companion(PrivateChatActivity a) {
        return ((TextView) a.findViewById(R.id.tvCompanionName)).getText().toString();
    }

    private static void send(PrivateChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.etTextEditor)).setText(text);
        a.findViewById(R.id.ivSendMessage).performClick();
    }

    private static String editor(PrivateChatActivity a) {
        return ((EditText) a.findViewById(R.id.etTextEditor)).getText().toString();
    }

    private static ListView list(PrivateChatActivity a) {
        return a.findViewById(R.id.lvChatField);
    }

    private static View row(PrivateChatActivity a, int pos) {
        // Asks the adapter for a new view of the item at pos, with no view to reuse, so the row
        // always reflects the adapter's current data.
        return list(a).getAdapter().getView(pos, null, list(a));
    }

    /** The chat as shown: "sender: text" per row, or the text alone where no sender shows. */
    private static List<String> rows(PrivateChatActivity a) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list(a).getAdapter();
        // A null adapter, before any message exists, gives an empty list rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = row(a, i);
            TextView sender = row.findViewById(R.id.txtSender);
            String text = ((TextView) row.findViewById(R.id.txtMessage)).getText().toString();
            // A row whose sender view is hidden is recorded as its message text alone, which is
            // how notices such as the entry and not-delivered lines appear in the expected lists.
            rows.add(sender.getVisibility() == View.VISIBLE ? sender.getText() + ": " + text : text);
        }
        return rows;
    }

    private static void longPress(PrivateChatActivity a, int pos) {
        ListView list = list(a);
        // Calls the list's long-click listener directly instead of simulating a touch, passing pos
        // as both the position and the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, pos), pos, pos);
    }

    private static String unique(PrivateChatActivity a, int pos) {
        // The per-message id that deletion works by; two rows with equal text still have different
        // values here.
        return ((ChatModel) list(a).getAdapter().getItem(pos)).getUnique();
    }

    /** The first event of that system (and text) the Peer received. */
    private static Map<String, String> event(Peer p, String system, String msg) {
        // Scans in arrival order, so the earliest match wins; a null msg matches any text, and no
        // match gives null.
        for (Map<String, String> e : p.events)
            if (system.equals(e.get("system")) && (msg == null || msg.equals(e.get("msg")))) return e;
        return null;
    }

    private static void menu(PrivateChatActivity a, int id) {
        // Looks the item up in the toolbar's own menu, so the activity handles exactly the item a
        // tap on the toolbar would deliver.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.tbChat)).getMenu().findItem(id));
    }

    private static void confirm(String content) {
        // Checks the dialog's message before pressing its positive button, so a different dialog
        // makes the test fail instead of being confirmed.
        assertEquals(content, dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static int icon(ImageView v) {
        // The resource id the drawable was created from, so icons can be compared with R.drawable
        // constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chatShowsBothSidesWithNameAndTimeAnnouncesEntriesAndSaysNotDeliveredWhileAlone() {
        PrivateChatActivity a = enter("Ann");
        String alone = a.getString(R.string.you_are_in_chat_now_search_for_companion);
        String entered = a.getString(R.string.in_chat_now_you_can_start_chatting);
        String notDelivered = a.getString(R.string.message_not_delivered_companion_is_absent);
        ImageView sendIcon = a.findViewById(R.id.ivSendMessage);
        EditText editor = a.findViewById(R.id.etTextEditor);
        // The send icon stays inactive for an empty or whitespace-only editor and turns active
        // once there is real text.
        assertEquals(R.drawable.ic_send_inactive, icon(sendIcon));
        editor.setText("  ");
        assertEquals(R.drawable.ic_send_inactive, icon(sendIcon));
        editor.setText("anyone?");
        assertEquals(R.drawable.ic_send_active, icon(sendIcon));
        sendIcon.performClick();
        // Sending clears the editor, and the cleared editor turns the icon inactive again.
        assertEquals("", editor(a));
        assertEquals(R.drawable.ic_send_inactive, icon(sendIcon));
        // While the app is alone, its own message is still listed and is followed by a
        // not-delivered notice.
        waitFor(() -> rows(a).contains(notDelivered));

        Peer kate = join(a, "Kate12345");
        send(a, "Hi Kate");
        waitFor(() -> kate.got("MSG", "Hi Kate"));
        // The peer receives the app's messages under User.USER_NAME, not under the nickname typed
        // on the welcome screen.
        assertEquals(User.USER_NAME, event(kate, "MSG", "Hi Kate").get("from"));
        kate.say("Hi Ann", "MSG");
        waitFor(() -> rows(a).contains("Kate: Hi Ann"));
        // Expected order: the own entry notice, the undelivered message and its notice, the
        // companion's entry notice, then the two messages.
        assertEquals(Arrays.asList("Ann" + alone, "Ann: anyone?", notDelivered, "Kate" + entered,
                "Ann: Hi Kate", "Kate: Hi Ann"), rows(a));
        // Positions 1, 4 and 5 are the three chat messages; each must show a time as two-digit
        // hours, minutes and seconds, while notice rows are not checked.
        for (int pos : new int[]{1, 4, 5})
            assertTrue(((TextView) row(a, pos).findViewById(R.id.txtTime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void longPressCopiesAnyMessageAndDeletesOwnByItsIdForBothSides() {
        PrivateChatActivity a = enter("Ann");
        Peer kate = join(a, "Kate12345");
        send(a, "same");
        send(a, "same");
        // After joining there are two rows, the two entry notices, so four means both sends are
        // listed.
        waitFor(() -> rows(a).size() == 4);
        kate.say("theirs", "MSG");
        waitFor(() -> rows(a).size() == 5);
        assertEquals(Arrays.asList("Ann: same", "Ann: same", "Kate: theirs"), rows(a).subList(2, 5));

        // A companion's message offers only Copy, while an own message offers Copy and Delete.
        longPress(a, 4);
        assertEquals(Arrays.asList("Copy"), dialog().getItems());
        // Copy puts the pressed message's text into the editor.
        tapItem(0);
        assertEquals("theirs", editor(a));
        longPress(a, 2);
        assertEquals(Arrays.asList("Copy", "Delete"), dialog().getItems());
        tapItem(0);
        assertEquals("same", editor(a));

        // two messages with one text: only the pressed one goes, by its id, at both sides
        String first = unique(a, 2), second = unique(a, 3);
        longPress(a, 3);
        tapItem(1);
        // The peer receives REMOVE_THIS_MSG carrying the second message's unique id, not its text.
        waitFor(() -> kate.got("REMOVE_THIS_MSG", second));
        waitFor(() -> rows(a).size() == 4);
        // The first "same" row keeps position 2 and its own id, which shows the removal went by id
        // and not by text.
        assertEquals(first, unique(a, 2));
        assertEquals("Kate: theirs", rows(a).get(3));

        // the companion deletes its own message: gone here too
        kate.say(event(kate, "MSG", "theirs").get("unique"), "REMOVE_THIS_MSG");
        waitFor(() -> rows(a).size() == 3);
        assertEquals("Ann: same", rows(a).get(2));
    }

    @Test
    public void newCompanionSaysNoneIsFreeOrLeavesForAnotherWaitingUser() {
        PrivateChatActivity a = enter("Ann");
        Peer kate = join(a, "Kate12345");
        // With no other user waiting, a change of companion only shows a toast, and the current
        // companion gets no LEFT_CHAT.
        menu(a, R.id.menuNewCompanion);
        confirm(a.getString(R.string.are_you_sure_want_to_change_companion));
        waitFor(() -> a.getString(R.string.there_no_free_companion).equals(toast()));
        assertFalse(kate.got("LEFT_CHAT", null));

        // A second peer connects directly, without join, so the next change request has a waiting
        // user to move to.
        Peer lena = new Peer(URI, "Lena12345");
        menu(a, R.id.menuNewCompanion);
        confirm(a.getString(R.string.are_you_sure_want_to_change_companion));
        waitFor(() -> kate.got("LEFT_CHAT", a.getString(R.string.i_left_chat)));
        waitFor(() -> "Lena".equals(companion(a)));
        // The app's socket moves into the new peer's room, and the server lists exactly the peer
        // and then the app there.
        assertEquals(lena.room, App.getSocket().getRoom());
        assertEquals(Arrays.asList("Lena12345", User.USER_NAME), SERVERS.privateChat().users(lena.room));
        waitFor(() -> lena.got("ENTER_CHAT", User.USER_NAME));
        waitFor(() -> rows(a).size() == 2);  // the old room's messages are gone
        assertEquals(Arrays.asList("Ann" + a.getString(R.string.you_are_in_chat_now_search_for_companion),
                "Lena" + a.getString(R.string.in_chat_now_you_can_start_chatting)), rows(a));
    }

    @Test
    public void complainingSendsDisableUserAndTheComplainedOfAppIsRemovedToWelcome() {
        PrivateChatActivity a = enter("Ann");
        Peer kate = join(a, "Kate12345");
        // Opens the context menu, whose complain view is then clicked.
        menu(a, R.id.context_menu);
        a.findViewById(R.id.ivComplainUser).performClick();
        confirm(a.getString(R.string.your_companion_would_be_removed_from_room));
        // The complaint reaches the companion as DISABLE_USER sent from User.USER_NAME.
        waitFor(() -> kate.got("DISABLE_USER", null));
        assertEquals(User.USER_NAME, event(kate, "DISABLE_USER", null).get("from"));
        // its own complaint does not remove the app: it goes on showing Kate's messages
        kate.say("sorry", "MSG");
        waitFor(() -> rows(a).contains("Kate: sorry"));
        assertFalse(kate.got("LEFT_CHAT", null));

        // A DISABLE_USER from the companion removes the app: it sends LEFT_CHAT first and then
        // shows a dialog that must be confirmed before Welcome opens.
        kate.say("", "DISABLE_USER");
        waitFor(() -> kate.got("LEFT_CHAT", a.getString(R.string.i_left_chat)));
        assertTrue(dialog().isShowing());
        confirm(a.getString(R.string.complain_from_companion_you_would_removed_from_chat));
        next(a, WelcomeActivity.class);
        assertTrue(a.isFinishing());
        waitFor(() -> !App.getSocket().isConnected());  // user_disconnect answered, the server closed
    }

    @Test
    public void companionLeavingIsShownAndAfterMoreThanFiveMessagesOffersNewChatOrSaving() throws Exception {
        // Saving the chat writes a file to external storage, so the storage state is set to
        // mounted before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrivateChatActivity a = enter("Ann");
        String left = a.getString(R.string.companion_left_chat), nobody = a.getString(R.string.nobody_in_chat);
        Peer kate = join(a, "Kate12345");
        send(a, "hi");
        waitFor(() -> rows(a).contains("Ann: hi"));
        kate.say("hello", "MSG");
        leave(kate);
        waitFor(() -> rows(a).contains(left));
        // The companion-left notice is the fifth row, and five rows are not enough for the offer
        // dialog to appear.
        assertEquals(5, rows(a).size());  // five rows: no dialog yet
        assertEquals(nobody, companion(a));
        assertNull(ShadowDialog.getLatestDialog());

        // A second companion joins and leaves, adding its entry and left notices for seven rows,
        // which is enough for the dialog.
        Peer lena = join(a, "Lena12345");
        // The current room is kept to check later that saving leads the app into a different one.
        String room = App.getSocket().getRoom();
        leave(lena);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(7, rows(a).size());
        assertEquals(left, rows(a).get(6));
        assertEquals(nobody, companion(a));
        assertEquals(left, dialog().getContentView().getText().toString());
        assertEquals(a.getString(R.string.new_chat), dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();  // Save chat, then a new one
        String saved = a.getString(R.string.chat_history_saved) + "\n";
        // The toast holds the saved-history line followed by the file's path, which is read back
        // from disk below.
        assertTrue(toast().startsWith(saved));
        String text = new String(Files.readAllBytes(new File(toast().substring(saved.length())).toPath()));
        // The saved history holds sender names and message texts each on its own line.
        assertTrue(text.contains("Ann\n") && text.contains("hi\n") && text.contains("Kate\n") && text.contains("hello\n"));
        // After saving, the app is in a new room where the server lists only the app itself.
        waitFor(() -> !room.equals(App.getSocket().getRoom())
                && SERVERS.privateChat().users(App.getSocket().getRoom()).equals(Arrays.asList(User.USER_NAME)));
        waitFor(() -> rows(a).size() == 1);  // the app's own ENTER_CHAT in the new room
        assertEquals(nobody, companion(a));
    }

    @Test
    public void upLeavesTheChatTheCompanionSeesItAndWelcomeOpens() {
        PrivateChatActivity a = enter("Ann");
        Peer kate = join(a, "Kate12345");
        String me = User.USER_NAME;
        // The Up button reaches the activity as a menu item with the id android.R.id.home.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> kate.got("LEFT_CHAT", a.getString(R.string.i_left_chat)));
        assertEquals(me, event(kate, "LEFT_CHAT", null).get("from"));
        // The server's member list for the peer's room drops the app, leaving only the peer.
        waitFor(() -> SERVERS.privateChat().users(kate.room).equals(Arrays.asList("Kate12345")));
        next(a, WelcomeActivity.class);
        assertTrue(a.isFinishing());
        waitFor(() -> !App.getSocket().isConnected());  // user_disconnect answered, the server closed
    }
}
