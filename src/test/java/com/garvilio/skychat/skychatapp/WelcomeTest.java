/*
 * Exercises the welcome screen under Robolectric. Each test launches the app's launcher activity
 * through start(), then clicks its views, its toolbar menu or the back button. It then checks what
 * follows: toasts, dialogs, the next started activity, the global User.USER_NAME and the stored
 * login preference. Tests that go through the network use waitFor twice: first until the activity
 * start is recorded, then until the server side (SERVERS) lists the user in the room the app's
 * socket joined. Sign-in state comes from the base class's signIn, called before start() where the
 * launch must reflect it, and between clicks where only a click's outcome depends on it.
 */
package com.garvilio.skychat.skychatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.garvilio.skychat.skychatapp.ui.activities.GroupChatActivity;
import com.garvilio.skychat.skychatapp.ui.activities.PolicyActivity;
import com.garvilio.skychat.skychatapp.ui.activities.PrivateChatActivity;
import com.garvilio.skychat.skychatapp.ui.activities.WelcomeActivity;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.TypefaceSpan;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class WelcomeTest extends AppTestBase {

    /**
     * Builds WelcomeActivity with the package's own launch intent, so it gets the same intent as a
     * launcher start. setup() takes the activity through create, start, resume and visible, so the
     * views and the toolbar menu exist before any test reads them.
     */
    private WelcomeActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        pass(20);
        return a;
    }

    /**
     * Reads the tbWelcome toolbar's menu, not an options menu, so the tests see the items the
     * activity put on that toolbar.
     */
    private static Menu menu(WelcomeActivity a) {
        return ((Toolbar) a.findViewById(R.id.tbWelcome)).getMenu();
    }

    @Test
    public void launchSetsUpTheAppAndWelcomeWithTheMenuOfASignedOutUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getSocket());
        assertTrue(ImageLoader.getInstance().isInited());
        WelcomeActivity a = start();
        Spanned title = (Spanned) ((Toolbar) a.findViewById(R.id.tbWelcome)).getTitle();
        assertEquals(a.getString(R.string.app_name), title.toString());
        // Exactly one TypefaceSpan over the whole title: the title is styled once, not per
        // character and not twice.
        assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
        // isShown also needs every ancestor to be visible, so this checks that the views are on
        // screen, not only present in the layout.
        for (int id : new int[]{R.id.etNickName, R.id.ivBoy, R.id.ivGirl, R.id.tvEnterChat, R.id.tvFindCompanion, R.id.tv_privacy_policy})
            assertTrue(a.findViewById(id).isShown());
        assertNotNull(menu(a).findItem(R.id.menuLogIn));
        assertNull(menu(a).findItem(R.id.menuProfile));
    }

    @Test
    public void signedInMenuOffersProfileAndExitAndFixesTheNickname() {
        // Signed in before launch, because the menu items and the nickname field are expected to
        // be set up from the sign-in state at launch.
        signIn("anna");
        WelcomeActivity a = start();
        assertNotNull(menu(a).findItem(R.id.menuProfile));
        assertNotNull(menu(a).findItem(R.id.menuExit));
        assertNull(menu(a).findItem(R.id.menuLogIn));
        EditText nick = a.findViewById(R.id.etNickName);
        assertEquals("anna", nick.getText().toString());
        // Not focusable, so a signed-in user cannot edit the name.
        assertFalse(nick.isFocusable());
    }

    @Test
    public void boyAndGirlToggleOneAtATime() {
        WelcomeActivity a = start();
        ImageView boy = a.findViewById(R.id.ivBoy), girl = a.findViewById(R.id.ivGirl);
        boy.performClick();
        assertEquals("checked", boy.getTag());
        assertEquals(R.drawable.boy_checked, shadowOf(boy.getDrawable()).getCreatedFromResId());
        // Choosing the girl has to switch the boy back to his unchecked drawable, so at most one
        // gender is checked.
        girl.performClick();
        assertEquals("checked", girl.getTag());
        assertEquals(R.drawable.boy_unchecked, shadowOf(boy.getDrawable()).getCreatedFromResId());
        // A second click on the checked girl clears her as well, so it is valid for neither gender
        // to be chosen.
        girl.performClick();
        assertEquals(R.drawable.girl_unchecked, shadowOf(girl.getDrawable()).getCreatedFromResId());
        assertNotEquals("checked", girl.getTag());
    }

    @Test
    public void findCompanionWithTheTypedNicknameOpensThePrivateChat() {
        WelcomeActivity a = start();
        ((EditText) a.findViewById(R.id.etNickName)).setText("Bob");
        a.findViewById(R.id.tvFindCompanion).performClick();
        // The private chat is started asynchronously. peekNextStartedActivity only looks at the
        // recorded start, while getNextStartedActivity below consumes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PrivateChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The session name is the typed nickname plus five digits, e.g. "Bob12345", while the
        // "login" preference keeps the bare "Bob".
        assertTrue(User.USER_NAME.matches("Bob\\d{5}"));
        assertEquals("Bob", PrefsHelper.getPrefsHelper().getPref("login"));
        // The test passes only once the private-chat server lists that suffixed name in the room
        // the socket reports.
        waitFor(() -> SERVERS.privateChat().users(App.getSocket().getRoom()).contains(User.USER_NAME));
    }

    @Test
    public void findCompanionWithoutNicknameTakesANameOfTheChosenGender() {
        WelcomeActivity a = start();
        a.findViewById(R.id.ivGirl).performClick();
        a.findViewById(R.id.tvFindCompanion).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Drops the five-digit suffix, e.g. "Anna12345" gives "Anna", which must come from the
        // girl names because ivGirl was chosen.
        String name = User.USER_NAME.substring(0, User.USER_NAME.length() - 5);
        assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.random_names_girl_array)).contains(name));
        waitFor(() -> SERVERS.privateChat().users(App.getSocket().getRoom()).contains(User.USER_NAME));
    }

    @Test
    public void offlineFindCompanionAndEnterChatSayNoInternet() {
        WelcomeActivity a = start();
        // The network is removed after start(), so the launch itself ran online and only the
        // clicks see no connection.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.tvFindCompanion).performClick();
        assertEquals(a.getString(R.string.no_internet_access), toast());
        // Signing in first means Enter Chat gets past the login check, so the toast expected next
        // is the no-internet one rather than please-login.
        signIn("offline");
        a.findViewById(R.id.tvEnterChat).performClick();
        assertEquals(a.getString(R.string.no_internet_access), toast());
        // Neither offline click may start an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void enterChatJoinsTheGroupWhenSignedInAndAsksToLogInOtherwise() {
        WelcomeActivity a = start();
        a.findViewById(R.id.tvEnterChat).performClick();
        assertEquals(a.getString(R.string.please_login_to_enter_chat), toast());
        signIn("gena");
        a.findViewById(R.id.tvEnterChat).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(GroupChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The group chat uses the signed-in name as it is, without the digit suffix the private
        // chat adds.
        assertEquals("gena", User.USER_NAME);
        waitFor(() -> SERVERS.group().users(App.getSocket().getRoom()).contains("gena"));
    }

    @Test
    public void privacyPolicyLinkOpensThePolicy() {
        WelcomeActivity a = start();
        a.findViewById(R.id.tv_privacy_policy).performClick();
        PolicyActivity p = next(a, PolicyActivity.class);
        assertEquals(p.getString(R.string.privacy_policy_text), ((TextView) p.findViewById(R.id.tvPolicy)).getText().toString());
    }

    @Test
    public void exitAsksToRateYesOpensTheStoreNoJustCloses() {
        WelcomeActivity a = start();
        // The package manager is given an activity that resolves the store URI, so the positive
        // button can start it. The test expects that exact URI as the data.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "market.app";
        storeApp.activityInfo.name = "market.app.Details";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // Back shows the rate-app dialog; the activity is still expected to finish after either
        // answer.
        a.onBackPressed();
        assertEquals(a.getString(R.string.want_rate_app), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(a.isFinishing());

        // A fresh activity is used for the negative path, since a is already finishing.
        WelcomeActivity b = start();
        b.onBackPressed();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(b.isFinishing());
    }
}
