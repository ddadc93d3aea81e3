/*
 * Started service that keeps an Autobahn WAMP connection to the chat server and turns incoming
 * intents into chat actions. onStartCommand runs the first branch whose extra is present. Each
 * action publishes to the current room topic or calls a server RPC when connected; otherwise it
 * calls connectSocket with the stored login. connectSocket picks a nickname and opens the socket.
 * On open, the client either enters a server-given room directly or asks to replace the topic
 * first; enterChat then fetches the topic, stores it, sets the nickname and subscribes. Results go
 * back to the UI as broadcasts with the actions "login" and "chat".
 */
package com.garvilio.skychat.skychatapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.util.Consts;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.User;
import com.garvilio.skychat.skychatapp.util.L;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;
import com.garvilio.skychat.skychatapp.util.Util;

import de.tavendo.autobahn.Autobahn;
import de.tavendo.autobahn.AutobahnConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class ChatService extends Service {

	private static int mHeartbeat = Consts.SECOND * 10;
	/**
	 * Replaced by a fresh connection on every connectSocket call, so later isConnected checks see
	 * only the newest one.
	 */
	private AutobahnConnection mClient = new AutobahnConnection();
	private Random mRng = new Random();
	/**
	 * Stays empty until enterChat receives the topic; getRoom falls back to the stored "room"
	 * pref.
	 */
	private String room = "";

	private String myNickname;
	// a message sent while disconnected, published once the room is joined again
	private String[] pendingMsg;

	/**
	 * Branch order matters: ws_connect is tested first, so an intent that also carries ws_nick,
	 * ws_gender and ws_room connects, and those three branches only log when they arrive without
	 * ws_connect.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
			if (intent.hasExtra("ws_connect")) {
				String nick = intent.getStringExtra("ws_nick");
				String gender = intent.getStringExtra("ws_gender");
				String room = intent.getStringExtra("ws_room");
				connectSocket(nick, gender, room);
			}
            else if (intent.hasExtra("ws_leave")) {
				String msgToLeave = intent.getStringExtra("ws_leave");
				leaveChat(msgToLeave);
				log("WS_LEAVE_CHAT");
			} else if (intent.hasExtra("ws_send_msg")) {
				String msgToSend = intent.getStringExtra("ws_send_msg");
				sendMsg(msgToSend);
				log("WS_SEND_MSG");
			} else if (intent.hasExtra("ws_remove_msg")) {
				String msgToRemove = intent.getStringExtra("ws_remove_msg");
				removeMsg(msgToRemove);
				log("WS_REMOVE_MSG");
			} else if (intent.hasExtra("ws_find_companion")) {
				findCompanion();
				log("WS_FIND_COMPANION");
			} else if (intent.hasExtra("ws_complain_companion")) {
				complainCompanion();
				log("WS_COMPLAIN_COMPANION");
			} else if (intent.hasExtra("ws_show_companion")) {
				showUserCompanion();
				log("WS_SHOW_COMPANION");
			} else if (intent.hasExtra("ws_show_my")) {
                String nobodyText = intent.getStringExtra("ws_show_my");
				showUserMy(nobodyText);
				log("WS_SHOW_MY");
			} else if (intent.hasExtra("ws_nick")) {
				// nothing
                log("WS_CHAT_NICK");
			} else if (intent.hasExtra("ws_gender") ) {
				// nothing
                log("WS_CHAT_GENDER");
			} else if (intent.hasExtra("ws_room") ) {
				// nothing
                log("WS_CHAT_ROOM");
			}

		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// new intents are pending.
		return START_NOT_STICKY;
	}
	
	public void leaveChat(String leftChatText) {
		// Every published payload is a three-element array: text, message type, and a reg flag (""
		// here).
		String[] arr = {leftChatText, "LEFT_CHAT", ""};
	    if (mClient.isConnected()){
	    	mClient.publish(getRoom(), arr);
			mClient.call("chat/user_disconnect", Object.class, new Autobahn.CallHandler() {
				@Override
				public void onResult(Object result) {
				}
				@Override
				public void onError(String errorUri, String errorDesc) {
				}
			});
		} else {
			// When disconnected the leave notice is not kept, unlike sendMsg; the service only
			// reconnects to the same room.
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void sendMsg(String msg) {
		String[] arr;
		// The third element becomes "true" when a uid pref exists; initMsgListener reads it back
		// from the event's "reg" key.
		if (PrefsHelper.getPrefsHelper().isPrefExists("uid"))
		{
			arr = new String[] {msg, "MSG", "true"};
		} else {
			arr = new String[] {msg, "MSG", ""};
		}
		
		if (mClient.isConnected())
			mClient.publish(getRoom(), arr);
		else {
			// Only one message is held; a second send before the room is joined again replaces the
			// first.
			pendingMsg = arr;
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void removeMsg(String msg) {
		String[] arr = {msg, "REMOVE_THIS_MSG", ""};
		if (mClient.isConnected())
			mClient.publish(getRoom(), arr);
		else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void findCompanion() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("lastTopic", getRoom());
        if (mClient.isConnected()){
            mClient.call("chat/find_other", Object.class, new Autobahn.CallHandler() {

                @Override
                public void onResult(Object result) {
                    // The result prints like "[12345]", so the brackets are stripped to give
                    // "12345". The NO_ROOM_FOUND test compares the unstripped form.
                    String room = result.toString().substring(1, result.toString().length() - 1);
                    if (TextUtils.equals(result.toString(), "[NO_ROOM_FOUND]")) {
                        sendNewCompanion("NO_ROOM_FOUND");
                    } else
                        sendNewCompanion(room);
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                    // An RPC error is reported to the UI the same way as finding no room.
                    sendNewCompanion("NO_ROOM_FOUND");
                }
            }, map);
		} else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void complainCompanion() {
		String[] arr = {Consts.EMPTY_STRING, "DISABLE_USER", ""};
		if (mClient.isConnected()){
			mClient.publish(getRoom(), arr);
		} else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void showUserCompanion() {
        if (mClient.isConnected()){
			mClient.call("chat/current_users", Object.class, new Autobahn.CallHandler() {
				@Override
				public void onResult(Object result) {
                    // Index 1 of the current_users list is taken as the companion, and nothing is
                    // broadcast when the list has fewer than two entries.
                    ArrayList companionsArr = (ArrayList) result;
					if (companionsArr.size() > 1) {
						sendCompanionName(Util.getRealUserName("" + companionsArr.get(1)));
					}
				}
				@Override
				public void onError(String errorUri, String errorDesc) { }
			});
		} else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	public void showUserMy(final String nobodyText) {
		if (mClient.isConnected()){
			mClient.call("chat/current_users", Object.class, new Autobahn.CallHandler() {
				@Override
				public void onResult(Object result) {
                    ArrayList companionsArr = (ArrayList) result;
					// Shows entry 0 only when the list has at least two entries and entry 0 is
					// non-empty; otherwise the caller's nobodyText is sent.
					if(companionsArr.size() > 1 && !TextUtils.equals(companionsArr.get(0).toString(), "")) {
						sendCompanionName(Util.getRealUserName("" + companionsArr.get(0)));
					} else {
						sendCompanionName(nobodyText);
					}
				}
				@Override
				public void onError(String errorUri, String errorDesc) { }
			});
		} else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}

	public void connectSocket(final String nick, final String gender, final String room){

		// An empty nick picks a random name from the array for the gender: "" uses the mixed list,
		// and "male" and "female" their own lists. Any other gender leaves myNickname as it was.
		if (TextUtils.equals(nick, ""))
		{
			if (TextUtils.equals(gender, "")) {

				String[] names = getResources().getStringArray(R.array.random_names_array);
				myNickname = names[mRng.nextInt(names.length)];

			} else if (TextUtils.equals(gender, "male")) {
				String[] namesBoy = getResources().getStringArray(R.array.random_names_boy_array);
				myNickname = namesBoy[mRng.nextInt(namesBoy.length)];
			} else if (TextUtils.equals(gender, "female"))
			{
				String[] namesGirl = getResources().getStringArray(R.array.random_names_girl_array);
				myNickname = namesGirl[mRng.nextInt(namesGirl.length)];
			}
		} else {
			myNickname = nick;
		}

		mClient = new AutobahnConnection();

		mClient.connect(Config.wsUriPrivate, new Autobahn.SessionHandler() {
			@Override
			public void onOpen() {
				// Appends a five-digit number, so "Anna" could become "Anna20042".
				String username = myNickname + generateUniqueNumber();
				// Only the no-room path broadcasts connected=true; the given-room path goes
				// through replaceRoom first.
				if (TextUtils.equals(room, ""))
				{
					sendResponceConnected(true);
					enterChat(username);
				} else {
					replaceRoom(username, room);
				}

				// initMsgListener compares senders against this full name. The login pref keeps
				// the bare nickname that the reconnect paths pass back in.
				User.USER_NAME = username;
				User.USER_GENDER = gender;
				PrefsHelper.getPrefsHelper().savePref("login", myNickname);
			}
			@Override
			public void onClose(int i, String s) {
				// Any close, including a failed connect, is broadcast as connected=false.
				sendResponceConnected(false);
				log("onClose");
			}

		});
	}

	/**
	 * setRoom must run before initMsgListener, because the subscription uses getRoom.
	 */
	private void enterChat(final String myName) {
		if (mClient.isConnected()) {
			mClient.call("chat/get_topic", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    String src = getNumber(result.toString());
                    setRoom(src);
                    setNickName(myName);
                    initMsgListener();
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                    sendResponceConnected(false);
                }
            });
        }
    }

	private void replaceRoom(final String myName, final String room) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("topic", room);
		if (mClient.isConnected()) {
			// Every outcome, whether true, other or error, continues to enterChat, so the final
			// room always comes from get_topic.
			mClient.call("chat/replace_topic", Object.class, new Autobahn.CallHandler() {
				@Override
				public void onResult(Object result) {
					// TODO check result
					if (TextUtils.equals(result.toString(), "[true]"))
					{
						enterChat(myName);
					} else {
						//TODO Check error
						enterChat(myName);
					}

				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					enterChat(myName);
				}
			}, map);
		}
	}

	/**
	 * Drops the first and last characters: "[42]" gives "42". Input shorter than two characters
	 * throws StringIndexOutOfBoundsException.
	 */
	private String getNumber(String src) {
		return src.substring(1, src.length() - 1);
	}

	private void setRoom(String room) {
		this.room = room;
		// Persisted so that getRoom still finds the topic when the field is empty.
		PrefsHelper.getPrefsHelper().savePref("room", room);
	}

	public String getRoom() {
		// The field wins when non-empty. Otherwise the stored pref is used if it exists, and the
		// empty field is returned if it does not.
		return !TextUtils.isEmpty(room) || !PrefsHelper.getPrefsHelper().isPrefExists("room") ? room
				: (String) PrefsHelper.getPrefsHelper().getPref("room");
	}

	public void setNickName(String str) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("nickname", str);
		mClient.call("chat/change_nickname", Object.class, new Autobahn.CallHandler() {
			@Override
			public void onResult(Object result) {
			}

			@Override
			public void onError(String errorUri, String errorDesc) {
			}
		}, map);
	}
	
	private void initMsgListener() {
		if(mClient.isConnected())
		{
			mClient.subscribe(getRoom(), Object.class, new Autobahn.EventHandler() {

				@Override
				public void onEvent(String topic, Object info) {

                    // Each event is read as a map with system, from, msg and an optional reg key;
                    // a missing key becomes the string "null" through concatenation.
                    Map<String, String> map = (LinkedHashMap<String, String>) info;

					String valueSystem = "" + map.get("system");
					String valueName = "" + map.get("from");
					String valueMsg = "" + map.get("msg");
					String username = User.USER_NAME;
					// True when the sender equals this client's own USER_NAME.
					boolean incoming = TextUtils.equals(username, valueName);
					boolean reg;
					
					if (map.containsKey("reg"))
						reg = TextUtils.equals("" + map.get("reg"), "true");  
					else {
						reg = false;
					}

					log(valueMsg + " == " + valueName + " == " + valueSystem + " == " + reg + " == " + incoming);
					sendNewMessage(valueMsg, valueName, valueSystem, reg, incoming);
				}
			});
			// The held message goes out right after the subscribe call and is then cleared, so it
			// is sent once.
			if (pendingMsg != null) {
				mClient.publish(getRoom(), pendingMsg);
				pendingMsg = null;
			}
		} else {
			connectSocket("" + PrefsHelper.getPrefsHelper().getPref("login"), "", getRoom());
		}
	}
	
	private void sendResponceConnected(final boolean isConnected){
		try {
			// Exceptions from broadcasting are swallowed, so a failed notification never stops the
			// chat flow.
			sendBroadcast(new Intent("login")
					.putExtra("is_connected", "" + isConnected));
		} catch (Exception e) {
		}
	}
	
	private void sendNewCompanion(final String valueName){
		try {
			sendBroadcast(new Intent("chat")
					.putExtra("name", valueName));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Names for the companion display go under the "room" extra of a "chat" broadcast;
	 * sendNewCompanion uses the "name" extra instead.
	 */
	private void sendCompanionName(final String valueName){
		try {
			sendBroadcast(new Intent("chat")
					.putExtra("room", valueName));
		} catch (Exception e) {
		}
	}
	
	private void sendNewMessage(final String msg, final String name, final String system, final boolean reg, final boolean incoming){
		try {
			log("sendNewMessage");
			sendBroadcast(new Intent("chat")
					.putExtra("msg", msg).putExtra("name", name)
					.putExtra("system", system).putExtra("reg", reg)
						.putExtra("incoming", incoming));
		} catch (Exception e) {
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start the service with intents.
		return null;
	}

	/**
	 * Log.d
	 * 
	 * @param message any object
	 */
	private void log(Object message) {
		L.d(message);
	}

	private String generateUniqueNumber() {
		mRng = new Random();
		// (nextInt(2)+1)*10000 is 10000 or 20000, and adding 0–9999 gives 10000–29999. For
		// example, 1 and 42 give 20042. mRng is replaced each call, which also changes the
		// generator used for nickname picks.
		return String.valueOf((mRng.nextInt(2) + 1) * 10000 + mRng.nextInt(10000));
	}
}
