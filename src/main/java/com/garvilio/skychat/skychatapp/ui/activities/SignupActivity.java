/*
 * Collects a username, email and password, checks them locally, and posts them as a multipart form
 * to the server's registration call. onCreate wires the views and listeners before any click can
 * arrive. A click on the registration button runs the checks in a fixed order, and only when all
 * of them pass does it show the spinner and call restRegistration. The asynchronous response
 * either stores the returned uid and credentials in User and AppSession and moves on to
 * WelcomeActivity, or maps the server's busy-name or busy-email message to an error on the
 * matching field. Back returns to LoginActivity.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.garvilio.skychat.skychatapp.util.Util;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Input fields are read on each registration click and are the targets for focus and error
     * messages from both the local checks and the server response.
     */
    private EditText mEtUsernameRegistration, mEtEmailRegistration, mEtPasswordRegistration;
    /**
     * The spinner is shown just before the request is sent and hidden again in both the success
     * and the failure callbacks.
     */
    private CircularProgress spbLoadingRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        initViews();
        initListeners();

        // Util.filterChar is the single filter in the array, so it limits what can be typed into
        // the username field; the regex check in onClick still runs on whatever text the field
        // holds.
        mEtUsernameRegistration.setFilters(new InputFilter[] {Util.filterChar});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvRegistration:
                // Without a connection no field is checked, and only the no-internet dialog is
                // shown.
                if(NetworkStateReceiver.isConnected()) {
                    String username = mEtUsernameRegistration.getText().toString();
                    String email = mEtEmailRegistration.getText().toString();
                    String password = mEtPasswordRegistration.getText().toString();

                    // The checks stop at the first failure, so only one error shows at a time.
                    // With username "a" and an empty email, the empty-email error wins, because
                    // every emptiness check comes before the length and format checks.
                    if (TextUtils.isEmpty(username)) {
                        mEtUsernameRegistration.requestFocus();
                        mEtUsernameRegistration.setError(getString(R.string.required_field));

                    } else if (TextUtils.isEmpty(email)) {
                        mEtEmailRegistration.requestFocus();
                        mEtEmailRegistration.setError(getString(R.string.required_field));

                    } else if (TextUtils.isEmpty(password)) {
                        mEtPasswordRegistration.requestFocus();
                        mEtPasswordRegistration.setError(getString(R.string.required_field));

                    } else if (username.length() < 2) {
                        mEtUsernameRegistration.requestFocus();
                        mEtUsernameRegistration.setError(getString(R.string.login_less_than_two_symbols));

                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        mEtEmailRegistration.requestFocus();
                        mEtEmailRegistration.setError(getString(R.string.incorrect_email));

                    } else if (password.trim().length() < 6) {
                        mEtPasswordRegistration.requestFocus();
                        mEtPasswordRegistration.setError(getString(R.string.password_less_than_six_symbols));

                    } else if (mEtUsernameRegistration.getText().toString().matches(".*[~#^|$%&*!?/\\;:-=+()@].*")) {
                        mEtUsernameRegistration.requestFocus();
                        mEtUsernameRegistration.setError(getString(R.string.incorrect_symbols_in_field));

                    } else {
                        // The spinner stays visible until one of the callbacks in restRegistration
                        // hides it.
                        spbLoadingRegistration.setVisibility(View.VISIBLE);
                        restRegistration(username, email, password);
                    }
                } else {
                    DialogUtil.show(this, getString(R.string.no_internet_access));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens LoginActivity and finishes this screen, rather than returning to
        // whatever is below it in the back stack.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void initViews() {
        mEtUsernameRegistration = (EditText) findViewById(R.id.etUsernameRegistration);
        mEtEmailRegistration = (EditText) findViewById(R.id.etEmailRegistration);
        mEtPasswordRegistration = (EditText) findViewById(R.id.etPasswordRegistration);
        spbLoadingRegistration = (CircularProgress) findViewById(R.id.spbLoadingRegistration);
    }

    private void initListeners() {
        findViewById(R.id.tvRegistration).setOnClickListener(this);
        findViewById(R.id.ivVkRegistration).setOnClickListener(this);
        findViewById(R.id.ivFacebookRegistration).setOnClickListener(this);
        findViewById(R.id.ivOdnoklassnikiRegistration).setOnClickListener(this);
        findViewById(R.id.ivGooglePlusRegistration).setOnClickListener(this);

        // Each field clears its hint while focused and restores its string-resource hint when
        // focus leaves.
        mEtUsernameRegistration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mEtUsernameRegistration.setHint("");
                else
                    mEtUsernameRegistration.setHint(R.string.username);
            }
        });
        mEtEmailRegistration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mEtEmailRegistration.setHint("");
                else
                    mEtEmailRegistration.setHint(R.string.email);
            }
        });
        mEtPasswordRegistration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mEtPasswordRegistration.setHint("");
                else
                    mEtPasswordRegistration.setHint(R.string.password);
            }
        });

    }

    /**
     * Builds a new RestAdapter against Config.URL_SERVER on each call and sends the three values
     * as named multipart parts; the result arrives later through the Callback, not as a return
     * value.
     */
    private void restRegistration(String username, String email, String password) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.URL_SERVER)
                .build();

        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        multipartTypedOutput.addPart("username", new TypedString(username));
        multipartTypedOutput.addPart("email", new TypedString(email));
        multipartTypedOutput.addPart("password", new TypedString(password));

        ApiProvider apiProvider = restAdapter.create(ApiProvider.class);
        apiProvider.userRegistration(multipartTypedOutput, new Callback<AuthModel>() {
            @Override
            public void success(AuthModel authDetailsModel, Response response) {
                spbLoadingRegistration.setVisibility(View.GONE);
                // A true status means the account was created. The returned uid and the entered
                // username and password are copied into User's static fields and passed to
                // AppSession.startSession before the switch to the welcome screen.
                if (authDetailsModel.getStatus()) {
                    User.UID = authDetailsModel.getUid();
                    User.LOGIN = username;
                    User.PASSWORD = password;
                    AppSession.startSession(User.UID, User.LOGIN, User.PASSWORD);
                    startWelcome();
                } else {
                    // Only the exact messages "Username busy" and "Email busy" are mapped to field
                    // errors. Any other message, or null, leaves the form unchanged apart from the
                    // hidden spinner.
                    String message = authDetailsModel.getMessage();
                    if (TextUtils.equals(message, "Username busy")) {
                        mEtUsernameRegistration.requestFocus();
                        mEtUsernameRegistration.setError(getString(R.string.username_busy));
                    } else if (TextUtils.equals(message, "Email busy")) {
                        mEtEmailRegistration.requestFocus();
                        mEtEmailRegistration.setError(getString(R.string.email_busy));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                spbLoadingRegistration.setVisibility(View.GONE);
                // Network or HTTP failures are reported on the password field, joining the retry
                // string and Retrofit's error message on separate lines.
                mEtPasswordRegistration.requestFocus();
                mEtPasswordRegistration.setError(getString(R.string.error_try_again) + "\n" + error.getMessage());
            }
        });
    }

    /**
     * Finishing here keeps the registration form off the back stack once the account exists.
     */
    private void startWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

}
