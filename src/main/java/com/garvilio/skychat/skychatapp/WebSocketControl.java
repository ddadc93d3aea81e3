/*
 * Wraps one Autobahn WAMP connection for the chat. connectSocket picks a nickname and connects to
 * the group or private server. On open, the session either enters a room the server assigns or
 * first asks to go back into a given room. Entering runs get_topic, stores the room, sets the
 * nickname and subscribes to room events, which reach the event listener. Sends publish
 * three-element arrays to the room topic. When the link is down, the public senders and queries
 * reconnect with the stored login and current room, and most of them also report connection loss.
 */
package com.garvilio.skychat.skychatapp;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.garvilio.skychat.skychatapp.ui.activities.PrivateChatActivity;
import com.garvilio.skychat.skychatapp.util.Config;
import com.garvilio.skychat.skychatapp.util.Consts;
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

public class WebSocketControl {
    /**
     * Static, so the context from the most recent constructor call is the one every instance uses
     * for name resources.
     */
    private static Context mContext;


    /**
     * Starts empty, so getRoom falls back to the persisted "room" preference until setRoom runs in
     * this process.
     */
    private String room = "";
    private Random mRng;
    /**
     * Base nickname without the numeric suffix that private-server sessions add; this is the value
     * saved as "login".
     */
    private String myNickname;
    /**
     * These three slots always hold the same listener, because only setOnEventListener assigns
     * them and it sets all three together.
     */
    private OnEventListener chatMessage;
    private OnEventListener newCompanion;
    private OnEventListener lostConnection;
    private OnConnectListener connectListener;

    /**
     * A single connection is reused for every call, publish and subscribe, including the
     * reconnects started from connectSocket.
     */
    private final AutobahnConnection mClient;

    public WebSocketControl(Context context) {
        mRng = new Random();
        mContext = context;
        mClient = new AutobahnConnection();
    }

    /**
     * Returns the in-memory room when it is non-empty or when nothing is persisted (then it is
     * ""). Otherwise it returns the saved "room" preference, so a room survives a process restart.
     */
    public String getRoom() {
        return !TextUtils.isEmpty(room) || !PrefsHelper.getPrefsHelper().isPrefExists("room") ? room
                : (String) PrefsHelper.getPrefsHelper().getPref("room");
    }

    /**
     * Persisting here is what lets getRoom and later reconnects find the same room.
     */
    private void setRoom(String room) {
        this.room = room;
        storeToMemory("room", room);
    }

    /**
     * Get web socket connection, store nickname and call method to connect in random room
     *
     * @param myNick  nickname; if empty, a random name for the given gender is taken
     * @param myGender gender of the user, or "signed_up" for a registered user
     */
    public void connectSocket(final String myNick, String myGender, final String replaceRoom) {
        //if no nickname, take a random one from the name arrays
        if (TextUtils.equals(myNick, "")) {
            // Random pick: gender "" uses the mixed list, while "male" and "female" use their own
            // lists. Any other gender, such as "signed_up", leaves myNickname as an earlier call
            // set it.
            if (TextUtils.equals(myGender, "")) {
                String[] names = mContext.getResources().getStringArray(R.array.random_names_array);
                myNickname = names[mRng.nextInt(names.length)];
            } else if (TextUtils.equals(myGender, "male")) {
                String[] namesMale = mContext.getResources().getStringArray(R.array.random_names_boy_array);
                myNickname = namesMale[mRng.nextInt(namesMale.length)];
            } else if (TextUtils.equals(myGender, "female")) {
                String[] namesFemale = mContext.getResources().getStringArray(R.array.random_names_girl_array);
                myNickname = namesFemale[mRng.nextInt(namesFemale.length)];
            }
        } else {
            myNickname = myNick;
        }
        //signed up users connect to the group chat server
        if (TextUtils.equals(myGender, "signed_up")) {
            // Registered users connect to the group server and keep their nickname exactly as
            // given.
            mClient.connect(Config.wsUriGroup, new Autobahn.SessionHandler() {
                @Override
                public void onOpen() {

                    String username = myNickname;
                    // An empty replaceRoom means a fresh session: the connect listener learns the
                    // server kind and the server assigns a room. Otherwise the session first asks
                    // to go back into the given room.
                    if (TextUtils.equals(replaceRoom, "")) {
                        connectListener.onConnectGroup();
                        //write username from singed up
                        enterChat(username);
                    } else {
                        replaceRoom(username, replaceRoom);
                    }
                    // USER_NAME is what initMsgListener compares senders against to set isOwner,
                    // and what the user lists leave out.
                    User.USER_NAME = username;
                    User.USER_GENDER = myGender;
                    // Only the base nickname is saved, so a reconnect rebuilds the full name from
                    // it.
                    storeToMemory("login", myNickname);
                }

                @Override
                public void onClose(int code, String reason) {
                    log("onClose");
                }
            });
        } else {
            //otherwise connect to the private chat server
            mClient.connect(Config.wsUriPrivate, new Autobahn.SessionHandler() {
                @Override
                public void onOpen() {
                    // Private sessions append a five-digit number, e.g. "guest" becomes
                    // "guest20345". A reconnect passes the saved base name back in and so draws a
                    // new number.
                    String username = myNickname + generateUniqueNumber();
                    if (TextUtils.equals(replaceRoom, "")) {
                        connectListener.onConnectPrivate();
                        //write username from default array or generated user
                        enterChat(username);
                    } else {
                        replaceRoom(username, replaceRoom);
                    }
                    User.USER_NAME = username;
                    User.USER_GENDER = myGender;
                    storeToMemory("login", myNickname);
                }

                @Override
                public void onClose(int code, String reason) {
                    log("onClose");
                }
            });
        }
    }

