/*
 * Runs a one-to-one chat screen on top of the shared WebSocketControl from App, which reports
 * server events back through onMessageReceive, onCompanionChange and onConnectionLost. Each event
 * adds lines to mMessageList, and showMessage then rebinds that list to the ListView in a new
 * ChatAdapter. The toolbar, a right SlidingMenu and dialogs from initPopupWindow let the user
 * change companion, start a new chat, save or clear history, attach an image or complain. Images
 * go to the server through Retrofit in requestImageAction and come back through the
 * ImageDownloader AsyncTask. Sound choice and login are kept in PrefsHelper, so a reconnect in
 * onResume, onCompanionChange or newChat can reuse the stored login.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.garvilio.skychat.skychatapp.App;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.User;
import com.garvilio.skychat.skychatapp.WebSocketControl;
import com.garvilio.skychat.skychatapp.interfaces.ApiProvider;
import com.garvilio.skychat.skychatapp.model.ChatModel;
import com.garvilio.skychat.skychatapp.ui.adapters.ChatAdapter;
import com.garvilio.skychat.skychatapp.util.DialogUtil;
import com.garvilio.skychat.skychatapp.util.ImageUtil;
import com.garvilio.skychat.skychatapp.util.JsonUtil;
import com.garvilio.skychat.skychatapp.util.KeyboardUtil;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.SoundPlayer;
import com.garvilio.skychat.skychatapp.util.Util;
import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class PrivateChatActivity extends AppCompatActivity implements WebSocketControl.OnEventListener, View.OnClickListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener,
		EmojiconGridFragment.OnEmojiconClickedListener {
	/**
	 * Action codes in three groups: dialog ids for initPopupWindow, upload actions for
	 * requestImageAction (POST_IMAGE, DELETE_IMAGE) and download actions for ImageDownloader
	 * (SAVE, INCREASE). Equal values, such as the 2 shared by NEW_COMPANION, DELETE_IMAGE and
	 * INCREASE, are only compared inside their own switch, so a value only has to be unique within
	 * its group.
	 */
	private static final int NEW_COMPANION = 2;
	private static final int DELETE_IMAGE = 2;
	private static final int DELETE_HISTORY = 5;
	private static final int SAVE_HISTORY = 4;
	private static final int COMPLAIN_COMPANION = 6;
	private static final int QUIT = 7;
	private static final int ATTACH_IMAGE = 3;
	private static final int INCREASE = 2;
	private static final int NEW_CHAT = 1;
	private static final int SAVE = 1;
	private static final int POST_IMAGE = 1;
	/**
	 * Pixel height of the open emoji panel. getScreenSize sets it, as well as SLIDINGMENU_WIDTH,
	 * so both stay 0 until onCreate has called it.
	 */
	private int EMOJI_VISIBLE;
	private int SLIDINGMENU_WIDTH;
	private BroadcastReceiver brDoChat;
	private EmojiconEditText mEtTextEditor;
	private View emojicons_container;
	private boolean mSoundOn;
	private ListView messagesContainer;
	private ChatAdapter mChatAdapter;
	/**
	 * Backing list for every line shown. showMessage wraps this same list in a new ChatAdapter, so
	 * list positions match the adapter positions that the long-click handler uses to find a
	 * message's unique id.
	 */
	private List<ChatModel> mMessageList = new LinkedList<>();
	private SlidingMenu mSligingMenu;
	private Handler mHandler;
	private Util mUtil;
	private WebSocketControl mWsc;
	private TextView tvCompanionName;
	private ImageViewTouch mImage;
	/**
	 * Panel height 0 means the emoji panel is hidden. setEmojiVisibility also uses 0 to pick the
	 * inactive smile icon.
	 */
	private int EMOJI_GONE = 0;
	/**
	 * Whether the soft keyboard is taken to be on screen. The global layout listener in initViews
	 * and the editor's focus listener write it, and the emoji and menu toggles read it to decide
	 * whether to close the keyboard first.
	 */
	private boolean mKeyboardInFocus = false;
	/**
	 * Height last passed to setEmojiVisibility. Any non-zero value means the panel is open, which
	 * is what onBackPressed and the menu toggle test.
	 */
	private int mHeight;
	private ImageView mIvSendMessage;
	private ImageView mIvOpenSmile;
	/**
	 * Set once a DISABLE_USER event removes this user. After that, onMessageReceive ignores every
	 * later event.
	 */
	private boolean isRemoved;
	/**
	 * True from onPause until a resume finds the socket still connected. showNote only raises
	 * notifications while it is true.
	 */
	private boolean showNote = false;
	/**
	 * Guard for initPopupWindow: while it is set, any further dialog request is dropped, so only
	 * one dialog is up at a time. Button and dismiss callbacks clear it.
	 */
	private boolean isDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the sound flag must be loaded before initRightSlideMenu draws the
		// sound item, getScreenSize must run before initViews and the sliding menu read its sizes,
		// and initViews must run before initListeners attaches listeners to those views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mWsc = App.getSocket();
		mUtil = new Util(this);
		mHandler = new Handler();
		restoreSoundFromMemory();
		getScreenSize();
		initToolbar();
		initViews();
		initListeners();
		initRightSlideMenu();
		initSlideMenuListeners();
		initSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Waits one second before checking the socket. If it is down, the stored login and room
		// are used to reconnect. If either preference is missing, a lost-connection dialog is
		// shown and the screen returns to WelcomeActivity.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mWsc.isConnected()) {
					if (PrefsHelper.getPrefsHelper().isPrefExists("login") && PrefsHelper.getPrefsHelper().isPrefExists("room")) {
						mWsc.connectSocket(PrefsHelper.getPrefsHelper().getPref("login").toString(), "", PrefsHelper.getPrefsHelper().getPref("room").toString());
					} else {
						DialogUtil.show(PrivateChatActivity.this, getString(R.string.connection_lost));
						startWelcome();
					}
				} else {
					// The socket is live and the screen is visible, so in-app notes are switched
					// off again.
					showNote = false;
				}
			}
		}, 1000);
	}

	private void initBroadcastReceiver() {
		// Routes "chat" broadcasts by their extras: a "room" extra only renames the companion, a
		// "system" extra is unpacked and passed to onMessageReceive, and anything else is treated
		// as a companion change named by the "name" extra.
		brDoChat = new BroadcastReceiver() {
			// действия при получении сообщений
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					if (intent.hasExtra("room")) {
						String roomValue = intent.getStringExtra("room");
						tvCompanionName.setText(roomValue);

					} else if (intent.hasExtra("system")) {
						String valueMsg = intent.getStringExtra("msg");
						String valueName = intent.getStringExtra("name");
						String valueSystem = intent.getStringExtra("system");
						String valueUnique = intent.getStringExtra("unique");
						boolean valueReg = intent.getBooleanExtra("reg", false);
						boolean incoming = intent.getBooleanExtra("incoming", false);

						onMessageReceive(valueMsg, valueName, valueSystem, valueUnique, valueReg, incoming);
					} else {
						String nameValue = intent.getStringExtra("name");
						onCompanionChange(nameValue);
					}
				}
			}
		};
		// Listens only for the "chat" action. Any exception from registration is swallowed, which
		// leaves the screen without these broadcasts.
		IntentFilter intFilt = new IntentFilter("chat");
		try {
			registerReceiver(brDoChat, intFilt);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns on notes while the screen is in the background, and saves the sound choice so the
		// next onCreate restores it.
		showNote = true;
		storeToMemory("sound", mSoundOn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// callSuper stays true for the two menu items handled here and is taken from the
		// superclass only for home and unknown ids.
		boolean callSuper = true;
		switch (item.getItemId()) {
			case R.id.menuNewCompanion:
				initPopupWindow(NEW_COMPANION);
				break;
			// Up arrow, enabled in initToolbar: saves sound, tells the server the user left, and
			// replaces this screen with WelcomeActivity.
			case android.R.id.home:
				storeToMemory("sound", mSoundOn);
				mWsc.leaveChat(getString(R.string.i_left_chat));
				startWelcome();
				callSuper = super.onOptionsItemSelected(item);
				break;
			// Toggles the right menu. Before opening it, any open emoji panel is collapsed and the
			// keyboard is closed, so neither stays over the menu.
			case R.id.context_menu:
				if (mSligingMenu.isMenuShowing()) {
					mSligingMenu.showContent();
				} else {
					if (mHeight != 0) {
						setEmojiVisibility(EMOJI_GONE);
					}
					if (mKeyboardInFocus) {
						KeyboardUtil.closeKeyboard(this);
					}
					mSligingMenu.showMenu();
				}
				break;
			default:
				callSuper = super.onOptionsItemSelected(item);
		}
		return callSuper;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is passed to EasyImage, so a cancelled camera or gallery pick
		// does nothing.
		if (resultCode == RESULT_OK) {
			EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {

				@Override
				public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
					DialogUtil.show(PrivateChatActivity.this, e.getMessage());
				}

				@Override
				public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
					// ImageUtil.decodeFile returns a new file path, and that path, not the
					// original, is what gets uploaded as POST_IMAGE.
					String newPath = ImageUtil.decodeFile(imageFile.getAbsolutePath());
					requestImageAction(POST_IMAGE, newPath);
				}

			});
		}
	}

	@Override
	public void onClick(View v) {
		// Smile button: with no keyboard shown, it toggles the panel by comparing its current
		// height with EMOJI_VISIBLE. With the keyboard up, it closes the keyboard and always opens
		// the panel.
		switch (v.getId()) {
			case R.id.ivOpenSmile:
				if (!mKeyboardInFocus) {
					if (emojicons_container.getLayoutParams().height == EMOJI_VISIBLE) {
						setEmojiVisibility(EMOJI_GONE);
					} else {
						setEmojiVisibility(EMOJI_VISIBLE);
					}
				} else {
					KeyboardUtil.closeKeyboard(this);
					setEmojiVisibility(EMOJI_VISIBLE);
				}
				break;
			case R.id.ivSendMessage:
				// Text is trimmed, so an input of only spaces sends nothing and keeps the editor
				// as is. Sent text is cleared, and the message only appears when the socket echoes
				// it back through onMessageReceive.
				String lastMsg = mEtTextEditor.getText().toString().trim();
				if (!TextUtils.isEmpty(lastMsg)) {
					mWsc.sendMsg(lastMsg);
					mEtTextEditor.setText("");
				}
				break;
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View view) {
		EmojiconsFragment.backspace(mEtTextEditor);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(mEtTextEditor, emojicon);

	}

	@Override
	public void onBackPressed() {
		// super is never called, so Back never leaves this screen. It first closes an open emoji
		// panel, then a visible zoomed image, and otherwise does nothing.
		if (mHeight != 0) {
			setEmojiVisibility(EMOJI_GONE);
		} else if (mImage.getVisibility() == View.VISIBLE) {
			mImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties mMessageList but binds an adapter over a separate empty ArrayList. The next
	 * showMessage rebinds to mMessageList.
	 */
	private void newAdapter() {
		if (!mMessageList.isEmpty()) {
			mMessageList.clear();
		}
		mChatAdapter = new ChatAdapter(PrivateChatActivity.this, new ArrayList<ChatModel>());
		messagesContainer.setAdapter(mChatAdapter);
	}

	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		// Example: a 1080 x 1920 display gives a menu width of 1080 * 2 / 3 = 720 and an emoji
		// height of round(1920 * 0.48) = round(921.6) = 922 pixels.
		int heightMe = display.getHeight();
		int widthMe = display.getWidth();
		SLIDINGMENU_WIDTH = widthMe * 2 / 3;
		EMOJI_VISIBLE = (int) Math.round(heightMe * 0.48);
	}

	private void initSound() {
		try {
			// Failure to load the sound assets only shows a dialog, and the screen carries on.
			SoundPlayer.initialize(getAssets());
		} catch (IOException e) {
			DialogUtil.show(this, getString(R.string.cannot_load_sounds) + "\n" + e.toString());
		}
	}

	private void initToolbar() {
		Toolbar tbChat = (Toolbar) findViewById(R.id.tbChat);
		setSupportActionBar(tbChat);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView toolbarTitle = (TextView) tbChat.findViewById(R.id.toolbar_title);
		// The title font is loaded from the app's assets by path. setDisplayHomeAsUpEnabled above
		// is what makes android.R.id.home reach onOptionsItemSelected.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/de_borstel.otf");
		toolbarTitle.setTypeface(myTypeface);
	}

	private void setEmojiVisibility(int height) {
		// Shows or hides the panel by giving it a new height instead of changing its visibility.
		// mHeight records that height for the other handlers.
		mHeight = height;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, height);
		// Pins the panel to the bottom of the parent RelativeLayout, so a new height grows it
		// upward from the bottom edge.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		emojicons_container.setLayoutParams(params);

		// Only a height of exactly 0 shows the inactive icon, and every other height shows the
		// active one.
		if (height == 0) {
			mIvOpenSmile.setImageResource(R.drawable.ic_smile_inactive);
		} else {
			mIvOpenSmile.setImageResource(R.drawable.ic_smile_active);
		}
	}

	private void initViews() {
		emojicons_container = findViewById(R.id.emojicons_conteiner);
		final View activityRootView = findViewById(R.id.chat_root);
		// Guesses whether the keyboard is shown from how much of the root view the visible frame
		// covers. Example: root height 1920 and a visible frame from 0 to 820 give 1920 - 820 =
		// 1100, which is above 500, so the keyboard counts as up.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);
						int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
						// A difference of exactly 500 matches neither branch and leaves the flag
						// as it was.
						if (heightDiff > 500) {
							mKeyboardInFocus = true;
						} else if (heightDiff < 500) {
							mKeyboardInFocus = false;
						}
					}
				});
		mImage = (ImageViewTouch) findViewById(R.id.imageViewTouch);
		// Zoomed images fit the screen, and double tap is off, so zoom is by pinch only.
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		mImage.setDoubleTapEnabled(false);
		mEtTextEditor = (EmojiconEditText) findViewById(R.id.etTextEditor);
		tvCompanionName = (TextView) findViewById(R.id.tvCompanionName);

		messagesContainer = (ListView) findViewById(R.id.lvChatField);
		mIvSendMessage = (ImageView) findViewById(R.id.ivSendMessage);
		// The send icon starts inactive. The TextWatcher in initListeners switches it once there
		// is non-blank text.
		mIvSendMessage.setImageResource(R.drawable.ic_send_inactive);
		mIvOpenSmile = (ImageView) findViewById(R.id.ivOpenSmile);
		// Must follow the mIvOpenSmile lookup because setEmojiVisibility sets that view's icon. It
		// starts the panel at height 0.
		newAdapter();
		setEmojiVisibility(EMOJI_GONE);

	}

	private void initListeners() {
		// Makes this activity the socket's single event listener, so server events arrive in
		// onMessageReceive, onCompanionChange and onConnectionLost.
		mWsc.setOnEventListener(this);
		mEtTextEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEmojiVisibility(EMOJI_GONE);

			}
		});
		// Either way the flag ends up false here. Gaining focus also hides the emoji panel, and
		// the layout listener sets the flag true once the keyboard actually shrinks the visible
		// frame.
		mEtTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mKeyboardInFocus = hasFocus;
				if (hasFocus) {
					setEmojiVisibility(EMOJI_GONE);
					mKeyboardInFocus = false;
				}
			}
		});
		// Focus moving to the message list collapses an open emoji panel and closes the keyboard.
		messagesContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (emojicons_container.getLayoutParams().height == EMOJI_VISIBLE) {
					setEmojiVisibility(EMOJI_GONE);
				}
				if (mKeyboardInFocus) {
					KeyboardUtil.closeKeyboard(PrivateChatActivity.this);
				}
			}
		});

		// Picks a menu from two tests: whether the text contains "-filename", which marks an image
		// message, and whether the sender shown matches the user's real name. Own items also offer
		// delete, and image items offer save and zoom.
		messagesContainer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				TextView sndr = (TextView) view.findViewById(R.id.txtSender);
				final TextView msg = (TextView) view.findViewById(R.id.txtMessage);
				// Text lines: the first choice copies the text into the editor with the cursor at
				// the end, and the second, offered only to the owner, deletes the message.
				if (!msg.getText().toString().contains("-filename")) {
					// The sender's name is compared with Util.getRealUserName of User.USER_NAME,
					// which is the same form that onMessageReceive stores as the sender.
					if (TextUtils.equals(sndr.getText().toString(), Util.getRealUserName(User.USER_NAME))) {
						mUtil.initVibro();
						CharSequence[] itemsArray = getResources().getStringArray(R.array.dlg_attach_owner_msg_array);
						DialogUtil.createSingleChoiceItemsDialog(PrivateChatActivity.this, null, itemsArray, -1,
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which,
															   CharSequence text) {
										final String messageText = msg.getText().toString();
										switch (which) {
											case 0:
												Util.placeCursorToEnd(mEtTextEditor, messageText);
												break;
											case 1:
												// Only asks the server to delete the message by its
												// unique id. The line leaves mMessageList only when
												// the REMOVE_THIS_MSG event comes back.
												mWsc.removeMsg(mMessageList.get(position).getUnique());
												break;
										}
										return false;
									}
								}, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
								null, null, null).show();
					}else if (!TextUtils.equals(sndr.getText().toString(), "")) {
						// An empty sender marks the system lines added in onMessageReceive, and
						// those get no menu at all.
						mUtil.initVibro();
						CharSequence[] itemsArray = getResources().getStringArray(R.array.dlg_attach_private_companion_msg_array);
						DialogUtil.createSingleChoiceItemsDialog(PrivateChatActivity.this, null, itemsArray, -1,
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which,
															   CharSequence text) {
										final String messageText = msg.getText().toString();
										switch (which) {
											case 0:
												Util.placeCursorToEnd(mEtTextEditor, messageText);
												break;
										}
										return false;
									}
								}, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
								null, null, null).show();
					}
				} else {
					// For image messages, the message text is handed to ImageDownloader as the URL
					// to fetch.
					mUtil.initVibro();
					if (TextUtils.equals(sndr.getText().toString(), Util.getRealUserName(User.USER_NAME))) {
						CharSequence[] itemsArray = getResources().getStringArray(R.array.dlg_attach_owner_img_array);
						DialogUtil.createSingleChoiceItemsDialog(PrivateChatActivity.this, null, itemsArray, -1,
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which,
															   CharSequence text) {
										final String messageText = msg.getText().toString();
										switch (which) {
											case 0:
												// Saving needs write access to external storage, so
												// the download starts only after TedPermission
												// reports the permission granted.
												new TedPermission(PrivateChatActivity.this).setPermissionListener(new PermissionListener() {
													@Override
													public void onPermissionGranted() {
														new ImageDownloader(SAVE).execute(messageText);
													}

													@Override
													public void onPermissionDenied(ArrayList<String> arrayList) {
														DialogUtil.show(PrivateChatActivity.this, getString(R.string.permission_was_denied));
													}
												})
														.setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
														.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
														.check();

												break;
											case 1:
												// INCREASE downloads the image and shows it in the
												// zoomable view, which Back then hides.
												new ImageDownloader(INCREASE).execute(messageText);
												break;
											case 2:
												mWsc.removeMsg(mMessageList.get(position).getUnique());
												break;
										}
										return false;
									}
								}, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
								null, null, null).show();
					} else {
						CharSequence[] itemsArray = getResources().getStringArray(R.array.dlg_attach_companion_img_array);
						DialogUtil.createSingleChoiceItemsDialog(PrivateChatActivity.this, null, itemsArray, -1,
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which,
															   CharSequence text) {
										final String messageText = msg.getText().toString();
										switch (which) {
											case 0:
												new TedPermission(PrivateChatActivity.this).setPermissionListener(new PermissionListener() {
													@Override
													public void onPermissionGranted() {
														new ImageDownloader(SAVE).execute(messageText);
													}

													@Override
													public void onPermissionDenied(ArrayList<String> arrayList) {
														DialogUtil.show(PrivateChatActivity.this, getString(R.string.permission_was_denied));
													}
												})
														.setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
														.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
														.check();
												break;
											case 1:
												new ImageDownloader(INCREASE).execute(messageText);
												break;
										}
										return false;
									}
								}, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
								null, null, null).show();
					}
				}
				// Returning false leaves the long press unconsumed, so the list does its normal
				// handling after the dialog is shown.
				return false;
			}
		});
		mIvOpenSmile.setOnClickListener(this);
		mIvSendMessage.setOnClickListener(this);
		// Only afterTextChanged does anything. It keeps the send button in step with whether the
		// editor holds non-blank text.
		mEtTextEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or space-only text makes the button unclickable, so onClick cannot send
				// it.
				if (s.toString().trim().length() > 0) {
					mIvSendMessage.setClickable(true);
					mIvSendMessage.setImageResource(R.drawable.ic_send_active);
				} else {
					mIvSendMessage.setClickable(false);
					mIvSendMessage.setImageResource(R.drawable.ic_send_inactive);
				}
			}
		});
	}

	// Right sliding menu initialization
	private void initRightSlideMenu() {
		// The menu slides in from the right, can be dragged only from the screen margin, and dims
		// the content by 0.35 while open.
		mSligingMenu = new SlidingMenu(this);
		mSligingMenu.setMode(SlidingMenu.RIGHT);
		mSligingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The width computed in getScreenSize, two thirds of the screen, is passed as the behind
		// offset.
		mSligingMenu.setBehindOffset(SLIDINGMENU_WIDTH);
		mSligingMenu.setFadeDegree(0.35f);
		mSligingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// setSoundRightMenu looks up views inside this menu layout, so it must run after setMenu.
		mSligingMenu.setMenu(R.layout.menu_private_chat);
		setSoundRightMenu();
	}

	private void setSoundRightMenu() {
		TextView tvSound = (TextView) mSligingMenu.findViewById(R.id.tvSound);
		ImageView ivSound = (ImageView) mSligingMenu.findViewById(R.id.ivSound);

		// Sound on gets the active icon with the turn_sound_on text, and sound off gets the
		// inactive icon with turn_sound_off.
		if (mSoundOn) {
			ivSound.setImageResource(R.drawable.ic_sound_active);
			tvSound.setText(R.string.turn_sound_on);
		} else {
			ivSound.setImageResource(R.drawable.ic_sound_inactive);
			tvSound.setText(R.string.turn_sound_off);
		}
	}

	private void initSlideMenuListeners() {
		// Every menu item first slides the content back and then acts, so a dialog never opens
		// under the open menu.
		mSligingMenu.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				initPopupWindow(DELETE_HISTORY);
			}
		});

		mSligingMenu.findViewById(R.id.ivSound).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				// The new value is only in memory until onPause or the home button stores it.
				mSoundOn = !mSoundOn;
				setSoundRightMenu();
			}
		});

		mSligingMenu.findViewById(R.id.ivAttachFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				initPopupWindow(ATTACH_IMAGE);
			}
		});

		mSligingMenu.findViewById(R.id.ivSaveChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				initPopupWindow(SAVE_HISTORY);
			}
		});

		mSligingMenu.findViewById(R.id.ivShareChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				// Shares a plain-text invitation made of the share text followed by this app's
				// package name, through the system chooser.
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getPackageName()), getString(R.string.share_name)));
			}
		});

		mSligingMenu.findViewById(R.id.ivComplainUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSligingMenu.showContent();
				initPopupWindow(COMPLAIN_COMPANION);
			}
		});
	}

	// Get sound preferences from memory
	private void restoreSoundFromMemory() {
		// Without a stored value, sound starts off.
		mSoundOn = PrefsHelper.getPrefsHelper().getPref("sound", false);
	}

	@Override
	public void onMessageReceive(final String msg, final String name, final String system, final String unique, final boolean incoming, final boolean reg) {
		// After DISABLE_USER has removed the user, every event is ignored, including the sound.
		if (!isRemoved) {
			// Sound is tried before the system type is checked, so it applies to every kind of
			// event.
			playSoundForMessage(incoming);
			// Remove this message
			if (TextUtils.equals(system, "REMOVE_THIS_MSG")) {
				// For REMOVE_THIS_MSG, msg carries the unique id of the message to drop, and every
				// entry with that id is removed through the iterator.
				Iterator<ChatModel> i = mMessageList.listIterator();
				while (i.hasNext()) {
					while (i.hasNext()) {
						String msgUnique = i.next().getUnique();
						if (TextUtils.equals(msgUnique, msg)) {
							i.remove();
						}
					}
				}
				// Rebinds a new adapter over the changed list without scrolling. A note is raised
				// only when someone else deleted the message.
				mChatAdapter = new ChatAdapter(PrivateChatActivity.this, mMessageList);
				messagesContainer.setAdapter(mChatAdapter);
				if (!TextUtils.equals(name, User.USER_NAME)) {
					showNote(getString(R.string.companion_deleted_message), name);
				}
				// If companion left chat
			} else if (TextUtils.equals(system, "LEFT_CHAT")) {
				// The leave notice is added with an empty sender, which makes it a system line
				// with no long-press menu.
				mMessageList.add(new ChatModel(msg, "", system, unique, Calendar.getInstance().getTime(), incoming, reg));
				showMessage(mMessageList);
				if (!TextUtils.equals(name, User.USER_NAME)) {
					// Example: with 6 lines in the list and a companion name still shown, the
					// NEW_CHAT dialog is offered. With 5 or fewer lines, or nobody shown, the name
					// is reset without asking.
					if ((mMessageList.size() > 5) && !TextUtils.equals(tvCompanionName.getText().toString(), getString(R.string.nobody_in_chat))) {
						initPopupWindow(NEW_CHAT);
					}
					tvCompanionName.setText(R.string.nobody_in_chat);
					showNote(getString(R.string.companion_left_chat), name);
				}
				// If user was removed from chat after a complaint
			} else if (TextUtils.equals(system, "DISABLE_USER")) {
				// Handled only when the event names someone other than this user. The app then
				// leaves the chat, shows the QUIT dialog, unbinds the list and sets isRemoved.
				if (!TextUtils.equals(name, User.USER_NAME)) {
					mWsc.leaveChat(getString(R.string.i_left_chat));
					initPopupWindow(QUIT);
					messagesContainer.setAdapter(null);
					isRemoved = true;
				}
				// If user entered the room
			} else if (TextUtils.equals(system, "ENTER_CHAT")) {
				// Save nickname to pref
				if (User.USER_NAME.length() > 0) {
					// Keeps the stripped login so that onResume, onCompanionChange and newChat can
					// reconnect without the welcome screen.
					storeToMemory("login", Util.getRealUserName(User.USER_NAME));
				}
				// When this user entered, showUserMy fills the companion field, using
				// nobody_in_chat as its empty text, and a "searching" line is added.
				if (TextUtils.equals(name, User.USER_NAME)) {
					mWsc.showUserMy(tvCompanionName, getString(R.string.nobody_in_chat), this.getClass().getSimpleName());
					mMessageList.add(new ChatModel(Util.getRealUserName(name)
							+ getString(R.string.you_are_in_chat_now_search_for_companion), "", system, unique, Calendar.getInstance().getTime(), incoming, reg));
					// After 2 seconds, if the companion field then holds a real name, a "companion
					// is here" line is added and shown.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.equals(tvCompanionName.getText().toString(), getString(R.string.nobody_in_chat)) &&
									tvCompanionName.getText().toString().length() > 0) {
								// incoming is flipped so this line is shown as coming from the
								// other side.
								mMessageList.add(new ChatModel(tvCompanionName.getText().toString() + getString(R.string.in_chat_now_you_can_start_chatting), "", system, unique, Calendar.getInstance().getTime(), !incoming, reg));
								showMessage(mMessageList);
							}
						}
					}, 2000);
				} else {
					// When the companion entered, their name goes into the field and a line and a
					// note announce them.
					mWsc.showUserCompanion(tvCompanionName, this.getClass().getSimpleName());
					mMessageList.add(new ChatModel(Util.getRealUserName(name) + getString(R.string.in_chat_now_you_can_start_chatting), "", system, unique, Calendar.getInstance().getTime(), incoming, reg));
					showNote(Util.getRealUserName(name) + getString(R.string.in_chat_now_you_can_start_chatting), name);
				}
				// Just show message
				showMessage(mMessageList);
			} else {
				// Ordinary chat message, stored with the sender's real name. Only messages from
				// others raise a note.
				mMessageList.add(new ChatModel(msg, Util.getRealUserName(name), system, unique, Calendar.getInstance().getTime(), incoming, reg));
				showMessage(mMessageList);
				if (!TextUtils.equals(name, User.USER_NAME)) {
					showNote(msg, name);
				}
				// If no companion is shown, a "not delivered" line follows, with incoming flipped
				// so it is shown as coming from the other side.
				if (TextUtils.equals(tvCompanionName.getText().toString(), getString(R.string.nobody_in_chat))) {
					mMessageList.add(new ChatModel(getString(R.string.message_not_delivered_companion_is_absent), "", system, unique, Calendar.getInstance().getTime(), !incoming, reg));
					showMessage(mMessageList);
				}
			}
		}
	}

	/**
	 * Debug logging through L, used for upload responses.
	 */
	private static void log(Object o) {
		L.d(o);
	}

	@Override
	public void onCompanionChange(final String room) {
		Handler h = new Handler();
		// "NO_ROOM_FOUND" only shows a dialog and keeps the current chat.
		if (TextUtils.equals(room, "NO_ROOM_FOUND")) {
			DialogUtil.show(this, getString(R.string.there_no_free_companion));
		} else {
			mWsc.leaveChat(getString(R.string.i_left_chat));
			// Leaves the current chat, then after 1.5 seconds clears the list and rejoins the
			// given room with the stored login. Without a stored login, it never reconnects.
			h.postDelayed(new Runnable() {
				public void run() {
					newAdapter();
					if (PrefsHelper.getPrefsHelper().isPrefExists("login")) {
						String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
						mWsc.connectSocket(login, "", room);
					}
				}
			}, 1500);
		}
	}

	@Override
	public void onConnectionLost() {
		// Only informs the user. Reconnecting is left to onResume.
		DialogUtil.show(this, getString(R.string.connection_lost));
	}

	private void newChat() {
		// Leaves, then after 1.5 seconds clears the list and reconnects with an empty room. It
		// prefers the live user name, then the stored login, and otherwise returns to
		// WelcomeActivity.
		Handler h = new Handler();
		mWsc.leaveChat(getString(R.string.i_left_chat));
		h.postDelayed(new Runnable() {
			public void run() {
				newAdapter();
				// A null name goes straight to WelcomeActivity, and an empty name falls back to
				// the stored login.
				if (User.USER_NAME == null) {
					startWelcome();
				} else {
					if (User.USER_NAME.length() != 0) {
						mWsc.connectSocket(Util.getRealUserName(User.USER_NAME), "", "");
					} else if (PrefsHelper.getPrefsHelper().isPrefExists("login")) {
						String login = (String) PrefsHelper.getPrefsHelper().getPref("login");
						mWsc.connectSocket(login, "", "");
					} else {
						DialogUtil.show(PrivateChatActivity.this, getString(R.string.connection_lost));
						startWelcome();
					}
				}
			}
		}, 1500);
	}

	private void showMessage(List<ChatModel> messages) {
		// A new adapter is built on every call. The ListView therefore reloads the whole list each
		// time before scrolling to the end.
		mChatAdapter = new ChatAdapter(this, messages);
		messagesContainer.setAdapter(mChatAdapter);
		scrollDown();

	}

	private void scrollDown() {
		// Selects the last row. On an empty list this passes -1.
		messagesContainer.setSelection(messagesContainer.getCount() - 1);
	}

	private void storeToMemory(String key, Object value) {
		// Every preference this screen writes goes through here: sound and login.
		PrefsHelper.getPrefsHelper().savePref(key, value);
	}

	private void playSoundForMessage(boolean incoming) {
		// Plays only when sound is on and the flag passed in is false.
		if (mSoundOn) {
			if (!incoming) SoundPlayer.playIncomingSound();
		}
	}

	private void initPopupWindow(int actionId) {
		// The flag is set before the dialog is built, and most button callbacks clear it.
		// Meanwhile any second request, such as a LEFT_CHAT event while a dialog is up, is
		// dropped.
		if (!isDialog) {
			isDialog = true;
			switch (actionId) {
				// Both buttons start a new chat. Save first writes the history to a file when
				// there is at least one line, and otherwise shows a notice.
				case NEW_CHAT:
					DialogUtil.createBasicDialog(this, null, getString(R.string.companion_left_chat),
							false, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									newChat();
								}
							}, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									if (mMessageList.size() > 0) {
										mUtil.writeStringAsFile(mMessageList);
									} else {
										DialogUtil.show(PrivateChatActivity.this, getString(R.string.there_is_no_messages_in_chat));
									}
									newChat();
								}
							}, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(R.string.new_chat), getString(R.string.save_chat), null).show();
					break;
				// OK asks the server for another companion, and the answer comes back through
				// onCompanionChange.
				case NEW_COMPANION:
					DialogUtil.createBasicDialog(this, null, getString(R.string.are_you_sure_want_to_change_companion), false,
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									mWsc.findCompanion();
								}
							}, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
								}
							}, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(android.R.string.ok), getString(android.R.string.cancel), null).show();
					break;
				// Choice 0 opens the camera and choice 1 opens the gallery. The result comes back
				// to onActivityResult.
				case ATTACH_IMAGE:
					CharSequence[] itemsArray = getResources().getStringArray(R.array.dlg_attach_types_array);
					DialogUtil.createSingleChoiceItemsDialog(this, null, itemsArray, -1,
							new MaterialDialog.ListCallbackSingleChoice() {
								@Override
								public boolean onSelection(MaterialDialog dialog, View itemView, int which,
														   CharSequence text) {
									switch (which) {
										case 0:
											// Below Android M, permissions are granted at install,
											// so the camera opens directly. From M on, camera and
											// storage access are checked at runtime first.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
												// Open's camera
												EasyImage.openCamera(PrivateChatActivity.this, 1);
											} else {
												new TedPermission(PrivateChatActivity.this)
														.setPermissionListener(new PermissionListener() {
															@Override
															public void onPermissionGranted() {
																// Open's camera
																EasyImage.openCamera(PrivateChatActivity.this, 1);
															}

															@Override
															public void onPermissionDenied(ArrayList<String> arrayList) {
																DialogUtil.show(PrivateChatActivity.this, getString(R.string.permission_was_denied));
															}
														})
														.setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
														.setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
														.check();
											}
											break;
										case 1:
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
												// Open and pick's picture from gallery
												EasyImage.openGallery(PrivateChatActivity.this, 2);
											} else {
												new TedPermission(PrivateChatActivity.this)
														.setPermissionListener(new PermissionListener() {
															@Override
															public void onPermissionGranted() {
																// Open and pick's picture from gallery
																EasyImage.openGallery(PrivateChatActivity.this, 2);
															}

															@Override
															public void onPermissionDenied(ArrayList<String> arrayList) {
																DialogUtil.show(PrivateChatActivity.this, getString(R.string.permission_was_denied));
															}
														})
														.setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
														.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
														.check();
											}
											break;
									}
									// The flag is cleared as soon as a choice is made. The dismiss
									// listener also clears it when the list is closed without a
									// choice.
									isDialog = false;
									return false;
								}
							}, null, null, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							isDialog = false;
						}
					}, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, null, null, null).show();
					break;
				// Saving needs storage permission and at least one line. Otherwise the user sees
				// the denied or empty notice instead.
				case SAVE_HISTORY:
					DialogUtil.createBasicDialog(this, null, getString(R.string.history_would_be_save_to_phone_memory), false,
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									if (mMessageList.size() > 0) {
										new TedPermission(PrivateChatActivity.this)
												.setPermissionListener(new PermissionListener() {
													@Override
													public void onPermissionGranted() {
														mUtil.writeStringAsFile(mMessageList);
													}

													@Override
													public void onPermissionDenied(ArrayList<String> arrayList) {
														DialogUtil.show(PrivateChatActivity.this, getString(R.string.permission_was_denied));
													}
												})
												.setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
												.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
												.check();
									} else {
										DialogUtil.show(PrivateChatActivity.this, getString(R.string.there_is_no_messages_in_chat));
									}
								}
							}, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
								}
							}, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(R.string.save), getString(android.R.string.cancel), null).show();
					break;
				// Clears only this device's list and adapter. Nothing is sent to the server.
				case DELETE_HISTORY:
					DialogUtil.createBasicDialog(this, null, getString(R.string.history_would_be_deleted_are_you_sure), false,
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									newAdapter();
								}
							}, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
								}
							}, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(android.R.string.ok), getString(android.R.string.cancel), null).show();
					break;
				// OK sends a complaint about the companion over the socket.
				case COMPLAIN_COMPANION:
					DialogUtil.createBasicDialog(this, null, getString(R.string.your_companion_would_be_removed_from_room), false,
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
									mWsc.complainCompanion();
								}
							}, new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									isDialog = false;
								}
							}, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(android.R.string.ok), getString(android.R.string.cancel), null).show();
					break;
				// This dialog has no cancel button and does not clear isDialog. OK returns to
				// WelcomeActivity, which also finishes this screen.
				case QUIT:
					DialogUtil.createBasicDialog(this, null, getString(R.string.complain_from_companion_you_would_removed_from_chat), false,
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									startWelcome();
								}
							}, null, null, null, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary,
							getString(android.R.string.ok), null, null).show();
					break;
			}
		}
	}

	private void showNote(String note, String name) {
		// Notes are raised only while showNote is true, that is, after onPause.
		if (showNote) {
			mUtil.initNote(note, Util.getRealUserName(name));
		}
	}

	private void requestImageAction(int action, String stringImage) {
		// Builds a Retrofit client for Config.URL_SERVER with full request logging. The room comes
		// from the stored "room" preference.
		RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.URL_SERVER).setLogLevel(RestAdapter.LogLevel.FULL).build();
		String room = (String) PrefsHelper.getPrefsHelper().getPref("room");
		MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
		multipartTypedOutput.addPart("topic", new TypedString(room));
		multipartTypedOutput.addPart("image", new TypedFile("multipart/form-data", new File(stringImage)));
		ApiProvider apiProvider = adapter.create(ApiProvider.class);
		switch (action) {
			case POST_IMAGE:
				// A "SEND" dialog is shown, then the file at stringImage is posted to the room.
				DialogUtil.show(PrivateChatActivity.this, "SEND");
				apiProvider.postImage(room, new TypedFile("multipart/form-data", new File(stringImage)), new Callback<Response>() {
					@Override
					public void success(Response imageResponse, Response response) {
						log(JsonUtil.getStringFromRetrofitResponse(imageResponse));
						try {
							// The first line of the server's reply is sent over the socket as a
							// chat message. A read failure shows an error dialog instead.
							BufferedReader reader = new BufferedReader(new InputStreamReader(imageResponse.getBody().in()));
							String line = reader.readLine();
							reader.close();
							mWsc.sendMsg(line);
						} catch (IOException e) {
							e.printStackTrace();
							DialogUtil.show(PrivateChatActivity.this, getString(R.string.error_try_again));
						}
					}

					@Override
					public void failure(RetrofitError error) {
						DialogUtil.show(PrivateChatActivity.this, error.getMessage() + "\n" + getString(R.string.error_try_again));
					}
				});
				break;
			// Sends a delete request for the room's image. Both callbacks ignore the outcome.
			case DELETE_IMAGE:
				apiProvider.deleteImage(room, new Callback<Response>() {
					@Override
					public void success(Response imageResponse, Response response) {

					}

					@Override
					public void failure(RetrofitError error) {

					}
				});
				break;
		}
	}

	/**
	 * Fetches a bitmap from a URL off the main thread. Depending on the action it then saves the
	 * bitmap or shows it zoomed.
	 */
	private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

		int action;

		public ImageDownloader(int action) {
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The wait dialog is shown on the main thread before the download starts.
			DialogUtil.show(PrivateChatActivity.this, getString(R.string.please_wait));
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the message text used as the image URL.
			return mUtil.getBitmapFromURL(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// SAVE stores the bitmap through Util. INCREASE shows it in the zoom view, with null
			// and -1 passed for matrix and minimum zoom and 8f as the maximum zoom.
			switch (action) {
				case SAVE:
					mUtil.saveBitmap(result);
					break;
				case INCREASE:
					mImage.setVisibility(View.VISIBLE);
					mImage.setImageBitmap(result, null, -1, 8f);
					break;
			}
		}
	}

	private void startWelcome() {
		// Finishing right after the start keeps this screen off the back stack.
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}
}
