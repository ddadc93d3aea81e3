/*
 * Collects a login and password, checks them locally, and signs the user in through the server's
 * login endpoint. onClick validates the two fields in order and, once they pass, shows the spinner
 * and calls restLogin. restLogin posts both values as multipart parts and reads the reply as an
 * AuthModel. A successful reply stores the uid and credentials in the static User fields and in
 * AppSession, then moves to WelcomeActivity; a rejected or failed request hides the spinner and
 * puts an error on one of the fields.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import carbon.widget.CircularProgress;

import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.User;
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.model.AppSession;
import com.garvilio.skychat.skychatapp.model.AuthModel;
import com.garvilio.skychat.skychatapp.receiver.NetworkStateReceiver;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.L;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEtLogin;
    private EditText mEtPassword;
    private CircularProgress spbLoadingLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        initListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogIn:
                if (NetworkStateReceiver.isConnected()) {

                    String login = mEtLogin.getText().toString();
                    String password = mEtPassword.getText().toString();

                    // Only the first failing rule is reported. For login "a" and an empty
                    // password, the password-required error shows, because emptiness is checked
                    // for both fields before any length.
                    if (TextUtils.isEmpty(login)) {
                        mEtLogin.requestFocus();
                        mEtLogin.setError(getString(R.string.required_field));
                    } else if (TextUtils.isEmpty(password)) {
                        mEtPassword.requestFocus();
                        mEtPassword.setError(getString(R.string.required_field));
                    } else if (login.length() < 2) {
                        mEtLogin.requestFocus();
                        mEtLogin.setError(getString(R.string.login_less_than_two_symbols));
                    } else if (password.length() < 6) {
                        mEtPassword.requestFocus();
                        mEtPassword.setError(getString(R.string.password_less_than_six_symbols));
                    } else {
                        // The spinner stays visible until restLogin's callback hides it on an
                        // error; on success the screen moves on instead.
                        spbLoadingLogin.setVisibility(View.VISIBLE);
                        restLogin(login, password);
                    }
                } else
                    DialogUtil.show(this, getString(R.string.no_internet_access));
                break;

            // The forgot-password and register links replace this screen rather than stacking on
            // it, since finish follows each startActivity.
            case R.id.tvForgotPassword:
                startActivity(new Intent(this, RestoreActivity.class));
                finish();
                break;

            case R.id.tvRegister:
                startActivity(new Intent(this, SignupActivity.class));
                finish();
                break;
        }
    }

    /**
     * Back always leads to WelcomeActivity rather than to whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        startWelcome();
    }

    private void initViews() {
        mEtLogin = (EditText) findViewById(R.id.etLoginLogin);
        mEtPassword = (EditText) findViewById(R.id.etPasswordLogin);
        spbLoadingLogin = (CircularProgress) findViewById(R.id.spbLoadingLogin);
        findViewById(R.id.bLogIn).setOnClickListener(this);
        findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        findViewById(R.id.tvRegister).setOnClickListener(this);
        findViewById(R.id.ivVkLogin).setOnClickListener(this);
        findViewById(R.id.ivFacebookLogin).setOnClickListener(this);
        findViewById(R.id.ivOdnoklassnikiLogin).setOnClickListener(this);
        findViewById(R.id.ivGooglePlusLogin).setOnClickListener(this);
    }

    private void initListeners() {
        // Each field's hint is blanked while the field has focus and is restored from resources
        // when focus leaves.
        mEtLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtLogin.setHint("");
                } else {
                    mEtLogin.setHint(R.string.login);
                }
            }
        });

        mEtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtPassword.setHint("");
                } else {
                    mEtPassword.setHint(R.string.password);
                }
            }
        });
    }

    /**
     * Builds a new RestAdapter per call; login and password are final so the callback can store
     * them after a successful reply.
     */
    private void restLogin(final String login, final String password) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.URL_SERVER).build();

        // Both values travel as named multipart text parts, "login" and "password".
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        multipartTypedOutput.addPart("login", new TypedString(login));
        multipartTypedOutput.addPart("password", new TypedString(password));

        ApiProvider apiProvider = restAdapter.create(ApiProvider.class);
        apiProvider.userLogin(multipartTypedOutput, new Callback<AuthModel>() {
            @Override
            public void success(AuthModel authModel, Response response) {
                // A false status means the server rejected the attempt, and its message gives the
                // reason.
                if (authModel.getStatus()) {
                    String uid = authModel.getUid();
                    // The uid and credentials go both into the static User fields and into
                    // AppSession before the screen changes.
                    User.UID = uid;
                    User.LOGIN = login;
                    User.PASSWORD = password;

                    AppSession.startSession(uid, login, password);

                    startWelcome();
                } else {
                    String errMessage = authModel.getMessage();

                    // Messages are matched by exact text. An unconfirmed account is flagged on the
                    // login field, and any other message falls back to a retry hint on the
                    // password field.
                    if (TextUtils.equals(errMessage, "Wrong username")) {
                        spbLoadingLogin.setVisibility(View.GONE);
                        mEtLogin.requestFocus();
                        mEtLogin.setError(getString(R.string.incorrect_login));
                    } else if (TextUtils.equals(errMessage, "Wrong password")) {
                        spbLoadingLogin.setVisibility(View.GONE);
                        mEtPassword.requestFocus();
                        mEtPassword.setError(getString(R.string.incorrect_password));
                    } else if (TextUtils.equals(errMessage, "This account is not confirmed yet")) {
                        spbLoadingLogin.setVisibility(View.GONE);
                        mEtLogin.requestFocus();
                        mEtLogin.setError(getString(R.string.profile_disabled));
                    } else {
                        spbLoadingLogin.setVisibility(View.GONE);
                        mEtPassword.requestFocus();
                        mEtPassword.setError(getString(R.string.error_try_again));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport and HTTP errors put the same retry hint on the password field as an
                // unknown server message.
                spbLoadingLogin.setVisibility(View.GONE);
                mEtPassword.requestFocus();
                mEtPassword.setError(getString(R.string.error_try_again));
            }
        });
    }

    /**
     * Starts WelcomeActivity and finishes this activity, so it does not stay behind in the back
     * stack.
     */
    private void startWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void log(Object o) {
        L.d(o);
    }
}
