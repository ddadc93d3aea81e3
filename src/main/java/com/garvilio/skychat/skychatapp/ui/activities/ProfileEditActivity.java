/*
 * Lets the signed-in user view and edit their own profile. On start it reads the stored login and
 * password, fetches the profile from the server, and fills the form, the eye icons and the
 * counters; on save it sends the edited fields back. Several fields act as buttons that open
 * pickers for age, country, city and interests. The pickers write their results into the EditTexts
 * and into shared fields such as city_arr, arrInt and hobbies, which the save path later reads. A
 * right-hand sliding menu changes or deletes the avatar and background, deletes the profile, or
 * logs out. Image changes go through a camera or gallery picker, then AvatarChangeActivity, and
 * come back through onActivityResult; back, cancel, missing credentials and logout all leave
 * through startWelcome.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garvilio.skychat.skychatapp.App;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.util.Consts;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.User;
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.model.AppSession;
import com.garvilio.skychat.skychatapp.model.OwnProfileModel;
import com.garvilio.skychat.skychatapp.receiver.NetworkStateReceiver;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.ImageUtil;
import com.garvilio.skychat.skychatapp.util.JsonUtil;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

/**
 * Acts as its own click listener for the header buttons, the retry label and the picker fields.
 * The eye icons use toggleListener instead, so their clicks never reach onClick.
 */
public class ProfileEditActivity extends AppCompatActivity implements View.OnClickListener {
    // VIEW
    private ProgressBar pbLoading;
    /**
     * Shown after a failed load; tapping it runs fillUI again, and setLoadingVisibility hides it
     * whenever the spinner appears.
     */
    private TextView tvNoConnection;
    /**
     * Form container, made visible only after a successful profile load, so a half-empty form is
     * never shown while loading.
     */
    private View llProfileEdit;
    private CircleImageView civAvatarEdit;
    /**
     * Eye icons whose tag holds a show flag that reads as the text "true" or "false" through
     * toString; restEdit sends these six tags as the visibility flags.
     */
    private ImageView
            ivProfileBackground,
            ivStatus, ivName, ivAge, ivCountry, ivCity, ivInterest;
    /**
     * The age, country, city and interest fields are made non-focusable in initViews and are
     * filled only by pickers; the save path reads all of these texts directly.
     */
    private EditText etStatus, etName, etNickname, etAge, etCountry, etCity, etInterest;
    /**
     * Counters filled from the profile response and never edited here.
     */
    private TextView tvLikesEdit, tvPeoplesEdit, tvUsubsEdit, tvSubsEdit;

    // !VIEW
    private PrefsHelper pHelper;
    private Util mUtil;

    /**
     * Profile values cached from the last successful load. restMyProfile treats the text "null" as
     * no value for status, name, country and city. hobbies holds the server form such as
     * ["Music","Art"] until the interests dialog replaces it with a form like "[Music,Art]"
     * including the outer quotes; the save path strips both forms.
     */
    private String status;
    private String hobbies;
    private String nickname;
    private String avatar;
    private String bg;
    private String city;
    private String country;
    private String age;
    private String name;
    /**
     * Show flags from the server, copied into the eye icons by setVisibility; later toggles live
     * only in the icon tags, not in these fields.
     */
    private boolean showHobbies;
    private boolean showName;
    private boolean showAge;
    private boolean showCountry;
    private boolean showCity;
    private boolean showStatus;
    /**
     * Indices into R.array.interests of the chosen interests. It stays null until some are loaded
     * or picked, seeds the dialog's preselection, and is rewritten when the dialog's OK is
     * pressed.
     */
    private Integer[] arrInt;
    /**
     * Cities of the current country. It is null until restMyProfile finds the stored country or
     * the country picker sets it, and while it is null a tap on the city field does nothing.
     */
    private String[] city_arr;

    /**
     * Cached in onCreate before any picker or load needs it.
     */
    protected Resources resources;

