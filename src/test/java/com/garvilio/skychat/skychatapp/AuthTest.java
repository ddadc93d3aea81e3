/*
 * Robolectric tests of the sign-in screens (log in, sign up, password restore) run against the API
 * server started by AppTestBase. The tests also cover the registered flag on chat messages and
 * logging out. Each test starts signed out. It adds any server users it needs first, then drives
 * screens by clicks. submit fills the fields, clicks and waits for one outcome: a field error, a
 * started screen or a toast. Results are checked through the field errors, started activities,
 * toasts and the stored uid, login and password preferences. unreachable routes the app's API
 * requests to a dead port to test the network-failure path.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvilio.skychat.skychatapp.model.AppSession;
import com.garvilio.skychat.skychatapp.ui.activities.LoginActivity;
import com.garvilio.skychat.skychatapp.ui.activities.RestoreActivity;
import com.garvilio.skychat.skychatapp.ui.activities.SignupActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AuthTest extends AppTestBase {
    /**
     * Field ids in screen order. The texts given to submit and the error list it returns follow
     * this same order.
     */
    private static final int[] LOGIN = {R.id.etLoginLogin, R.id.etPasswordLogin};
    private static final int[] SIGNUP = {R.id.etUsernameRegistration, R.id.etEmailRegistration, R.id.etPasswordRegistration};
    private static final int[] RESTORE = {R.id.etEmailRestorePassword};

    /** AppSession's active session is static and outlives a test: start each test signed out. */
    @Before
    public void signedOut() {
        // Removes any stored uid, login and password, so leftovers from an earlier test cannot
        // satisfy the isPrefExists checks.
        AppSession.getSession().closeAndClear();
    }

    private static PrefsHelper prefs() {
        // Returns the PrefsHelper constructed most recently. It is null until the app has created
        // one.
        return PrefsHelper.getPrefsHelper();
    }

    /** Welcome, then its menu's Log in, as a signed-out user does. */
    private static LoginActivity openLogin() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Lets work posted to the main looper during setup finish before the toolbar menu is read.
        pass(20);
        // performIdentifierAction returns false when the menu has no such item, so this also
        // checks that the signed-out menu offers Log in.
        assertTrue(((Toolbar) w.findViewById(R.id.tbWelcome)).getMenu().performIdentifierAction(R.id.menuLogIn, 0));
        return next(w, LoginActivity.class);
    }

    /**
     * Clicks a link, then requires both that the target screen was started and that the current
     * screen is finishing.
     */
    private static <T extends Activity> T tap(Activity a, int view, Class<T> cls) {
        a.findViewById(view).performClick();
        T b = next(a, cls);
        assertTrue(a.isFinishing());
        return b;
    }

    /**
     * Returns one entry per field, in the given order, with null for a field that shows no error.
     */
    private static List<String> errors(Activity a, int[] fields) {
        List<String> errors = new ArrayList<>();
        for (int id : fields) {
            CharSequence e = ((EditText) a.findViewById(id)).getError();
            errors.add(e == null ? null : e.toString());
        }
        return errors;
    }

    /**
     * Types the texts into the fields (clearing their errors), taps the button and waits until a field shows
     * an error, a screen is started or a toast is shown; returns the fields' errors.
     */
    private static List<String> submit(Activity a, int button, int[] fields, String... texts) {
        // texts needs at least fields.length entries, or texts[i] throws.
        for (int i = 0; i < fields.length; i++) {
            EditText field = a.findViewById(fields[i]);
            field.setText(texts[i]);
            // Clears the old error first. Otherwise an error left from the previous submit would
            // end the wait at once.
            field.setError(null);
        }
        // Resets the toasts, so shownToastCount counts only the toasts shown by this submit.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> errors(a, fields).stream().anyMatch(Objects::nonNull)
                || shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return errors(a, fields);
    }

    /** Field checks stop a submit before the server: nothing is started, the progress stays hidden. */
    private static void assertNotSent(Activity a, int progress) {
        // Waits long enough for a request to have shown a result before asserting that nothing
        // happened. getNextStartedActivity also consumes the entry it returns.
        pass(200);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotEquals(View.VISIBLE, a.findViewById(progress).getVisibility());
    }

    /** Runs r with the API server unreachable: the app's HTTP requests go to a port where nothing listens. */
    private static void unreachable(Runnable r) {
        int port;
        // Binds a free port and releases it at once, so in practice nothing listens there when
        // requests arrive.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only URIs on the API server's port get the dead proxy. Chat sockets and other
                // hosts connect directly.
                return Arrays.asList(uri.getPort() == SERVERS.api().port() ? nowhere : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            r.run();
        } finally {
            // Restores the selector in finally, so a failed assertion inside r cannot leave later
            // tests without network.
            ProxySelector.setDefault(before);
        }
    }

    /**
     * Passing null asserts that a key is absent, because getPref returns null for a missing key.
     */
    private static void assertSignedIn(String uid, String login, String password) {
        assertEquals(uid, prefs().getPref("uid"));
        assertEquals(login, prefs().getPref("login"));
        assertEquals(password, prefs().getPref("password"));
    }

    /** Welcome as a signed-in user sees it: Profile in the menu, the login in the nickname field. */
    private static void assertWelcomeSignedIn(WelcomeActivity w, String login) {
        pass(20);
        // The Profile item is present only in the signed-in menu.
        assertNotNull(((Toolbar) w.findViewById(R.id.tbWelcome)).getMenu().findItem(R.id.menuProfile));
        assertEquals(login, ((EditText) w.findViewById(R.id.etNickName)).getText().toString());
    }

    @Test
    public void logInChecksItsFields() {
        LoginActivity a = openLogin();
        String required = a.getString(R.string.required_field);
        // Empty fields get required_field, which is checked before length. A one-character login
        // and a five-character password each fail their minimum length.
        assertEquals(Arrays.asList(required, null), submit(a, R.id.bLogIn, LOGIN, "", "secret1"));
        assertEquals(Arrays.asList(null, required), submit(a, R.id.bLogIn, LOGIN, "lena", ""));
        assertEquals(Arrays.asList(a.getString(R.string.login_less_than_two_symbols), null),
                submit(a, R.id.bLogIn, LOGIN, "l", "secret1"));
        assertEquals(Arrays.asList(null, a.getString(R.string.password_less_than_six_symbols)),
                submit(a, R.id.bLogIn, LOGIN, "lena", "12345"));
        // None of the four invalid submits reached the server.
        assertNotSent(a, R.id.spbLoadingLogin);
    }

    @Test
    public void logInShowsTheServersAnswersOnTheFields() {
        SERVERS.api().addUser("auth-lena", "auth-lena@mail.test", "secret1", true);
        // The last argument creates this user disabled, which the server reports as
        // profile_disabled.
        SERVERS.api().addUser("auth-nina", "auth-nina@mail.test", "secret1", false);
        LoginActivity a = openLogin();
        assertEquals(Arrays.asList(a.getString(R.string.incorrect_login), null),
                submit(a, R.id.bLogIn, LOGIN, "nobody", "secret1"));
        assertEquals(Arrays.asList(null, a.getString(R.string.incorrect_password)),
                submit(a, R.id.bLogIn, LOGIN, "auth-lena", "wrong12"));
        assertEquals(Arrays.asList(a.getString(R.string.profile_disabled), null),
                submit(a, R.id.bLogIn, LOGIN, "auth-nina", "secret1"));
        // A network failure puts error_try_again on the password field, not on the login.
        unreachable(() -> assertEquals(Arrays.asList(null, a.getString(R.string.error_try_again)),
                submit(a, R.id.bLogIn, LOGIN, "auth-lena", "secret1")));
        // Across all the rejected attempts no screen was started, no uid was stored and the
        // progress view ended hidden.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs().isPrefExists("uid"));
        assertEquals(View.GONE, a.findViewById(R.id.spbLoadingLogin).getVisibility());
    }

    @Test
    public void logInKeepsTheSessionAndReturnsToWelcomeSignedIn() {
        String uid = SERVERS.api().addUser("auth-lana", "auth-lana@mail.test", "secret1", true);
        LoginActivity a = openLogin();
        // Two nulls mean the submit ended by starting a screen, which next then checks.
        assertEquals(Arrays.asList(null, null), submit(a, R.id.bLogIn, LOGIN, "auth-lana", "secret1"));
        WelcomeActivity w = next(a, WelcomeActivity.class);
        assertTrue(a.isFinishing());
        assertSignedIn(uid, "auth-lana", "secret1");
        // A successful login also sets the static User.UID, besides the preferences.
        assertEquals(uid, User.UID);
        assertWelcomeSignedIn(w, "auth-lana");
    }

    @Test
    public void logInLinksToSignUpAndRestore() {
        SignupActivity s = tap(openLogin(), R.id.tvRegister, SignupActivity.class);
        // Going back from these screens starts a new LoginActivity instead of only finishing, and
        // next asserts that it was started.
        s.onBackPressed();
        LoginActivity a = next(s, LoginActivity.class);
        RestoreActivity r = tap(a, R.id.tvForgotPassword, RestoreActivity.class);
        r.onBackPressed();
        next(r, LoginActivity.class);
    }

    @Test
    public void signUpChecksItsFields() {
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String required = a.getString(R.string.required_field);
        assertEquals(Arrays.asList(required, null, null), submit(a, R.id.tvRegistration, SIGNUP, "", "p@mail.test", "secret1"));
        assertEquals(Arrays.asList(null, required, null), submit(a, R.id.tvRegistration, SIGNUP, "petr", "", "secret1"));
        assertEquals(Arrays.asList(null, null, required), submit(a, R.id.tvRegistration, SIGNUP, "petr", "p@mail.test", ""));
        assertEquals(Arrays.asList(a.getString(R.string.login_less_than_two_symbols), null, null),
                submit(a, R.id.tvRegistration, SIGNUP, "p", "p@mail.test", "secret1"));
        assertEquals(Arrays.asList(null, a.getString(R.string.incorrect_email), null),
                submit(a, R.id.tvRegistration, SIGNUP, "petr", "p-at-mail.test", "secret1"));
        assertEquals(Arrays.asList(null, null, a.getString(R.string.password_less_than_six_symbols)),
                submit(a, R.id.tvRegistration, SIGNUP, "petr", "p@mail.test", " 12345 "));
        assertNotSent(a, R.id.spbLoadingRegistration);
    }

    @Test
    public void signUpShowsBusyAnswersOnTheFields() {
        SERVERS.api().addUser("authola", "auth-olga@mail.test", "secret1", true);
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The server's login is lowercase, yet "AuthOla" is reported busy, so names are compared
        // without regard to case.
        assertEquals(Arrays.asList(a.getString(R.string.username_busy), null, null),
                submit(a, R.id.tvRegistration, SIGNUP, "AuthOla", "other@mail.test", "secret1"));
        // A new name with an email that is already registered fails only on the email field.
        assertEquals(Arrays.asList(null, a.getString(R.string.email_busy), null),
                submit(a, R.id.tvRegistration, SIGNUP, "authola2", "auth-olga@mail.test", "secret1"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs().isPrefExists("uid"));
    }

    @Test
    public void signUpSignsInAndReturnsToWelcome() {
        SignupActivity a = tap(openLogin(), R.id.tvRegister, SignupActivity.class);
        assertEquals(Arrays.asList(null, null, null), submit(a, R.id.tvRegistration, SIGNUP, "authpetr", "auth-petr@mail.test", "secret1"));
        WelcomeActivity w = next(a, WelcomeActivity.class);
        assertTrue(a.isFinishing());
        assertNotNull(User.UID);
        assertSignedIn(User.UID, "authpetr", "secret1");
        assertWelcomeSignedIn(w, "authpetr");
    }

    @Test
    public void restorePasswordChecksTheFieldAndShowsTheServersAnswers() {
        SERVERS.api().addUser("auth-rita", "auth-rita@mail.test", "secret1", true);
        RestoreActivity a = tap(openLogin(), R.id.tvForgotPassword, RestoreActivity.class);
        assertEquals(Arrays.asList(a.getString(R.string.required_field)), submit(a, R.id.tvRestorePassword, RESTORE, ""));
        // The empty field is rejected before any request is sent, so no toast appears.
        assertEquals(0, ShadowToast.shownToastCount());

        assertEquals(Arrays.asList((String) null), submit(a, R.id.tvRestorePassword, RESTORE, "auth-rita@mail.test"));
        assertEquals(a.getString(R.string.confirmation_letter_already_sent), toast());
        // Success shows no field error, only a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // A repeat request, this time by login instead of email, is refused on the field, so the
        // field accepts either a login or an email.
        assertEquals(Arrays.asList(a.getString(R.string.restoring_already_requested)),
                submit(a, R.id.tvRestorePassword, RESTORE, "auth-rita"));
        assertEquals(Arrays.asList(a.getString(R.string.wrong_username)), submit(a, R.id.tvRestorePassword, RESTORE, "nobody"));
        unreachable(() -> assertEquals(Arrays.asList(a.getString(R.string.error_try_again)),
                submit(a, R.id.tvRestorePassword, RESTORE, "auth-rita")));
        assertEquals(View.GONE, a.findViewById(R.id.spbLoadingResetting).getVisibility());
        // Counts only the last, unreachable submit, because submit resets the toasts each time.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void signedOutSessionLeavesUidAbsentSoMessagesAreNotMarkedRegistered() {
        // an anonymous user finds a companion: the app stores the nickname as "login", no uid
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.etNickName)).setText("Bob");
        w.findViewById(R.id.tvFindCompanion).performClick();
        // Waits until the chat server lists the app's nickname in the room its socket joined.
        waitFor(() -> SERVERS.privateChat().users(App.getSocket().getRoom()).contains(User.USER_NAME));
        // The second client joins a room obtained from the chat server and records what it
        // receives.
        Peer peer = new Peer(Config.wsUriPrivate, "Zed");

        AppSession.getSession();   // loads the stored values and saves them back
        assertFalse(prefs().isPrefExists("uid"));
        assertFalse(prefs().isPrefExists("password"));
        assertEquals("Bob", prefs().getPref("login"));
        App.getSocket().sendMsg("hello");
        waitFor(() -> peer.got("MSG", "hello"));
        // The message from the anonymous user carries "" as its reg value.
        assertEquals("", reg(peer, "hello"));

        // Once signed in, the same socket sends reg "true".
        signIn("auth-bob");
        App.getSocket().sendMsg("registered");
        waitFor(() -> peer.got("MSG", "registered"));
        assertEquals("true", reg(peer, "registered"));
    }

    /**
     * Reads the reg value of the first recorded event with this text, and fails if no such event
     * arrived.
     */
    private static String reg(Peer peer, String msg) {
        for (Map<String, String> e : peer.events)
            if (msg.equals(e.get("msg"))) return e.get("reg");
        throw new AssertionError(msg);
    }

    @Test
    public void logOutClearsTheSession() {
        String uid = signIn("auth-kate");
        assertSignedIn(uid, "auth-kate", "secret1");
        AppSession.getSession().closeAndClear();
        AppSession.getSession();   // a new read finds nothing and stores nothing
        // All three keys are now absent.
        assertSignedIn(null, null, null);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        pass(20);
        Toolbar tb = w.findViewById(R.id.tbWelcome);
        // A fresh Welcome screen shows the signed-out menu: Log in is present and Profile is not.
        assertNotNull(tb.getMenu().findItem(R.id.menuLogIn));
        assertNull(tb.getMenu().findItem(R.id.menuProfile));
    }
}
