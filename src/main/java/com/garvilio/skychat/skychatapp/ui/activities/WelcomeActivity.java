/*
 * Entry screen where a user either enters the chat under a stored login or looks for a companion
 * with an optional nickname and gender. Both paths pass the values to the shared WebSocketControl
 * from App.getSocket, with this activity as its connect listener. The screen leaves for
 * PrivateChatActivity or GroupChatActivity when onConnectPrivate or onConnectGroup is called back.
 * A broadcast receiver, registered in onCreate and removed in onDestroy, also listens for a
 * "login" action and either moves to the private chat or hides the spinner. The boy and girl
 * images keep their selection state in view tags, and both back and the exit menu item open a
 * rate-the-app dialog.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import carbon.widget.CircularProgress;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvilio.skychat.skychatapp.App;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.WebSocketControl;
import com.garvilio.skychat.skychatapp.receiver.NetworkStateReceiver;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.TypefaceSpan;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, WebSocketControl.OnConnectListener {

    private CircularProgress spbLoadingWelcome;
    private EditText mEtNickname;
    private ImageView mIvBoy, mIvGirl;
    /**
     * Created and registered in initBroadcastReceiver during onCreate, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver brEnterChat;
    /**
     * Tag value marking a gender image as not selected. onClick also writes an empty tag, and any
     * tag other than "checked" counts as not selected.
     */
    private String unchecked = "unchecked";
    /**
     * Created in onCreate, before the menu or click handlers read stored preferences through it.
     */
    private PrefsHelper pHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        pHelper = new PrefsHelper(this);

        initToolbar();
        initViews();
        initListeners();
        initBroadcastReceiver();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // When both login and password are stored, the nickname field is filled with the stored
        // login and made non-focusable, and the logged-in menu is inflated; otherwise the welcome
        // menu is inflated.
        if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {
            String login = (String) PrefsHelper.getPrefsHelper().getPref("login");

            mEtNickname.setText(login);
            mEtNickname.setFocusable(false);

            inflater.inflate(R.menu.menu_login, menu);
        } else {
            inflater.inflate(R.menu.menu_welcome, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Profile editing needs a connection and finishes this screen. Exit shows the same rate
        // dialog as back. Log in opens LoginActivity and finishes this screen. Returning true
        // marks every item as handled, including ids not listed.
        switch (item.getItemId()) {
            case R.id.menuProfile:
                if (NetworkStateReceiver.isConnected()) {
                    startActivity(new Intent(this, ProfileEditActivity.class));
                    finish();
                } else {
                    DialogUtil.show(this, getString(R.string.no_internet_access));
                }
                break;
            case R.id.menuExit:
                initPopupWindow();
                break;
            case R.id.menuLogIn:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
        return true;
    }

    private void initBroadcastReceiver() {
        brEnterChat = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The "is_connected" extra is read as a string, and Boolean.parseBoolean
                    // yields true only for "true" in any letter case. A missing extra (null) or
                    // any other text therefore counts as offline and just hides the spinner.
                    boolean isOnline = Boolean.parseBoolean(intent.getStringExtra("is_connected"));
                    if (isOnline) {
                        startActivity(new Intent(WelcomeActivity.this, PrivateChatActivity.class));
                        finish();
                    } else
                        spbLoadingWelcome.setVisibility(View.GONE);
                }
            }
        };
        // Matches only broadcasts whose action is exactly "login".
        IntentFilter intFilt = new IntentFilter("login");
        registerReceiver(brEnterChat, intFilt);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive this
        // activity.
        unregisterReceiver(brEnterChat);
    }

    @Override
    public void onClick(View v) {
        // The two images act as a pair of toggles with at most one selected: tapping one clears
        // the other if it was checked, then flips itself between "checked" and the empty tag.
        // Example: boy unchecked and girl checked; tapping boy sets girl to "unchecked" and boy to
        // "checked", and tapping boy again sets its tag to empty, leaving neither selected.
        String checked = "checked";
        switch (v.getId()) {
            case R.id.ivBoy:
                if (TextUtils.equals(mIvGirl.getTag().toString(), checked)) {
                    mIvGirl.setTag(unchecked);
                    mIvGirl.setImageResource(R.drawable.girl_unchecked);
                }
                if (TextUtils.equals(mIvBoy.getTag().toString(), checked)) {
                    mIvBoy.setTag("");
                    mIvBoy.setImageResource(R.drawable.boy_unchecked);
                } else {
                    mIvBoy.setTag(checked);
                    mIvBoy.setImageResource(R.drawable.boy_checked);
                }
                break;
            case R.id.ivGirl:
                if (TextUtils.equals(mIvBoy.getTag().toString(), checked)) {
                    mIvBoy.setTag(unchecked);
                    mIvBoy.setImageResource(R.drawable.boy_unchecked);
                }
                if (TextUtils.equals(mIvGirl.getTag().toString(), checked)) {
                    mIvGirl.setTag("");
                    mIvGirl.setImageResource(R.drawable.girl_unchecked);
                } else {
                    mIvGirl.setTag(checked);
                    mIvGirl.setImageResource(R.drawable.girl_checked);
                }
                break;
            case R.id.tvEnterChat:
                // Entering the chat needs both a stored login and a stored password. The stored
                // login is sent as the nickname, with the fixed gender value "signed_up" in place
                // of the gender images.
                if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {
                    if (NetworkStateReceiver.isConnected()) {
                        spbLoadingWelcome.setVisibility(View.VISIBLE);
                        String nick = (String) PrefsHelper.getPrefsHelper().getPref("login");
                        String gender = "signed_up";
                        WebSocketControl wsc = App.getSocket();
                        wsc.setOnConnectListener(this);
                        wsc.connectSocket(nick, gender, "");
                    } else {
                        DialogUtil.show(this, getString(R.string.no_internet_access));
                    }
                } else {
                    DialogUtil.show(this, getString(R.string.please_login_to_enter_chat));
                }
                break;
            // Finding a companion needs only a connection. An empty nickname is sent as the empty
            // string, and gender is "female", "male" or empty depending on which image is checked;
            // since at most one can be checked, the male check never overrides a female choice.
            case R.id.tvFindCompanion:
                if (NetworkStateReceiver.isConnected()) {
                    spbLoadingWelcome.setVisibility(View.VISIBLE);
                    String nick = "";
                    String gender = "";
                    if (!TextUtils.isEmpty(mEtNickname.getText().toString()))
                        nick = mEtNickname.getText().toString();
                    if (TextUtils.equals(mIvGirl.getTag().toString(), checked))
                        gender = "female";
                    if (TextUtils.equals(mIvBoy.getTag().toString(), checked))
                        gender = "male";

                    // The shared socket gets this activity as its listener before connecting, so
                    // its onConnectPrivate or onConnectGroup callback lands here.
                    WebSocketControl wsc = App.getSocket();
                    wsc.setOnConnectListener(this);
                    wsc.connectSocket(nick, gender, "");
                } else {
                    DialogUtil.show(this, getString(R.string.no_internet_access));
                }
                break;
            case R.id.tv_privacy_policy:
                startActivity(new Intent(this, PolicyActivity.class));
                break;
        }
    }

    /**
     * Called by WebSocketControl once connected. Both connect callbacks finish this screen,
     * removing it from the back stack.
     */
    @Override
    public void onConnectPrivate() {
        startActivity(new Intent(this, PrivateChatActivity.class));
        finish();
    }

    @Override
    public void onConnectGroup() {
        startActivity(new Intent(this, GroupChatActivity.class));
        finish();
    }

    private void log(Object o) {
        L.d(o);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it asks whether to rate the app, and either
        // answer ends up finishing it.
        initPopupWindow();
    }

    private void initToolbar() {
        Toolbar tbWelcome = (Toolbar) findViewById(R.id.tbWelcome);
        SpannableString title = new SpannableString(getResources().getString(R.string.app_name));
        // Applies the font from "de_borstel.otf" to the whole title, from index 0 to its length.
        title.setSpan(new TypefaceSpan(this, "de_borstel.otf"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tbWelcome.setTitle(title);
        setSupportActionBar(tbWelcome);
    }

    private void initViews() {
        mIvBoy = (ImageView) findViewById(R.id.ivBoy);
        mIvGirl = (ImageView) findViewById(R.id.ivGirl);
        spbLoadingWelcome = (CircularProgress) findViewById(R.id.spbLoadingWelcome);
        mEtNickname = (EditText) findViewById(R.id.etNickName);

        // Both images start with the "unchecked" tag because onClick calls getTag().toString() on
        // them.
        mIvBoy.setTag(unchecked);
        mIvGirl.setTag(unchecked);
        mIvBoy.setImageResource(R.drawable.boy_unchecked);
        mIvGirl.setImageResource(R.drawable.girl_unchecked);

    }

    private void initListeners() {
        findViewById(R.id.tvEnterChat).setOnClickListener(this);
        findViewById(R.id.tvFindCompanion).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
        mIvBoy.setOnClickListener(this);
        mIvGirl.setOnClickListener(this);

        mEtNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mEtNickname.setHint("");
                else
                    mEtNickname.setHint(R.string.your_nickname);
            }
        });
    }

    private void initPopupWindow() {
        // The positive answer runs actionRate and the negative answer finishes this activity.
        DialogUtil.createBasicDialog(this,
                null,
                getString(R.string.want_rate_app),
                false,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        actionRate();
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        WelcomeActivity.this.finish();
                    }
                }, null, null,
                R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary,
                getString(android.R.string.yes),
                getString(android.R.string.no),
                null
        ).show();
    }

    /**
     * Opens the store page for this package through a market URI only if some app can handle it,
     * which avoids an ActivityNotFoundException; the activity finishes whether or not the page
     * opened.
     */
    private void actionRate() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
        finish();
    }

}
