/*
 * Shows a user's profile. The login passed in the launching intent's "profile" extra is posted to
 * the server, the JSON reply fills the text views and counters, and the avatar and background
 * images are fetched from URLs built from that login. onCreate builds the Retrofit service, finds
 * the views and wires the listeners before fillUpViews starts the request, so those steps must
 * stay in that order. The uid stored from the reply is shared with the like and subscribe buttons,
 * which send it with the signed-in user's stored uid and write the returned count back into the
 * page. Request or parse failures reveal a tap-to-retry label that reruns the whole load; missing
 * extras, an empty login or a cancelled image load go to the welcome screen.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.JsonUtil;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

/**
 * Implements OnClickListener only for the retry label; the like and subscribe buttons use their
 * own anonymous listeners.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Container of the profile content, made VISIBLE only after a successful reply has filled
     * every field.
     */
    private View llProfile;
    /**
     * Retry label: shown on a server rejection, a parse error or a request failure, and tapping it
     * reruns fillUpViews.
     */
    private TextView tvNoConnection;
    private ProgressBar pbLoading;
    private PrefsHelper pHelper;

    // Get data
    private ApiProvider ipa;

    private CircleImageView civAvatar;
    private ImageView ivProfileBackground;

    private TextView tvStatus;
    private TextView tvNickname;
    private TextView tvName;
    private TextView tvAge;
    private TextView tvCountry;
    private TextView tvCity;
    private TextView tvInterest;
    private TextView tvLikes;
    private TextView tvPeoples;
    private TextView tvUsubs;
    private TextView tvSubs;

    /**
     * Profile's user id from the last successful reply; stays null until then, and while it is
     * null the like and subscribe buttons close the screen instead of sending anything.
     */
    private String uid;
    /**
     * Profile text fields; a key absent from the reply is stored as the literal string "null",
     * which later hides the matching view.
     */
    private String status;
    private String nickname;
    private String name;
    private String age;
    private String country;
    private String city;
    private String hobbies;
    private String avatar;
    private String bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        pHelper = new PrefsHelper(this);

        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
        ipa = adapter.create(ApiProvider.class);

        initViews();
        initListeners();

        // Runs last because it needs ipa and the views found above.
        fillUpViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Closes only this screen, with no navigation to another one.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the retry label is registered with this listener, so a tap repeats the load from
        // the same intent extras.
        switch (v.getId()) {
            case R.id.tvNoConnection:
                fillUpViews();
                break;
        }
    }

    private void initViews() {
        tvNoConnection = (TextView) findViewById(R.id.tvNoConnection);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        llProfile = findViewById(R.id.llProfile);

        civAvatar = (CircleImageView) findViewById(R.id.civAvatar);
        ivProfileBackground = (ImageView) findViewById(R.id.ivProfileBackground);

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvNickname = (TextView) findViewById(R.id.tvNickname);
        tvName = (TextView) findViewById(R.id.tvName);
        tvAge = (TextView) findViewById(R.id.tvAge);
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvInterest = (TextView) findViewById(R.id.tvInterest);
        tvLikes = (TextView) findViewById(R.id.tvLikes);
        tvPeoples = (TextView) findViewById(R.id.tvPeoples);
        tvUsubs = (TextView) findViewById(R.id.tvUsubs);
        tvSubs = (TextView) findViewById(R.id.tvSubs);
    }

    private void initListeners() {
        tvNoConnection.setOnClickListener(this);

        findViewById(R.id.tvProfileLeftButtonLike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uid is still null before the profile has loaded or after a failed load, so a tap
                // then closes the screen instead of liking.
                if (uid != null) {
                    restLike(uid);
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.tvProfileRightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uid != null) {
                    restSubscribe(uid);
                } else {
                    finish();
                }
            }
        });
    }

    private void setNoConnectionVisibility(int visibility) {
        tvNoConnection.setVisibility(visibility);
    }

    private void setLoadingVisibility(int visibility) {
        // Showing the spinner always hides the retry label, but hiding the spinner does not bring
        // the label back; failure paths call setNoConnectionVisibility themselves.
        if (visibility == View.VISIBLE) {
            tvNoConnection.setVisibility(View.GONE);
        }
        pbLoading.setVisibility(visibility);
    }

    private void fillUpViews() {
        // Reads the extras on every call, so a retry after a failure posts the same login again.
        Bundle bundle = getIntent().getExtras();

        // receive data from the extras
        if (bundle != null) {
            final String profile = bundle.getString("profile");

            // an empty profile login leads back to the welcome screen
            if (TextUtils.equals(profile, "")) {
                startWelcome();
            } else {
                setLoadingVisibility(View.VISIBLE);
                restProfile(profile);
            }
        } else {
            startWelcome();
        }
    }

    private void restProfile(final String profile) {
        // The login is sent as a multipart form part named "login".
        MultipartTypedOutput typedOutput = new MultipartTypedOutput();
        typedOutput.addPart("login", new TypedString(profile));

        ipa.getProfile(typedOutput, new Callback<Response>() {
            @Override
            public void success(Response body, Response response) {
                // The body is read as raw text and parsed by hand, so a non-JSON body or a missing
                // required key (code, info, uid, nickname, any of the four counters, or message on
                // rejection) throws JSONException and lands in the catch below.
                final String result = JsonUtil.getStringFromRetrofitResponse(body);
                log(result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (TextUtils.equals(object.getString("code"), "success")) {

                        final JSONObject info = object.getJSONObject("info");
                        uid = info.getString("uid");
                        nickname = info.getString("nickname");

                        if (info.has("status")) {
                            status = info.getString("status");
                        } else {
                            status = "null";
                        }

                        // An empty array stays empty for "[]", while a missing key gives one empty
                        // string; both cases hide tvInterest later.
                        String[] hobbiesStr = new String[0];
                        if (info.has("hobbies")) {
                            hobbies = info.getString("hobbies");
                            if (!TextUtils.equals(hobbies, "[]")) {
                                // Strips the leading [" and trailing "] and splits on ","; for
                                // example ["music","travel"] becomes music and travel.
                                hobbiesStr = hobbies.substring(2, hobbies.length() - 2).split("\",\"");
                            }
                        } else {
                            hobbiesStr = new String[]{""};
                        }

                        if (info.has("avatar")) {
                            avatar = info.getString("avatar");
                        } else {
                            avatar = "null";
                        }

                        if (info.has("bg")) {
                            bg = info.getString("bg");
                        } else {
                            bg = "null";
                        }

                        if (info.has("city")) {
                            city = info.getString("city");
                        } else {
                            city = "null";
                        }

                        if (info.has("country")) {
                            country = info.getString("country");
                        } else {
                            country = "null";
                        }

                        if (info.has("age")) {
                            age = info.getString("age");
                        } else {
                            age = "null";
                        }

                        if (info.has("name")) {
                            name = info.getString("name");
                        } else {
                            name = "null";
                        }

                        // Counters are required: getInt throws if any is absent, which aborts the
                        // whole fill.
                        final int likesVar = info.getInt("likes");
                        final int peoplesVar = info.getInt("peoples");
                        final int usubsVar = info.getInt("uSubs");
                        final int subsVar = info.getInt("subs");

                        // With both images, the background request is started from the avatar's
                        // completion or failure callback, so it is fetched only after the avatar
                        // attempt ends; cancelling either load goes to the welcome screen.
                        if (!TextUtils.equals(avatar, "null") && !TextUtils.equals(bg, "null")) {
                            // Load avatar
                            log(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/avatar/" + avatar);
                            ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/avatar/" + avatar, civAvatar, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // the background loads even without the avatar
                                    onLoadingComplete(s, view, null);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Load background
                                    log(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                            profile + "/background/" + bg);
                                    ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                            profile + "/background/" + bg, ivProfileBackground, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String s, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {
                                            startWelcome();
                                        }
                                    });
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    startWelcome();
                                }
                            });
                        } else if (!TextUtils.equals(avatar, "null")) {
                            log(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/avatar/" + avatar);
                            ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/avatar/" + avatar, civAvatar, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    startWelcome();
                                }
                            });
                        } else if (!TextUtils.equals(bg, "null")) {
                            log(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/background/" + bg);
                            ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" +
                                    profile + "/background/" + bg, ivProfileBackground, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    startWelcome();
                                }
                            });
                        }

                        // Text views are filled right away, while the image loads run
                        // asynchronously and may finish after the profile is shown.
                        tvNickname.setText(nickname);
                        // A value equal to "null", whether from a missing key or sent by the
                        // server, hides the view rather than showing text.
                        if (!TextUtils.equals(status, "null")) {
                            tvStatus.setText(status);
                        } else {
                            tvStatus.setVisibility(View.GONE);
                        }
                        if (!TextUtils.equals(name, "null")) {
                            tvName.setText(name);
                        } else {
                            tvName.setVisibility(View.GONE);
                        }
                        tvLikes.setText(likesVar + "");
                        tvPeoples.setText(peoplesVar + "");
                        tvUsubs.setText(usubsVar + "");
                        tvSubs.setText(subsVar + "");
                        // Picks one of three year strings from the whole age and its second digit:
                        // 15 gets year1 (5 to 19), 30 gets year1 (second digit 0), 25 gets year1
                        // (second digit 5 to 9), 23 gets year2 (second digit 2 to 4) and 21 gets
                        // year. A one-digit age uses itself as that digit, so 3 gets year2 and 7
                        // gets year1.
                        int ageInt1;
                        if (!TextUtils.equals(age, "null")) {
                            int ageInt = Integer.parseInt(age);
                            if (age.length() > 1) {
                                ageInt1 = Integer.parseInt(age.charAt(1) + "");
                            } else {
                                ageInt1 = Integer.parseInt(age);
                            }
                            if (ageInt > 4 && ageInt < 20 || ageInt1 > 4 && ageInt1 < 10 || ageInt1 == 0) {
                                tvAge.setText(age + getString(R.string.year1));
                            } else if (ageInt1 > 1 && ageInt1 < 5) {
                                tvAge.setText(age + getString(R.string.year2));
                            } else {
                                tvAge.setText(age + getString(R.string.year));
                            }
                        } else {
                            tvAge.setVisibility(View.GONE);
                        }
                        if (!TextUtils.equals(country, "null")) {
                            tvCountry.setText(country);
                        } else {
                            tvCountry.setVisibility(View.GONE);
                        }
                        if (!TextUtils.equals(city, "null")) {
                            tvCity.setText(city);
                        } else {
                            tvCity.setVisibility(View.GONE);
                        }
                        tvInterest.setText("");
                        // Each hobby gets a # prefix and every entry but the last ends with a
                        // newline; an empty last entry is not appended.
                        if (hobbiesStr.length > 0 && hobbiesStr[0].length() > 0) {
                            for (int i = 0; i < hobbiesStr.length; i++) {
                                if (i == hobbiesStr.length - 1) {
                                    if (hobbiesStr[i].length() != 0) {
                                        tvInterest.append("#" + hobbiesStr[i]);
                                    }
                                } else {
                                    tvInterest.append("#" + hobbiesStr[i] + "\n");
                                }
                            }
                        } else {
                            tvInterest.setVisibility(View.GONE);
                        }

                        // Reached only when every step above succeeded; an exception leaves the
                        // container's visibility as it was.
                        llProfile.setVisibility(View.VISIBLE);
                    } else {
                        // Server rejected the request: its message is appended to the error text
                        // and the retry label is offered.
                        final String error = object.getString("message");
                        setNoConnectionVisibility(View.VISIBLE);
                        DialogUtil.show(getApplicationContext(),
                                getString(R.string.error_try_again) + "\n" + error);
                    }
                    // Runs after both the success and the rejection branches to stop the spinner.
                    setLoadingVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setNoConnectionVisibility(View.VISIBLE);
                    setLoadingVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Request failure: error notice, retry label on, spinner off.
                DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                setNoConnectionVisibility(View.VISIBLE);
                setLoadingVisibility(View.GONE);
            }
        });
    }

    private void restLike(String ltid) {
        // Needs the signed-in user's uid saved in preferences; without it the user is sent to the
        // welcome screen with an authorization notice.
        if (pHelper.isPrefExists("uid")) {
            String lfid = (String) PrefsHelper.getPrefsHelper().getPref("uid");
            ipa.likeProfile(lfid, ltid, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // The new like count is the first comma-separated piece of the body with its
                    // first character dropped; for example, a body [8,1] shows 8.
                    String[] resp = JsonUtil.getStringFromRetrofitResponse(response).split(",");
                    tvLikes.setText(resp[0].substring(1));
                }

                @Override
                public void failure(RetrofitError error) {
                    DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    // A failed like request closes the profile screen.
                    finish();
                }
            });
        } else {
            startWelcome();
            DialogUtil.show(getApplicationContext(), getString(R.string.authorization_needed));
        }
    }

    private void restSubscribe(String ltid) {
        if (pHelper.isPrefExists("uid")) {
            String lfid = (String) PrefsHelper.getPrefsHelper().getPref("uid");
            ipa.subscribeProfile(lfid, ltid, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    String result = JsonUtil.getStringFromRetrofitResponse(response);
                    // A body of exactly false leaves the subscriber count unchanged; any other
                    // body is read the same way as for likes.
                    if (!TextUtils.equals(result, "false")) {
                        String[] resp = result.split(",");
                        tvSubs.setText(resp[0].substring(1));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    finish();
                }
            });
        } else {
            startWelcome();
            DialogUtil.show(getApplicationContext(), getString(R.string.authorization_needed));
        }
    }

    private void startWelcome() {
        // Opens the welcome screen and finishes this one so back does not return here.
        startActivity(new Intent(ProfileActivity.this, WelcomeActivity.class));
        finish();
    }

    // Log
    private void log(Object object) {
        L.d(object);
    }
}