    // RIGHT MENU
    private SlidingMenu mSligingMenu;
    /**
     * Written by getScreenSize and read by initRightSlideMenu, so getScreenSize must run first;
     * being static, it keeps the value from the most recently created instance.
     */
    private static int SLIDINGMENU_WIDTH;
    // !RIGHT MENU

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        resources = getResources();
        pHelper = new PrefsHelper(this);
        mUtil = new Util(ProfileEditActivity.this);
        // Order matters here: the screen width must be known before the menu is built, and views
        // must be found before listeners are set. fillUI runs last because it writes into the
        // views and may finish the activity.
        getScreenSize();
        initViews();
        initListeners();
        initRightSlideMenu();
        fillUI();
    }

    /**
     * Computes two thirds of the display width in pixels, for example 1080 gives 720. The result
     * is used as the sliding menu's behind offset.
     */
    private void getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation") int widthMe = display.getWidth();  // deprecated
        SLIDINGMENU_WIDTH = widthMe * 2 / 3;
    }

    private void initViews() {
        tvNoConnection = (TextView) findViewById(R.id.tvNoConnection);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        llProfileEdit = findViewById(R.id.llProfileEdit);

        civAvatarEdit = (CircleImageView) findViewById(R.id.civAvatarEdit);
        ivProfileBackground = (ImageView) findViewById(R.id.ivProfileBackground);

        ivStatus = (ImageView) findViewById(R.id.ivStatus);
        ivName = (ImageView) findViewById(R.id.ivName);
        ivAge = (ImageView) findViewById(R.id.ivAge);
        ivCountry = (ImageView) findViewById(R.id.ivCountry);
        ivCity = (ImageView) findViewById(R.id.ivCity);
        ivInterest = (ImageView) findViewById(R.id.ivInterest);

        etStatus = (EditText) findViewById(R.id.etStatus);
        etName = (EditText) findViewById(R.id.etName);
        etNickname = (EditText) findViewById(R.id.etNickname);
        etAge = (EditText) findViewById(R.id.etAge);
        etCountry = (EditText) findViewById(R.id.etCountry);
        etCity = (EditText) findViewById(R.id.etCity);
        etInterest = (EditText) findViewById(R.id.etInterest);

        tvLikesEdit = (TextView) findViewById(R.id.tvLikesEdit);
        tvPeoplesEdit = (TextView) findViewById(R.id.tvPeoplesEdit);
        tvUsubsEdit = (TextView) findViewById(R.id.tvUsubsEdit);
        tvSubsEdit = (TextView) findViewById(R.id.tvSubsEdit);

        // Non-focusable but clickable, so taps reach onClick and open a picker instead of the
        // keyboard.
        etAge.setFocusable(false);
        etAge.setClickable(true);
        etCountry.setFocusable(false);
        etCountry.setClickable(true);
        etCity.setFocusable(false);
        etCity.setClickable(true);
        etInterest.setFocusable(false);
        etInterest.setClickable(true);

        // Filters typed nickname characters; restMyProfile removes this filter briefly while it
        // sets the stored nickname.
        etNickname.setFilters(new InputFilter[]{Util.filterChar});
    }

    private void initListeners() {
        findViewById(R.id.ivEditImage).setOnClickListener(this);
        findViewById(R.id.tvProfileSaveCancel).setOnClickListener(this);
        findViewById(R.id.tvProfileSave).setOnClickListener(this);
        tvNoConnection.setOnClickListener(this);
        // Eye icons only flip their own tag and drawable; nothing reaches the server until save.
        ivStatus.setOnClickListener(toggleListener);
        ivName.setOnClickListener(toggleListener);
        ivAge.setOnClickListener(toggleListener);
        ivCountry.setOnClickListener(toggleListener);
        ivCity.setOnClickListener(toggleListener);
        ivInterest.setOnClickListener(toggleListener);
        etAge.setOnClickListener(this);
        etCountry.setOnClickListener(this);
        etCity.setOnClickListener(this);
        etInterest.setOnClickListener(this);
    }

    /**
     * Flips an eye icon between "true" and "false". Comparing toString works both for the Boolean
     * tag set by setVisibility and for the String tag set here; a tag with any other text is left
     * unchanged.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag().toString().equals("true")) {
                v.setTag("false");
                v.setBackgroundResource(R.drawable.ic_eye_inactive);
            } else if (v.getTag().toString().equals("false")) {
                v.setTag("true");
                v.setBackgroundResource(R.drawable.ic_eye_active);
            }
        }
    };

    /**
     * Builds the right sliding menu around the activity content, using SLIDINGMENU_WIDTH as the
     * behind offset. setMenu must come before initSlideMenuListeners, because the listeners look
     * up views inside the menu layout.
     */
    private void initRightSlideMenu() {
        mSligingMenu = new SlidingMenu(this);
        mSligingMenu.setMode(SlidingMenu.RIGHT);
        mSligingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSligingMenu.setBehindOffset(SLIDINGMENU_WIDTH);
        mSligingMenu.setFadeDegree(0.35f);
        mSligingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSligingMenu.setMenu(R.layout.menu_profile_edit);
        initSlideMenuListeners();
    }

    /**
     * Each menu item first closes the menu with showContent and then starts its action, so dialogs
     * and pickers open over the visible form.
     */
    private void initSlideMenuListeners() {
        mSligingMenu.findViewById(R.id.ivChangeAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Change avatar
                attachImage(1);
            }
        });

        mSligingMenu.findViewById(R.id.ivDeleteAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Delete avatar
                deleteAvatar();
            }
        });

        mSligingMenu.findViewById(R.id.ivChangeBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Change bg
                attachImage(2);
            }
        });

        mSligingMenu.findViewById(R.id.ivDeleteBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Delete bg
                deleteBg();
            }
        });

        // Profile deletion asks for confirmation first; only the positive button calls
        // deleteProfile, and cancel just closes the dialog.
        mSligingMenu.findViewById(R.id.ivDeleteProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Delete profile
                DialogUtil.createBasicDialog(ProfileEditActivity.this, null,
                        getString(R.string.delete_profile),
                        false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteProfile();
                            }
                        }, null, null, null,
                        R.color.colorPrimary,
                        R.color.colorPrimary,
                        R.color.colorPrimary,
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel), null).show();
            }
        });

        // logout clears the session and the stored user before startWelcome leaves this screen.
        mSligingMenu.findViewById(R.id.ivLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSligingMenu.showContent();
                // Logout
                logout();
                startWelcome();
            }
        });
    }


    private void setNoConnectionVisibility(int visibility) {
        tvNoConnection.setVisibility(visibility);
    }

    /**
     * Showing the spinner always hides the no-connection label, so the two never overlap; hiding
     * the spinner leaves the label as it is, so failure paths show the label themselves.
     */
    private void setLoadingVisibility(int visibility) {
        if (visibility == View.VISIBLE)
            tvNoConnection.setVisibility(View.GONE);
        pbLoading.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the right menu open or closed.
            case R.id.ivEditImage: {
                if (!mSligingMenu.isMenuShowing())
                    mSligingMenu.showMenu();
                else
                    mSligingMenu.showContent();
                break;
            }
            case R.id.etAge: {
                // The picker starts at 20 when the field is empty. Otherwise it starts at the
                // number before the first space of the shown text, so the suffixes that setAge
                // appends must begin with a space for parseInt to succeed.
                int def = 20;
                if (!TextUtils.isEmpty(etAge.getText().toString()))
                    def = Integer.parseInt(etAge.getText().toString().split(" ")[0]);
                // The range 5 to 85 bounds the ages that setAge has to format.
                final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(this)
                        .minValue(5)
                        .maxValue(85)
                        .defaultValue(def)
                        .backgroundColor(Color.WHITE)
                        .separatorColor(Color.TRANSPARENT)
                        .textColor(Color.BLACK)
                        .textSize(20)
                        .enableFocusability(false)
                        .wrapSelectorWheel(false)
                        .build();
                new MaterialDialog.Builder(this)
                        .title(R.string.age)
                        .customView(numberPicker, true)
                        .cancelable(true)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only OK writes the chosen value, and it goes through setAge so
                                // it gets the same suffix as loaded ages.
                                setAge(String.valueOf(numberPicker.getValue()));
                                dialog.dismiss();
                            }
                        })
                        .negativeText(android.R.string.cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            }
            case R.id.etCountry: {
                final CountryPicker pickerCountry = CountryPicker.newInstance(getString(R.string.country));
                pickerCountry.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        // Choosing a country clears the city, since city_arr is replaced with the
                        // array resource named by the new country code.
                        etCountry.setText(name);
                        etCity.setText("");
                        // Get country array from res. Format: zz where zz is country code ("UA" for example)
                        int arrayResource = resources.getIdentifier(code, "array", getPackageName());
                        // Get cities array of the chosen country
                        city_arr = resources.getStringArray(arrayResource);
                        pickerCountry.dismiss();
                    }
                });
                pickerCountry.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;
            }
            case R.id.etCity: {
                // Without a city list nothing opens. The list opens with -1, so nothing is
                // preselected, and choosing an item writes it straight into the field.
                if (city_arr != null) {
                    DialogUtil.createSingleChoiceItemsDialog(this, null, city_arr, -1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            etCity.setText(city_arr[which]);
                            return false;
                        }
                    }, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, null, null, null).show();
                }
                break;
            }
            case R.id.etInterest: {
                // Working copy of the selection, seeded from arrInt so that pressing OK without
                // changes keeps the previous interests. arrInt itself changes only on OK, so
                // cancel discards any edits.
                final ArrayList<Integer> mSelectedItems = new ArrayList<>();
                if (arrInt != null) Collections.addAll(mSelectedItems, arrInt);
                new MaterialDialog.Builder(this)
                        .title(R.string.interests)
                        .items(R.array.interests)
                        .itemsCallbackMultiChoice(arrInt, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // Called on every toggle because of alwaysCallMultiChoiceCallback.
                                // Returning false rejects the change, so an eleventh pick is
                                // refused with a message and the working copy keeps the last
                                // allowed set.
                                boolean allowSelection = which.length <= 10;

                                if (!allowSelection) {
                                    DialogUtil.show(ProfileEditActivity.this, getString(R.string.select_less_than_ten_interests));
                                } else {
                                    mSelectedItems.clear();
                                    Collections.addAll(mSelectedItems, which);
                                }

                                return allowSelection;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // clear edittext
                                etInterest.setText("");
                                // get interests array from resources
                                String[] interests = resources.getStringArray(R.array.interests);
                                // get string with chosen values
                                StringBuilder sb = new StringBuilder();
                                // Builds two forms in one pass: the field text with one #tag per
                                // line, and a comma list for hobbies. For example, chosen indices
                                // 0 and 3 named A and D give the field text #A, newline, #D, and
                                // hobbies "[A,D]" with the quotes. With nothing chosen, hobbies
                                // becomes the quoted "[]" and the field stays empty.
                                for (int i = 0; i < mSelectedItems.size(); i++) {
                                    // if it is last item in arrList, then dont add "\n"
                                    if (i == mSelectedItems.size() - 1) {
                                        sb.append(interests[mSelectedItems.get(i)]);
                                        // and append it to etInterests
                                        etInterest.append("#" + interests[mSelectedItems.get(i)]);
                                    } else {
                                        sb.append(interests[mSelectedItems.get(i)]).append(",");
                                        // and append it to etInterests
                                        etInterest.append("#" + interests[mSelectedItems.get(i)] + "\n");
                                    }
                                }
                                // add interests to global var for saving changes in server
                                hobbies = "\"[" + sb.toString() + "]\"";
                                // Keeps the selection for the next opening of the dialog.
                                arrInt = mSelectedItems.toArray(new Integer[0]);

                                // Dismissed by hand because autoDismiss(false) keeps the dialog
                                // open after button presses, which lets Clear work without closing
                                // it.
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Unchecks every item while the dialog stays open.
                                dialog.clearSelectedIndices();
                            }
                        })
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorPrimary)
                        .neutralColorRes(R.color.colorPrimary)
                        .alwaysCallMultiChoiceCallback()
                        .positiveText(android.R.string.ok)
                        .autoDismiss(false)
                        .neutralText(R.string.clear)
                        .negativeText(android.R.string.cancel)
                        .show();
                break;
            }
            case R.id.tvProfileSaveCancel: {
                // Cancel leaves without saving, but only while a connection is reported.
                if (NetworkStateReceiver.isConnected())
                    startWelcome();
                else
                    DialogUtil.show(ProfileEditActivity.this, getString(R.string.no_internet_access));
                break;
            }
            case R.id.tvProfileSave: {
                if (NetworkStateReceiver.isConnected()) {
                    setLoadingVisibility(View.VISIBLE);
                    String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
                    String password = (String) PrefsHelper.getPrefsHelper().getPref("password");
                    String hobbies;
                    // An empty interests field sends an empty string. Otherwise the first two and
                    // last two characters and all quotes are removed. The dialog form
                    // "[Music,Art]" with quotes becomes Music,Art, and the server form
                    // ["Music","Art"] becomes Music","Art and then Music,Art.
                    if (!etInterest.getText().toString().isEmpty()) {
                        hobbies = this.hobbies.substring(2, this.hobbies.length() - 2).replace("\"", "");
                    } else {
                        hobbies = "";
                    }
                    String age;
                    // Age is sent as the full field text, suffix included; an empty field sends an
                    // empty string.
                    if (!etAge.getText().toString().isEmpty()) {
                        age = etAge.getText().toString();
                    } else {
                        age = "";
                    }
                    // Rejects nicknames that contain any character of the bracket class by marking
                    // the field and hiding the spinner. The break leaves the switch, so no request
                    // is sent.
                    if (etNickname.getText().toString().matches(".*[~#^|$%&*!?/\\;:-=+()@].*")) {
                        etNickname.requestFocus();
                        etNickname.setError(getString(R.string.incorrect_symbols_in_field));
                        setLoadingVisibility(View.GONE);
                        break;
                    }
                    // The spinner stays visible until restEdit's callback hides it.
                    restEdit(login, password, age, hobbies);
                } else {
                    DialogUtil.show(ProfileEditActivity.this, getString(R.string.no_internet_access));
                }
                break;
            }
            case R.id.tvNoConnection: {
                // Retry after a failed load.
                fillUI();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the welcome screen and finishes this one, instead of the default back
        // behaviour.
        startWelcome();
    }

    private void fillUI() {
        // Loading needs both stored credentials; if either is missing, the user goes to the
        // welcome screen.
        if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {
            String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
            String password = (String) PrefsHelper.getPrefsHelper().getPref("password");

            restMyProfile(login, password);
        } else {
            startWelcome();
        }
    }

    /**
     * REST: get own profile
     */
    private void restMyProfile(String loginMe, String passwordMe) {
        setLoadingVisibility(View.VISIBLE);

        // Builds a new adapter for each request; login and password travel as multipart text
        // parts.
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        multipartTypedOutput.addPart("login", new TypedString(loginMe));
        multipartTypedOutput.addPart("password", new TypedString(passwordMe));

        ApiProvider ipa = adapter.create(ApiProvider.class);
        ipa.getMyProfile(multipartTypedOutput, new retrofit.Callback<OwnProfileModel>() {
            @Override
            public void success(OwnProfileModel response, Response response2) {
                // Only the code "success" fills the form; any other code shows the server message
                // and the retry label.
                if (TextUtils.equals(response.getCode(), "success")) {
                    // GET RESPONSE
                    nickname = response.getInfo().getNickname();
                    status = response.getInfo().getStatus();
                    hobbies = response.getInfo().getHobbies();
                    // select interests from array of string
                    String[] hobbiesArray = new String[0];
                    // A non-empty list such as ["Music","Art"] loses its first two and last two
                    // characters, giving Music","Art. It then splits on the quoted comma into
                    // Music and Art, while "[]" leaves an empty array.
                    if (!TextUtils.equals(hobbies, "[]")) {
                        hobbiesArray = hobbies.substring(2, hobbies.length() - 2).split("\",\"");
                    }
                    avatar = response.getInfo().getAvatar();
                    bg = response.getInfo().getBg();
                    city = response.getInfo().getCity();
                    country = response.getInfo().getCountry();
                    age = response.getInfo().getAge();
                    name = response.getInfo().getName();

                    int likes = response.getInfo().getLikes();
                    int peoples = response.getInfo().getPeoples();
                    int usubs = response.getInfo().getUSubs();
                    int subs = response.getInfo().getSubs();

                    showHobbies = response.getInfo().getShowHobbies();
                    showName = response.getInfo().getShowName();
                    showAge = response.getInfo().getShowAge();
                    showCountry = response.getInfo().getShowCountry();
                    showCity = response.getInfo().getShowCity();
                    showStatus = response.getInfo().getShowStatus();
                    // FILL FIELDS EDITTEXTS
                    // the symbol filter is for typed text: the nickname the server holds shows whole
                    etNickname.setFilters(new InputFilter[0]);
                    etNickname.setText(nickname);
                    etNickname.setFilters(new InputFilter[]{Util.filterChar});

                    // The text "null" counts as no value and leaves the field as it was laid out.
                    if (!TextUtils.equals(status, "null"))
                        etStatus.setText(status);
                    if (!TextUtils.equals(name, "null"))
                        etName.setText(name);
                    tvLikesEdit.setText(likes + "");
                    tvPeoplesEdit.setText(peoples + "");
                    tvUsubsEdit.setText(usubs + "");
                    tvSubsEdit.setText(subs + "");
                    // setAge adds a suffix to the number; a null age leaves the field empty.
                    if (age != null)
                        setAge(age);

                    // init city_arr if country is exist
                    // get country array from cities
                    if (!TextUtils.equals(country, "null")) {
                        etCountry.setText(country);
                        String[] code_from_picker = getArrayFromResources("country_codes");
                        String[] country_from_picker = getArrayFromResources("countries");
                        // find position
                        for (int i = 0; i < country_from_picker.length; i++) {
                            if (TextUtils.equals(country_from_picker[i], country)) {
                                // init arr
                                city_arr = getArrayFromResources(code_from_picker[i]);
                            }
                        }
                    }
                    if (!TextUtils.equals(city, "null"))
                        etCity.setText(city);

                    // Get hobbies
                    etInterest.setText("");
                    // Length above 4 skips "[]" (length 2) and a single empty entry [""] (length
                    // 4); the shortest real list, ["x"], has length 5.
                    if (hobbies.length() > 4) {
                        // SET HOBBIES
                        String[] interests = resources.getStringArray(R.array.interests);
                        // create an array of int interests
                        ArrayList<Integer> arr = new ArrayList<>();
                        // show hobbies as tags, one per line
                        for (int i = 0; i < hobbiesArray.length; i++) {
                            // The last tag gets no trailing newline and is skipped when it is
                            // empty.
                            if (i == hobbiesArray.length - 1) {
                                if (hobbiesArray[i].length() != 0)
                                    etInterest.append("#" + hobbiesArray[i]);
                            } else
                                etInterest.append("#" + hobbiesArray[i] + "\n");
                        }

                        // Maps stored names back to their indices in R.array.interests for the
                        // dialog's preselection. Names not in the resource appear as tags but are
                        // not preselected. For example, Art at index 3 and Music at index 0 give
                        // [0,3], ordered by resource index.
                        for (int i = 0; i < interests.length; i++) {
                            for (String aHobbiesArray : hobbiesArray) {
                                if (interests[i].equals(aHobbiesArray)) {
                                    arr.add(i);
                                }
                            }
                        }
                        // arrInt is set only when at least one name matched; otherwise it keeps
                        // its earlier value.
                        if (arr.size() > 0)
                            arrInt = arr.toArray(new Integer[arr.size()]);
                    }

                    // Sets each eye icon's tag from the server flag, which toggleListener and
                    // restEdit then read.
                    setVisibility(ivStatus, showStatus);
                    setVisibility(ivName, showName);
                    setVisibility(ivAge, showAge);
                    setVisibility(ivCountry, showCountry);
                    setVisibility(ivCity, showCity);
                    setVisibility(ivInterest, showHobbies);
                    // SET AVATAR AND BACKGROUND
                    // LOAD IMAGES
                    if (avatar != null && bg != null) {
                        // set avatar
                        ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" + nickname +
                                        "/avatar/" + avatar,
                                civAvatarEdit, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        // the background loads even without the avatar
                                        onLoadingComplete(imageUri, view, null);
                                    }

                                    // The background load starts only here, after the avatar
                                    // completes or fails, so the two images load one after
                                    // another. A cancelled load of either one sends the user to
                                    // the welcome screen.
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        // set background
                                        ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" + nickname +
                                                        "/background/" + bg,
                                                ivProfileBackground, new ImageLoadingListener() {
                                                    @Override
                                                    public void onLoadingStarted(String imageUri, View view) {
                                                    }

                                                    @Override
                                                    public void onLoadingFailed(String imageUri, View view,
                                                                                FailReason failReason) {
                                                    }

                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view,
                                                                                  Bitmap loadedImage) {
                                                    }

                                                    @Override
                                                    public void onLoadingCancelled(String imageUri, View view) {
                                                        startWelcome();
                                                    }
                                                }
                                        );
                                    }

                                    // As in the single-image branches below, a cancelled load
                                    // leaves for the welcome screen.
                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        startWelcome();
                                    }
                                }
                        );
                    } else if (avatar != null) {
                        // set avatar
                        ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" + nickname +
                                        "/avatar/" + avatar,
                                civAvatarEdit, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        startWelcome();
                                    }
                                }
                        );
                    } else if (bg != null) {
                        // set background
                        ImageLoader.getInstance().displayImage(Config.URL_SERVER + "/bundles/acmechat/images/user/" + nickname +
                                        "/background/" + bg,
                                ivProfileBackground, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        startWelcome();
                                    }
                                }
                        );
                    }

                    // Shown once the fields are filled; the image loads continue in the
                    // background.
                    llProfileEdit.setVisibility(View.VISIBLE);
                } else {
                    String message = response.getMessage();
                    DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again) + "\n" + message);
                    setNoConnectionVisibility(View.VISIBLE);
                }
                // The spinner hides after either branch; on failure the retry label stays visible.
                setLoadingVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure shows the retry label; tapping it calls fillUI again.
                DialogUtil.show(getApplicationContext(), getString(R.string.no_internet_access));
                setNoConnectionVisibility(View.VISIBLE);
                setLoadingVisibility(View.GONE);
            }
        });
    }

    /**
     * Picks one of three suffix strings from the whole number and its second digit, or its only
     * digit for one-digit ages. Traces: 15 gives year1 by the 5 to 19 rule, and 20 gives year1
     * because its second digit is 0. 23 gives year2, and 21 gives year. The input must contain
     * digits only, or parseInt fails.
     */
    private void setAge(String age) {
        int ageInt = Integer.parseInt(age);
        int num;
        if (age.length() > 1)
            num = Integer.parseInt(age.charAt(1) + "");
        else
            num = Integer.parseInt(age);
        if ((ageInt > 4 && ageInt < 20) || (num > 4 && num < 10) || (num == 0)) {
            etAge.setText(age + getString(R.string.year1));
        } else if (num > 1 && num < 5) {
            etAge.setText(age + getString(R.string.year2));
        } else {
            etAge.setText(age + getString(R.string.year));
        }
    }

    private void log(Object o) {
        L.d(o);
    }

    /**
     * Sends all form texts plus the six eye tags as text. login and password identify the account,
     * while the nickname field carries the new login.
     */
    private void restEdit(String login, String password, String age, String hobbies) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
        ApiProvider ipa = adapter.create(ApiProvider.class);

        ipa.editMyProfile(login, password, etStatus.getText().toString(),
                etName.getText().toString(), age,
                etCountry.getText().toString(), etCity.getText().toString(), hobbies,
                etNickname.getText().toString(),
                ivStatus.getTag().toString(),
                ivName.getTag().toString(),
                ivAge.getTag().toString(),
                ivCountry.getTag().toString(),
                ivCity.getTag().toString(),
                ivInterest.getTag().toString(),
                new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response body, Response response) {
                        String result = JsonUtil.getStringFromRetrofitResponse(body);
                        JSONObject profileEditResult;
                        try {
                            profileEditResult = new JSONObject(result);
                            String code = profileEditResult.getString("code");
                            String message = profileEditResult.getString("message");
                            // On success the new nickname replaces the stored login in both
                            // User.LOGIN and the prefs, so later requests use it; then the screen
                            // closes.
                            if (TextUtils.equals(code, "success")) {
                                // change login
                                User.LOGIN = etNickname.getText().toString();
                                pHelper.savePref("login", etNickname.getText().toString());
                                DialogUtil.show(getApplicationContext(), getString(R.string.changes_saved));
                                startWelcome();
                            } else if (TextUtils.equals(message, "Username busy")) {
                                etNickname.requestFocus();
                                etNickname.setError(getString(R.string.login_already_in_use));
                            } else if (TextUtils.equals(message, "This account is disabled")) {
                                etNickname.requestFocus();
                                etNickname.setError(getString(R.string.profile_disabled));
                            } else {
                                DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again) + "\n" + message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                        }

                        // Hides the spinner after every outcome, including a parse error.
                        setLoadingVisibility(View.GONE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setLoadingVisibility(View.GONE);
                        DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    }
                });
    }

    /**
     * Stores the flag as a Boolean tag; its toString gives "true" or "false", which toggleListener
     * compares and restEdit sends.
     */
    private void setVisibility(ImageView imageView, boolean isVisible) {
        imageView.setTag(isVisible);
        if (isVisible) {
            imageView.setBackgroundResource(R.drawable.ic_eye_active);
        } else {
            imageView.setBackgroundResource(R.drawable.ic_eye_inactive);
        }
    }

    /**
     * imageType 1 targets the avatar and 2 the background. Each choice passes a number to the
     * picker: avatar camera 1, avatar gallery 2, background camera 3, background gallery 4.
     * onActivityResult turns that number back into the target view.
     */
    protected void attachImage(final int imageType) {
        CharSequence[] itemsArray = resources.getStringArray(R.array.dlg_attach_types_array);

        switch (imageType) {
            case 1: {
                // Attach branch
                DialogUtil.createSingleChoiceItemsDialog(this, null, itemsArray, -1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0: {
                                        // Open Camera
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                            EasyImage.openCamera(ProfileEditActivity.this, 1);
                                        } else {
                                            new TedPermission(ProfileEditActivity.this)
                                                    .setPermissionListener(new PermissionListener() {
                                                        @Override
                                                        public void onPermissionGranted() {
                                                            EasyImage.openCamera(ProfileEditActivity.this, 1);
                                                        }

                                                        @Override
                                                        public void onPermissionDenied(ArrayList<String> arrayList) {
                                                            DialogUtil.show(ProfileEditActivity.this, getString(R.string.permission_was_denied));
                                                        }
                                                    })
                                                    .setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                                    .setPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                    .check();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Choose from gallery
                                        EasyImage.openGallery(ProfileEditActivity.this, 2);
                                        break;
                                    }
                                }
                                return false;
                            }
                        },
                        null,
                        null, null,
                        R.color.colorPrimary,
                        R.color.colorPrimary,
                        R.color.colorPrimary, null, null, null).show();
                break;
            }
            case 2: {
                // Attach branch
                DialogUtil.createSingleChoiceItemsDialog(this, null, itemsArray, -1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0: {
                                        // Open Camera
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                            // Same flow as the avatar camera, with number 3 so the
                                            // result lands on the background.
                                            EasyImage.openCamera(ProfileEditActivity.this, 3);
                                        } else {
                                            new TedPermission(ProfileEditActivity.this)
                                                    .setPermissionListener(new PermissionListener() {
                                                        @Override
                                                        public void onPermissionGranted() {
                                                            EasyImage.openCamera(ProfileEditActivity.this, 3);
                                                        }

                                                        @Override
                                                        public void onPermissionDenied(ArrayList<String> arrayList) {
                                                            DialogUtil.show(ProfileEditActivity.this, getString(R.string.permission_was_denied));
                                                        }
                                                    })
                                                    .setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                                    .setPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                    .check();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Choose from gallery
                                        EasyImage.openGallery(ProfileEditActivity.this, 4);
                                        break;
                                    }
                                }
                                dialog.dismiss();
                                return false;
                            }
                        },
                        null,
                        null, null,
                        R.color.colorPrimary,
                        R.color.colorPrimary,
                        R.color.colorPrimary, null, null, null).show();
                break;
            }
        }
    }

    /**
     * Needs a connection and stored credentials, and without credentials goes to the welcome
     * screen. On success the avatar view falls back to the built-in drawable. Of the error
     * messages, only the two matched strings show anything; others are silent.
     */
    private void deleteAvatar() {
        if (NetworkStateReceiver.isConnected()) {
            if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {
                String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
                String password = (String) PrefsHelper.getPrefsHelper().getPref("password");

                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
                ApiProvider ipa = adapter.create(ApiProvider.class);
                ipa.removeMyAvatar(login, password, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response body, Response response) {
                        String result = JsonUtil.getStringFromRetrofitResponse(body);
                        JSONObject avatarRemoveResult;
                        try {
                            avatarRemoveResult = new JSONObject(result);
                            if (!TextUtils.equals(avatarRemoveResult.getString("code"), "success")) {
                                String message = avatarRemoveResult.getString("message");
                                if (TextUtils.equals(message, "This account is disabled")) {
                                    // Profile is disabled
                                    DialogUtil.show(getApplicationContext(), getString(R.string.profile_disabled));
                                } else if (TextUtils.equals(message, "Something went wrong")) {
                                    DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                                }
                            } else {
                                DialogUtil.show(getApplicationContext(), getString(R.string.avatar_deleted_successfully));
                                civAvatarEdit.setImageResource(R.drawable.ic_avatar);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    }
                });
            } else {
                startWelcome();
            }
        } else
            DialogUtil.show(ProfileEditActivity.this, getString(R.string.no_internet_access));
    }

    /**
     * Same flow as deleteAvatar, for the background; success resets the view to R.drawable.bg.
     */
    private void deleteBg() {
        if (NetworkStateReceiver.isConnected()) {
            if (pHelper.isPrefExists("login") && pHelper.isPrefExists("password")) {
                String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
                String password = (String) PrefsHelper.getPrefsHelper().getPref("password");

                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
                ApiProvider ipa = adapter.create(ApiProvider.class);
                ipa.removeMyBackground(login, password, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response body, Response response) {
                        String result = JsonUtil.getStringFromRetrofitResponse(body);
                        JSONObject bgRemoveResult;
                        try {
                            bgRemoveResult = new JSONObject(result);
                            if (!TextUtils.equals(bgRemoveResult.getString("code"), "success")) {
                                String message = bgRemoveResult.getString("message");
                                if (TextUtils.equals(message, "This account is disabled")) {
                                    // Profile is disabled
                                    DialogUtil.show(getApplicationContext(), getString(R.string.profile_disabled));
                                } else if (TextUtils.equals(message, "Something went wrong")) {
                                    DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                                }
                            } else {
                                DialogUtil.show(getApplicationContext(), getString(R.string.bg_deleted_successfully));
                                ivProfileBackground.setImageResource(R.drawable.bg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    }
                });
            } else {
                startWelcome();
            }
        } else
            DialogUtil.show(ProfileEditActivity.this, getString(R.string.no_internet_access));
    }

    /**
     * Identifies the account by the stored uid rather than by login and password; without a uid it
     * goes to the welcome screen.
     */
    private void deleteProfile() {
        if (NetworkStateReceiver.isConnected()) {
            if (pHelper.isPrefExists("uid")) {
                String lfid = (String) PrefsHelper.getPrefsHelper().getPref("uid");

                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).build();
                ApiProvider ipa = adapter.create(ApiProvider.class);
                ipa.removeMyProfile(lfid, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response resp, Response response) {
                        // Success is judged by the HTTP reason phrase "OK", not by a field in the
                        // body.
                        if (TextUtils.equals(resp.getReason(), "OK")) {
                            // After deletion the uid, login and password prefs are removed, so a
                            // later fillUI finds no credentials and sends the user to the welcome
                            // screen.
                            DialogUtil.show(getApplicationContext(), getString(R.string.profile_deleted_successfully));
                            // clear UID
                            pHelper.delete("uid");
                            // clear LOGIN
                            pHelper.delete("login");
                            // clear PASSWORD
                            pHelper.delete("password");

                            //start Welcome
                            startWelcome();
                        } else {
                            DialogUtil.show(getApplicationContext(), getString(R.string.something_wrong));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtil.show(getApplicationContext(), getString(R.string.error_try_again));
                    }
                });
            } else {
                startWelcome();
            }
        } else
            DialogUtil.show(ProfileEditActivity.this, getString(R.string.no_internet_access));
    }

    /**
     * Handles results of the picker and of the image changer.
     *
     * @param requestCode image kind: 1, 2 - avatar, 3, 4 - background
     * @param resultCode  RESULT_OK from the picker or 2 when the image changer has finished
     * @param data        IMG INFO
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // RESULT_OK results go first to EasyImage, which recognises its own results. It calls
        // onImagePicked with the number given to openCamera or openGallery, and that number
        // becomes both the imageType extra and the request code for AvatarChangeActivity.
        if (resultCode == RESULT_OK) {
            // Simple handling
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    DialogUtil.show(ProfileEditActivity.this, e.getMessage());
                }

                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                    ImageUtil.decodeFile(imageFile.getAbsolutePath());
                    // Types 1 to 4 mean avatar camera, avatar gallery, background camera and
                    // background gallery. Each passes the picked file path on, so the crop result
                    // comes back with the same request code.
                    switch (type) {
                        case 1: {
                            // Start AvatarChanger with Camera square image
                            Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                            i.putExtra("imageUri", imageFile.getAbsolutePath())
                                    .putExtra("imageType", "1");
                            startActivityForResult(i, 1);
                            break;
                        }
                        case 2: {
                            // Start AvatarChanger with Gallery square image
                            startActivityForResult(new Intent(getApplicationContext(), AvatarChangeActivity.class)
                                    .putExtra("imageUri", imageFile.getAbsolutePath())
                                    .putExtra("imageType", "2"), 2);
                            break;
                        }
                        case 3: {
                            // Start AvatarChanger with Camera bg image
                            Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                            i.putExtra("imageUri", imageFile.getAbsolutePath())
                                    .putExtra("imageType", "3");
                            startActivityForResult(i, 3);
                            break;
                        }
                        case 4: {
                            // Start AvatarChanger with Gallery bg image
                            Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                            i.putExtra("imageUri", imageFile.getAbsolutePath())
                                    .putExtra("imageType", "4");
                            startActivityForResult(i, 4);
                            break;
                        }
                    }
                }
            });

            Uri outputUri;
            // Also handles OK results whose request code is 1 to 4 directly. Camera results carry
            // a Bitmap under the "data" extra, which is stored in the media store and passed on as
            // a content URI. Gallery results carry the URI as the intent data. Both expect a
            // non-null data intent.
            switch (requestCode) {
                case 1: {
                    // 1 - AVATAR CAMERA
                    Bitmap picture = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, Consts.FULL_QUALITY, stream);
                    // insertImage returns the URI of the new media store entry as text, which is
                    // parsed back into a Uri for the extra.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                            picture,
                            "title",
                            null);
                    outputUri = Uri.parse(path);

                    // Start AvatarChanger with Camera square image
                    Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                    i.putExtra("imageUri", outputUri.toString())
                            .putExtra("imageType", "1");
                    startActivityForResult(i, 1);
                    break;
                }
                case 2: {
                    // 2 - AVATAR GALLERY
                    outputUri = data.getData();
                    // Start AvatarChanger with Gallery square image
                    startActivityForResult(new Intent(getApplicationContext(), AvatarChangeActivity.class)
                            .putExtra("imageUri", outputUri.toString())
                            .putExtra("imageType", "2"), 2);
                    break;
                }
                case 3: {
                    // 3 - BACKGROUND CAMERA
                    Bitmap picture = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, Consts.FULL_QUALITY, stream);
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                            picture,
                            "title",
                            null);
                    outputUri = Uri.parse(path);

                    // Start AvatarChanger with Camera bg image
                    Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                    i.putExtra("imageUri", outputUri.toString())
                            .putExtra("imageType", "3");
                    startActivityForResult(i, 3);
                    break;
                }
                case 4: {
                    // 4 - BACKGROUND GALLERY
                    outputUri = data.getData();
                    // Start AvatarChanger with Gallery bg image
                    Intent i = new Intent(getApplicationContext(), AvatarChangeActivity.class);
                    i.putExtra("imageUri", outputUri.toString())
                            .putExtra("imageType", "4");
                    startActivityForResult(i, 4);
                    break;
                }
            }

        } else if (resultCode == 2) {
            // RESULT CROP FINISHED
            String imagePath = data.getExtras().getString("image");
            // The cropper returns a file path under the "image" extra. Request codes 1 and 2
            // update the avatar, and 3 and 4 update the background.
            Bitmap avatarBitmapCurrent = BitmapFactory.decodeFile(imagePath);
            switch (requestCode) {
                case 1: {
                    // AVATAR CAMERA
                    civAvatarEdit.setImageBitmap(avatarBitmapCurrent);
                    break;
                }
                case 2: {
                    // AVATAR GALLERY
                    civAvatarEdit.setImageBitmap(avatarBitmapCurrent);
                    break;
                }
                case 3: {
                    // BACKGROUND CAMERA
                    ivProfileBackground.setImageBitmap(avatarBitmapCurrent);
                    break;
                }
                case 4: {
                    // BACKGROUND GALLERY
                    ivProfileBackground.setImageBitmap(avatarBitmapCurrent);
                    break;
                }
            }
            // remove other (old) cache
            App.getInstance().removeCache();
        }

        // super is called on every path, after this activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens WelcomeActivity and finishes this one, so this screen is not left on the back stack.
     */
    private void startWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Returns String[] from resources
     *
     * @param arrayName resource name
     * @return String array from res
     */
    private String[] getArrayFromResources(String arrayName) {
        // Looks up a string array resource by its name, for example a country code taken from
        // country_codes.
        return resources.getStringArray(resources.getIdentifier(arrayName, "array", getPackageName()));
    }

    /**
     * Closes the active session and deletes the stored user.
     */
    private void logout() {
        AppSession activeSession = AppSession.getSession();
        // A missing session is skipped, while the user is deleted in either case.
        if (activeSession != null) {
            activeSession.closeAndClear();
        }
        User.deleteUser();
    }
}
