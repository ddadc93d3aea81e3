/*
 * Robolectric tests that run ChatService directly. Each command() hands the service an intent with
 * one extra, and a receiver registered for the "login" and "chat" broadcasts records what the
 * service sends back. The first command also creates the service with nickname, gender and room
 * extras, so a test's first command decides how the service starts. Results are checked both in
 * the broadcasts heard and in what a peer on the private-chat server receives.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvilio.skychat.skychatapp.service.ChatService;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

public class ChatServiceTest extends AppTestBase {
    /**
     * Every broadcast caught by the receiver registered on the first command, in order of arrival.
     */
    private final List<Intent> heard = new ArrayList<>();
    private ServiceController<ChatService> service;
    /**
     * Incremented before each startCommand, so every call gets a new start id, starting at 1.
     */
    private int startId;

    /** Starts the service (the first time) or hands it the next intent, as callers do with startService. */
    private void command(String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatService.class).putExtra(key, value);
        if (service == null) {
            IntentFilter filter = new IntentFilter("login");
            filter.addAction("chat");
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) { heard.add(i); }
            }, filter);
            // The service is created with nickname Vera and with empty gender and room.
            intent.putExtra("ws_nick", "Vera").putExtra("ws_gender", "").putExtra("ws_room", "");
            service = Robolectric.buildService(ChatService.class, intent).create();
        } else {
            // Later commands reuse the created service and give it the new intent.
            service.withIntent(intent);
        }
        service.startCommand(0, ++startId);
    }

    /** Whether a broadcast of `action` came whose extra `key` reads `value`. */
    private boolean heard(String action, String key, Object value) {
        for (Intent i : heard)
            if (action.equals(i.getAction()) && i.getExtras() != null && value.equals(i.getExtras().get(key))) return true;
        return false;
    }

    @Test
    public void aConnectIntentJoinsThePrivateChatAndTheOtherIntentsActOnTheRoom() {
        command("ws_connect", "");
        waitFor(() -> heard("login", "is_connected", "true"));
        waitFor(() -> heard("chat", "system", "ENTER_CHAT"));
        assertTrue(User.USER_NAME.matches("Vera\\d{5}"));
        command("ws_show_my", "nobody");
        waitFor(() -> heard("chat", "room", "nobody"));

        Peer oleg = new Peer(SERVERS.privateChat().uri(), "Oleg12345");
        waitFor(() -> heard("chat", "name", "Oleg12345"));
        command("ws_show_companion", "");
        waitFor(() -> heard("chat", "room", "Oleg"));

        command("ws_send_msg", "hi Oleg");
        waitFor(() -> oleg.got("MSG", "hi Oleg"));
        oleg.say("hi Vera", "MSG");
        waitFor(() -> heard("chat", "msg", "hi Vera"));
        command("ws_remove_msg", "hi Oleg");
        waitFor(() -> oleg.got("REMOVE_THIS_MSG", "hi Oleg"));
        command("ws_complain_companion", "");
        waitFor(() -> oleg.got("DISABLE_USER", null));
        command("ws_find_companion", "");
        waitFor(() -> heard("chat", "name", "NO_ROOM_FOUND"));

        command("ws_leave", "Vera left");
        waitFor(() -> oleg.got("LEFT_CHAT", "Vera left"));
        waitFor(() -> heard("login", "is_connected", "false"));
        // After Vera leaves, only the peer remains in its room.
        assertEquals(List.of("Oleg12345"), SERVERS.privateChat().users(oleg.room));
    }

    @Test
    public void aMessageIntentBeforeAnyConnectRejoinsTheSavedRoomAndSendsTheMessage() {
        PrefsHelper.getPrefsHelper().savePref("login", "Vera");
        PrefsHelper.getPrefsHelper().savePref("room", "vera-room");
        Peer oleg = new Peer(SERVERS.privateChat().uri(), "Oleg12345");   // waits in a room of his own
        command("ws_send_msg", "still here?");
        waitFor(() -> heard("chat", "msg", "still here?"));
        // With a login and a room saved, the message rejoins "vera-room" rather than the peer's
        // room, so the peer receives nothing.
        assertTrue(SERVERS.privateChat().users("vera-room").get(0).matches("Vera\\d{5}"));
        assertFalse(oleg.got("MSG", null));
    }
}
