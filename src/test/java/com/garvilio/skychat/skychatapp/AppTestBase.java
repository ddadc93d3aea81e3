package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvilio.skychat.skychatapp.model.AppSession;

import de.tavendo.autobahn.Autobahn;
import de.tavendo.autobahn.AutobahnConnection;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/** Starts the stand-in servers once (before Config is read) and holds what the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final StandInServers SERVERS = StandInServers.startForTests();

    @After
    public void dropConnections() {
        SERVERS.privateChat().closeAll();
        SERVERS.group().closeAll();
        User.deleteUser();
        User.USER_NAME = null;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) pass(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets ms of time pass on the main looper. */
    protected static void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item `which` of the latest list dialog. */
    protected static void tapItem(int which) {
        RecyclerView list = dialog().getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(which).performClick();
        pass(20);
    }

    /** The activity that `from` started, asserted to be of the class given, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A user registered on the API server and signed in on this device. */
    protected static String signIn(String login) {
        String uid = SERVERS.api().addUser(login, login + "@mail.test", "secret1", true);
        AppSession.startSession(uid, login, "secret1");
        return uid;
    }

    /** Another user's app at the protocol level: joins a room of the chat server and records its events. */
    protected static class Peer {
        final AutobahnConnection client = new AutobahnConnection();
        final List<Map<String, String>> events = new ArrayList<>();
        String room;

        @SuppressWarnings("unchecked")
        Peer(String uri, final String name) {
            final boolean[] open = {false};
            client.connect(uri, new Autobahn.SessionHandler() {
                public void onOpen() { open[0] = true; }
                public void onClose(int code, String reason) { }
            });
            waitFor(() -> open[0]);
            room = call("chat/get_topic", null).toString().replaceAll("[\\[\\]]", "");
            Map<String, String> nick = new HashMap<>();
            nick.put("nickname", name);
            call("chat/change_nickname", nick);
            client.subscribe(room, Object.class, (t, e) -> events.add((Map<String, String>) e));
            waitFor(() -> got("ENTER_CHAT", name));   // subscribed: the room announces the peer to itself too
        }

        Object call(String proc, Object arg) {
            Object[] result = new Object[1];
            if (arg == null) client.call(proc, Object.class, handler(result));
            else client.call(proc, Object.class, handler(result), arg);
            waitFor(() -> result[0] != null);
            return result[0];
        }

        void say(String text, String system) {
            client.publish(room, new String[]{text, system, ""});
        }

        boolean got(String system, String msg) {
            for (Map<String, String> e : events)
                if (system.equals(e.get("system")) && (msg == null || msg.equals(e.get("msg")))) return true;
            return false;
        }

        private static Autobahn.CallHandler handler(final Object[] into) {
            return new Autobahn.CallHandler() {
                public void onResult(Object result) { into[0] = result; }
                public void onError(String uri, String desc) { into[0] = "error " + uri; }
            };
        }
    }
}
