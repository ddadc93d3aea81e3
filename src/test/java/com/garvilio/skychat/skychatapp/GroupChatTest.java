/*
 * Robolectric tests of the group chat screen against the group server, with peers that join, send
 * and receive alongside the app. enter() signs a user in, steps the main looper until Welcome
 * starts the chat screen, and then waits for the user's own entrance line. rows() renders each
 * list item as a "sender: text" string, which the tests search and long-press by. The tests cover
 * messages reaching everyone, the names on the toolbar, messages addressed with "<<name", the
 * long-press menu, and rejoining after the server drops the connection.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.garvilio.skychat.skychatapp.ui.activities.GroupChatActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;

import de.tavendo.autobahn.Autobahn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public class GroupChatTest extends AppTestBase {

    /** Signs `login` in and enters the group chat from Welcome. */
    private static GroupChatActivity enter(String login) {
        signIn(login);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        w.findViewById(R.id.tvEnterChat).performClick();
        // one main-looper task at a time until the chat screen is started, so that it listens before the
        // server's answers to the entrance arrive (the app drops those that come before the screen)
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs up to 2000 rounds. When the looper is idle it parks for 5 ms so background work can
        // post the next task, and otherwise it runs exactly one task. At most this waits about 10
        // s while the looper stays idle.
        for (int i = 0; i < 2000 && shadowOf(w).peekNextStartedActivity() == null; i++) {
            if (looper.isIdle()) LockSupport.parkNanos(5_000_000);
            else looper.runOneTask();
        }
        GroupChatActivity g = next(w, GroupChatActivity.class);
        // The user's own entrance line has an empty sender and shows the login followed by the
        // you_are_in_chat_now text.
        waitFor(() -> rows(g).contains(": " + login + g.getString(R.string.you_are_in_chat_now_search_for_companion)));
        return g;
    }

    /** The chat's rows as shown: "sender: text" (sender empty on system lines). */
    private static List<String> rows(GroupChatActivity g) {
        ListView list = g.findViewById(R.id.lvChatField);
        List<String> rows = new ArrayList<>();
        // The null check yields an empty list while the chat has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView sender = row.findViewById(R.id.txtSender);
            // A hidden sender counts as empty, so a system line reads ": " followed by its text.
            rows.add((sender.getVisibility() == View.VISIBLE ? sender.getText() : "") + ": " + ((TextView) row.findViewById(R.id.txtMessage)).getText());
        }
        return rows;
    }

    private static String companions(GroupChatActivity g) {
        return ((TextView) g.findViewById(R.id.tvCompanionName)).getText().toString();
    }

    private static EditText editor(GroupChatActivity g) {
        return g.findViewById(R.id.etTextEditor);
    }

    private static void send(GroupChatActivity g, String text) {
        editor(g).setText(text);
        g.findViewById(R.id.ivSendMessage).performClick();
    }

    private static void longPress(GroupChatActivity g, String row) {
        ListView list = g.findViewById(R.id.lvChatField);
        // indexOf gives -1 for a missing row, so the row must already be shown before this is
        // called.
        int pos = rows(g).indexOf(row);
        View view = list.getAdapter().getView(pos, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, view, pos, pos);
    }

    @Test
    public void typedTextReachesEveryoneEntrancesAreAnnouncedAndTheToolbarNamesTheOthers() {
        GroupChatActivity g = enter("gena");
        String inChat = g.getString(R.string.in_chat_now_you_can_start_chatting);
        // Alone in the group, the toolbar shows nobody_in_chat.
        waitFor(() -> companions(g).equals(g.getString(R.string.nobody_in_chat)));
        send(g, "anyone?");
        waitFor(() -> rows(g).contains(": " + g.getString(R.string.message_not_delivered_companion_is_absent)));
        // With nobody else present, a not-delivered system row follows the sent message, so the
        // message is second to last.
        assertEquals("gena: anyone?", rows(g).get(rows(g).size() - 2));

        Peer boris = new Peer(SERVERS.group().uri(), "Boris");
        // Each newcomer adds an entrance row, and the toolbar lists the others joined by ", ".
        waitFor(() -> rows(g).contains(": Boris" + inChat) && companions(g).equals("Boris"));
        Peer carl = new Peer(SERVERS.group().uri(), "Carl");
        waitFor(() -> rows(g).contains(": Carl" + inChat) && companions(g).equals("Boris, Carl"));

        ImageView sendIcon = g.findViewById(R.id.ivSendMessage);
        editor(g).setText(" ");
        // Text of only a blank keeps the send icon inactive, while real text turns it active.
        assertEquals(R.drawable.ic_send_inactive, shadowOf(sendIcon.getDrawable()).getCreatedFromResId());
        editor(g).setText("hello all");
        assertEquals(R.drawable.ic_send_active, shadowOf(sendIcon.getDrawable()).getCreatedFromResId());
        sendIcon.performClick();
        // Sending clears the editor.
        assertEquals("", editor(g).getText().toString());
        waitFor(() -> boris.got("MSG", "hello all") && carl.got("MSG", "hello all"));
        waitFor(() -> rows(g).contains("gena: hello all"));
        boris.say("hi gena", "MSG");
        waitFor(() -> rows(g).contains("Boris: hi gena"));
    }

    @Test
    public void aMessageToOneNameShowsOnlyToThatNameAndTheSender() {
        Peer boris = new Peer(SERVERS.group().uri(), "Boris");
        GroupChatActivity g = enter("gena");
        waitFor(() -> companions(g).equals("Boris") && rows(g).contains(": Boris" + g.getString(R.string.in_chat_now_you_can_start_chatting)));
        boris.say("<<gena just for you", "MSG");
        boris.say("<<carl not for gena", "MSG");
        boris.say("for all", "MSG");
        // Waiting for the last message sent means the two addressed messages before it have
        // already been handled.
        waitFor(() -> rows(g).contains("Boris: for all"));
        assertTrue(rows(g).contains("Boris: just for you"));
        // A message addressed to another name never appears, and the "<<name" prefix is removed
        // from the rows that are shown.
        assertFalse(rows(g).toString().contains("not for gena"));
        send(g, "<<Boris back to you");
        // The peer receives the message with its prefix intact.
        waitFor(() -> boris.got("MSG", "<<Boris back to you"));
        waitFor(() -> rows(g).contains("gena: back to you"));
    }

    @Test
    public void longPressCopiesRepliesComplainsOnOthersAndDeletesOwnMessagesForEveryone() {
        Peer boris = new Peer(SERVERS.group().uri(), "Boris");
        GroupChatActivity g = enter("gena");
        boris.say("hi gena", "MSG");
        send(g, "hello");
        waitFor(() -> rows(g).contains("Boris: hi gena") && rows(g).contains("gena: hello"));

        longPress(g, "Boris: hi gena");
        // For someone else's message, item 0 copies its text, item 1 starts a reply "<<Boris ",
        // and item 2 complains after a confirmation and sends DISABLE_USER.
        tapItem(0);
        assertEquals("hi gena", editor(g).getText().toString());
        longPress(g, "Boris: hi gena");
        tapItem(1);
        assertEquals("<<Boris ", editor(g).getText().toString());
        longPress(g, "Boris: hi gena");
        tapItem(2);
        assertEquals(g.getString(R.string.your_companion_would_be_removed_from_room), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> boris.got("DISABLE_USER", null));

        longPress(g, "gena: hello");
        tapItem(0);
        assertEquals("hello", editor(g).getText().toString());
        longPress(g, "gena: hello");
        // For the user's own message, item 1 deletes it for everyone.
        tapItem(1);
        waitFor(() -> boris.got("REMOVE_THIS_MSG", "hello"));
        waitFor(() -> !rows(g).contains("gena: hello"));
        // A REMOVE_THIS_MSG from the peer removes the matching row.
        boris.say("hi gena", "REMOVE_THIS_MSG");
        waitFor(() -> !rows(g).contains("Boris: hi gena"));
    }

    @Test
    public void returningToADroppedGroupChatRejoinsTheGroupUnderTheSameName() {
        GroupChatActivity g = enter("gena");
        String room = App.getSocket().getRoom();
        SERVERS.group().closeAll();
        waitFor(() -> !App.getSocket().isConnected());
        Peer boris = new Peer(SERVERS.group().uri(), "Boris");
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // g was not built by a controller here, so Instrumentation drives its pause and resume.
        host.callActivityOnPause(g);
        host.callActivityOnResume(g);
        waitFor(() -> boris.got("ENTER_CHAT", "gena"));
        // The rejoin uses the same name "gena" with no numeric suffix, listed after Boris.
        assertEquals(List.of("Boris", "gena"), SERVERS.group().users(room));
        boris.say("welcome back", "MSG");
        waitFor(() -> rows(g).contains("Boris: welcome back") && companions(g).equals("Boris"));
    }

    @Test
    public void sendingOnADroppedGroupConnectionRejoinsTheGroupServer() {
        GroupChatActivity g = enter("zina");
        String room = App.getSocket().getRoom();
        SERVERS.group().closeAll();
        waitFor(() -> !App.getSocket().isConnected());
        send(g, "anyone?");
        // Sending while disconnected shows connection_lost and rejoins the group server, not the
        // private-chat server.
        assertEquals(g.getString(R.string.connection_lost), toast());
        waitFor(() -> SERVERS.group().users(room).contains("zina"));
        assertTrue(SERVERS.privateChat().users(room).isEmpty());
        waitFor(() -> rows(g).size() > 1);  // the app's own ENTER_CHAT on rejoining
    }

    @Test
    public void aNewcomerWhoLeavesAtOnceLeavesNoNamesBesideTheUsersOwn() {
        GroupChatActivity g = enter("lida");
        new Peer(SERVERS.group().uri(), "lida");   // the same user on a second device
        Peer boris = new Peer(SERVERS.group().uri(), "Boris");
        String borisIn = ": Boris" + g.getString(R.string.in_chat_now_you_can_start_chatting);
        waitFor(() -> companions(g).equals("Boris"));
        // Boris subscribes to the room again and at once calls user_disconnect, so the app sees a
        // second entrance and then a departure.
        boris.client.subscribe(boris.room, Object.class, (t, e) -> { });   // enters once more and leaves at once
        boris.client.call("chat/user_disconnect", Object.class, new Autobahn.CallHandler() {
            public void onResult(Object result) { }
            public void onError(String uri, String desc) { }
        });
        // The test expects two Boris entrance rows and an empty toolbar.
        waitFor(() -> rows(g).stream().filter(borisIn::equals).count() == 2 && companions(g).isEmpty());
    }
}