    /**
     * Get the room, configure nickname and init msg listener
     *
     * @param myName  nickname of the user
     */
    private void enterChat(final String myName) {
        // Order matters here. get_topic returns the room as e.g. "[1234]", and setRoom must run
        // before initMsgListener because the subscription topic comes from getRoom. The result is
        // ignored while no connect listener is set.
        if (mClient.isConnected()) {
            mClient.call("chat/get_topic", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    if (connectListener != null) {
                        String src = getNumber(result.toString());
                        setRoom(src);
                        setNickName(myName);
                        initMsgListener();
                    }
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                    // Failure to obtain a room is reported to the listener as a lost connection.
                    lostConnection.onConnectionLost();
                }
            });
        } else {
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Asks the server through replace_topic to move back into room. Whatever the answer, including
     * an RPC error, it then runs enterChat, which takes the room that get_topic reports.
     */
    private void replaceRoom(final String myName, String room) {
        Map<String, String> map = new HashMap<>();
        map.put("topic", room);
        if(mClient.isConnected()) {
            mClient.call("chat/replace_topic", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    if (TextUtils.equals(result.toString(), "[true]")) {
                        enterChat(myName);
                    } else {
                        enterChat(myName);
                    }
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                    enterChat(myName);
                }
            }, map);
        } else {
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Ask the server for another room with a companion
     *
     * @see #enterChat
     */
    public void findCompanion() {
        Map<String, String> map = new HashMap<>();

        // The server receives the current room as lastTopic so it can look for a different one.
        map.put("lastTopic", getRoom());
        if (mClient.isConnected()) {
            mClient.call("chat/find_other", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    // Strips the brackets from the reply, e.g. "[5678]" gives "5678". A
                    // "[NO_ROOM_FOUND]" reply and an RPC error both reach the listener as
                    // NO_ROOM_FOUND.
                    String val = result.toString().substring(1, result.toString().length() - 1);

                    if(TextUtils.equals(result.toString(), "[NO_ROOM_FOUND]"))
                        newCompanion.onCompanionChange("NO_ROOM_FOUND");
                    else
                        newCompanion.onCompanionChange(val);
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                    newCompanion.onCompanionChange("NO_ROOM_FOUND");
                }
            }, map);
        } else {
            // Reconnect path shared by the senders: it uses the stored base login, the current
            // gender, and the current room as replaceRoom so the new session rejoins this room.
            // The listener then hears of the lost connection.
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    private void log(Object o) {
        L.d(o);
    }

    /**
     * Publish separate message to server about disable user
     */
    public void complainCompanion() {
        // Published arrays are [payload, kind, registered flag]; a complaint carries an empty
        // payload and an empty flag.
        String[] arr = {Consts.EMPTY_STRING, "DISABLE_USER", ""};

        if (mClient.isConnected()) {
            mClient.publish(getRoom(), arr);
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Publish separate message to server about left chat
     *
     * @param leftChatText signal msg about this event to another user
     */
    public void leaveChat(String leftChatText) {
        // The leave notice is published to the room first, and then user_disconnect informs the
        // server; that reply is ignored.
        String[] arr = {leftChatText, "LEFT_CHAT", ""};

        if (mClient.isConnected()) {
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
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Responsible for the incoming messages
     *
     * @see #enterChat
     */

    private void initMsgListener() {
        if (mClient.isConnected()) {
            // Subscribes to the current room topic; each event is cast to a string map decoded
            // from the server's JSON object.
            mClient.subscribe(getRoom(), Object.class, new Autobahn.EventHandler() {
                @Override
                public void onEvent(String topic, Object event) {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<String, String> hashMap = (LinkedHashMap<String, String>) event;
                    log(hashMap);
                    // String concatenation turns a missing key into the text "null" rather than a
                    // null reference.
                    String valueMsg = hashMap.get("msg") + "";
                    String valueName = hashMap.get("from") + "";
                    String valueSystem = hashMap.get("system") + "";
                    String valueUnique = hashMap.get("unique") + "";
                    String username = User.USER_NAME;
                    // A message counts as one's own only when its sender equals USER_NAME,
                    // including any private-server number suffix.
                    boolean isOwner = TextUtils.equals(username, valueName);
                    // isReg is true only when a "reg" value is present and its text is exactly
                    // "true".
                    boolean isReg = hashMap.containsKey("reg") && TextUtils.equals(hashMap.get("reg") + "", "true");
                    if (chatMessage != null)
                        chatMessage.onMessageReceive(valueMsg, valueName, valueSystem, valueUnique, isOwner, isReg);
                }
            });
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Send msg to all user in actual room
     *
     * @param nowMessage  actual message
     */
    public void sendMsg(String nowMessage) {
        String[] arr;
        // The third element is "true" when a "uid" preference exists, marking the sender as
        // registered; otherwise it is empty.
        if (PrefsHelper.getPrefsHelper().isPrefExists("uid")) {
            arr = new String[]{nowMessage, "MSG", "true"};
        } else {
            arr = new String[]{nowMessage, "MSG", ""};
        }
        if (mClient.isConnected()) {
            mClient.publish(getRoom(), arr);
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    public void removeMsg(String unique) {
        // Asks the room to drop the message with this id, using the same three-element format as
        // other publishes.
        String[] arr = {unique, "REMOVE_THIS_MSG", ""};

        if (mClient.isConnected()) {
            mClient.publish(getRoom(), arr);
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Set the nickname of the user
     *
     * @param  newNickname nickname
     */

    private void setNickName(String newNickname) {
        // Sends the chosen name to change_nickname and ignores both the reply and errors. It does
        // not check the connection itself; it runs only from enterChat's result handler.
        Map<String, String> map = new HashMap<>();
        map.put("nickname", newNickname);
        mClient.call("chat/change_nickname", Object.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object res) {

            }

            @Override
            public void onError(String errorUri, String errorDesc) {

            }
        }, map);
    }

    /**
     * Strip the first and last character of a server result (from "[1234]" to "1234")
     *
     * @param src as string "[1234]"
     * @return string 1234
     */
    private String getNumber(String src) {
        // Needs at least two characters, or substring throws; "[1234]" gives "1234".
        return src.substring(1, src.length() - 1);
    }

    /**
     * One listener receives messages, companion changes and connection loss.
     */
    public void setOnEventListener(OnEventListener onEventListener) {
        this.chatMessage = onEventListener;
        this.newCompanion = onEventListener;
        this.lostConnection = onEventListener;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        // Must be set before connectSocket runs with an empty replaceRoom, because onOpen calls it
        // directly. enterChat also enters the room only while it is set.
        this.connectListener = onConnectListener;
    }

    public interface OnEventListener {
        void onMessageReceive(String msg, String name, String system, String unique, boolean isOwner, boolean isReg);

        void onCompanionChange(String room);

        void onConnectionLost();
    }

    public interface OnConnectListener {
        void onConnectGroup();
        void onConnectPrivate();
    }


    /**
     * Generate random number and convert it to string
     *
     * @return number from 10000 to 29999 as string
     */

    private String generateUniqueNumber() {
        // randNum is 1 or 2, so the base is 10000 or 20000, plus 0 to 9999. For example, 2 and 345
        // give 20345, so the result is always five digits.
        mRng = new Random();
        int randNum = mRng.nextInt(2) + 1;
        int number = (randNum * 10000) + mRng.nextInt(10000);
        return "" + number;
    }

    /**
     * Shows the server's online counter as "online " followed by the reply. When offline it only
     * reconnects and does not report connection loss.
     */
    private void getCurretUser(final TextView tv) {
        if (mClient.isConnected()) {
            mClient.call("chat/user_counter", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    tv.setText("online " + result.toString());
                }

                @Override
                public void onError(String errorUri, String errorDesc) {

                }
            });
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
        }
    }

    public void showUserCompanion(final TextView tvCompanionName, final String className) {
        if (mClient.isConnected()) {
            mClient.call("chat/current_users", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    ArrayList<?> nameArray = (ArrayList<?>) result;
                    // Fewer than two users in the room leaves the view unchanged.
                    if (nameArray.size() > 1) {
                        // On the private chat screen the companion is the second entry of
                        // current_users, shown through Util.getRealUserName.
                        if(TextUtils.equals(className, PrivateChatActivity.class.getSimpleName())) {
                            tvCompanionName.setText(Util.getRealUserName(nameArray.get(1) + ""));
                        } else {
                            // Elsewhere, every name except one's own is joined. For example,
                            // ["guest20345","nick1","nick2"] with own name guest20345 gives
                            // "nick1, nick2"; the trailing ", " is cut only when something was
                            // added.
                            String companionString = "";
                            for (int i = 0; i < nameArray.size(); i++) {
                                if (!TextUtils.equals(nameArray.get(i).toString(), User.USER_NAME)) {
                                    companionString = companionString + nameArray.get(i).toString() + ", ";
                                }
                            }
                            if (companionString.length() != 0) {
                                companionString = companionString.substring(0, companionString.length() - 2);
                            }
                            tvCompanionName.setText(companionString);
                        }
                    }
                }

                @Override
                public void onError(String errorUri, String errorDesc) {
                }
            });
        }else{
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
        }

    }

    /**
     * Works like showUserCompanion, but on the private chat screen it shows the first entry. It
     * writes nobodyText when there are fewer than two users or the first name is empty.
     */
    public void showUserMy(final TextView tvCompanionName, final String nobodyText, final String className) {

        if (mClient.isConnected()) {
            mClient.call("chat/current_users", Object.class, new Autobahn.CallHandler() {
                @Override
                public void onResult(Object result) {
                    ArrayList<?> nameArray = (ArrayList<?>) result;
                    if (nameArray.size() > 1 && !TextUtils.equals(nameArray.get(0).toString(), "")) {
                        if(TextUtils.equals(className, PrivateChatActivity.class.getSimpleName())) {
                            tvCompanionName.setText(Util.getRealUserName(nameArray.get(0) + ""));
                        } else {
                            String companionString = "";
                            for (int i = 0; i < nameArray.size(); i++) {
                                if (!TextUtils.equals(nameArray.get(i).toString(), User.USER_NAME)) {
                                    companionString = companionString + nameArray.get(i).toString() + ", ";
                                }
                            }
                            if (companionString.length() != 0) {
                                companionString = companionString.substring(0, companionString.length() - 2);
                            }
                            tvCompanionName.setText(companionString);
                        }
                    } else {
                        tvCompanionName.setText(nobodyText);
                    }
                }

                @Override
                public void onError(String errorUri, String errorDesc) {

                }
            });
        } else {
            connectSocket(PrefsHelper.getPrefsHelper().getPref("login") + "", User.USER_GENDER, getRoom());
            lostConnection.onConnectionLost();
        }
    }

    /**
     * Store key, data to memory
     *
     * @param key   key name to memory and get next from them
     * @param value value to key
     */
    private void storeToMemory(String key, Object value) {
        // Every stored value is also written to the debug log before being saved.
        log(value + " - value");
        PrefsHelper.getPrefsHelper().savePref(key, value);
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }


}
