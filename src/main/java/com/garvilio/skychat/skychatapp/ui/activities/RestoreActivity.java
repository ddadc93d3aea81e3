/*
 * Password-reset screen: the user enters a login, which passes a connectivity check and an
 * emptiness check before being posted as a multipart "login" part to the reset endpoint. The
 * reply, mapped to AuthModel, either shows a long confirmation notice or puts an error on the
 * input field, chosen by the server's exact message text. The progress spinner is shown when a
 * request is about to start and hidden again once it ends or the field turns out empty; back
 * returns to the login screen.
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
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.model.AuthModel;
import com.garvilio.skychat.skychatapp.receiver.NetworkStateReceiver;
import com.garvilio.skychat.skychatapp.util.DialogUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

public class RestoreActivity extends AppCompatActivity {
    private EditText etEmailRestorePassword;
    private CircularProgress spbLoadingResetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        initViews();
        initListeners();
    }

    /**
     * Back always opens the login screen and finishes this one, rather than returning to whatever
     * launched it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void initViews() {
        etEmailRestorePassword = (EditText) findViewById(R.id.etEmailRestorePassword);
        spbLoadingResetting = (CircularProgress) findViewById(R.id.spbLoadingResetting);
    }

    private void initListeners() {
        // Clears the hint while the field has focus and restores it when focus leaves.
        etEmailRestorePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etEmailRestorePassword.setHint("");
                } else {
                    etEmailRestorePassword.setHint(R.string.login_or_password);
                }
            }
        });

        findViewById(R.id.tvRestorePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without connectivity only a notice is shown and the spinner never appears.
                if (NetworkStateReceiver.isConnected()) {
                    spbLoadingResetting.setVisibility(View.VISIBLE);

                    String email = etEmailRestorePassword.getText().toString();

                    // An empty field cancels the request: focus and an error go to the field and
                    // the spinner is hidden again.
                    if (!TextUtils.isEmpty(email)) {
                        restReset(email);
                    } else {
                        etEmailRestorePassword.requestFocus();
                        etEmailRestorePassword.setError(getString(R.string.required_field));
                        spbLoadingResetting.setVisibility(View.GONE);
                    }
                } else {
                    DialogUtil.show(RestoreActivity.this, getString(R.string.no_internet_access));
                }
            }
        });
    }

    private void restReset(String login) {
        // A new adapter and service are built on every reset attempt.
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();

        MultipartTypedOutput typedOutput = new MultipartTypedOutput();
        typedOutput.addPart("login", new TypedString(login));

        ApiProvider api = adapter.create(ApiProvider.class);
        api.userResetting(typedOutput, new Callback<AuthModel>() {
            @Override
            public void success(AuthModel authModel, Response response) {
                spbLoadingResetting.setVisibility(View.GONE);

                // A true status shows the confirmation notice; otherwise the exact message text
                // picks the field error, and any other text, including null, gets the generic one.
                if (authModel.getStatus()) {
                    DialogUtil.showLong(getApplicationContext(),
                            getString(R.string.confirmation_letter_already_sent));
                } else {
                    String resetAnswer = authModel.getMessage();
                    if (TextUtils.equals(resetAnswer, "Wrong username")) {
                        etEmailRestorePassword.requestFocus();
                        etEmailRestorePassword.setError(getString(R.string.wrong_username));
                    } else if (TextUtils.equals(resetAnswer, "Password already requested")) {
                        etEmailRestorePassword.requestFocus();
                        etEmailRestorePassword.setError(getString(R.string.restoring_already_requested));
                    } else {
                        etEmailRestorePassword.requestFocus();
                        etEmailRestorePassword.setError(getString(R.string.something_wrong));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Request failure: spinner off and a retry error on the field.
                spbLoadingResetting.setVisibility(View.GONE);
                etEmailRestorePassword.requestFocus();
                etEmailRestorePassword.setError(getString(R.string.error_try_again));
            }
        });
    }
}
