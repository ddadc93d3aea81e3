// Stand-in for de.tavendo.autobahn.AutobahnConnection, a WAMP v1 client (not served by any registry).
// Runs WAMP v1 over an org.java_websocket WebSocketClient: frames are JSON arrays written and read
// with Jackson (WELCOME 0, CALL 2, CALLRESULT 3, CALLERROR 4, SUBSCRIBE 5, PUBLISH 7, EVENT 8).
// Every handler callback is posted to the Android main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AutobahnConnection implements Autobahn {

    private static final String TAG = "AutobahnConnection";

    private static final int MSG_WELCOME = 0;
    private static final int MSG_CALL = 2;
    private static final int MSG_CALL_RESULT = 3;
    private static final int MSG_CALL_ERROR = 4;
    private static final int MSG_SUBSCRIBE = 5;
    private static final int MSG_PUBLISH = 7;
    private static final int MSG_EVENT = 8;

    /** Connect timeout of the WebSocket, in milliseconds; there are no retries. */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** Error URIs this client reports itself (the server's own come from CALLERROR frames). */
    private static final String ERROR_NOT_CONNECTED = "wamp-client#not-connected";
    private static final String ERROR_BAD_RESULT = "wamp-client#bad-result";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The latest session started by connect(); older ones are closed. */
    private Session session;

    @Override
    public void connect(String wsUri, final SessionHandler sessionHandler) {
        Session old;
        Session fresh;
        synchronized (this) {
            old = session;
            URI uri;
            try {
                uri = new URI(wsUri);
            } catch (Exception e) {
                session = null;
                if (old != null) {
                    old.close();
                }
                // A bad URI is reported with Java-WebSocket's NEVER_CONNECTED code, and a dropped
                // socket passes the WebSocket close status to onClose. The library's session
                // handler instead gets its own small set of close reasons, such as cannot-connect
                // or connection-lost.
                postClose(sessionHandler, CloseFrame.NEVER_CONNECTED, "bad URI " + wsUri);
                return;
            }
            fresh = new Session(uri, sessionHandler);
            session = fresh;
        }
        if (old != null) {
            old.close();
        }
        fresh.setDaemon(true);
        fresh.connect();
    }

    @Override
    public boolean isConnected() {
        Session s = current();
        return s != null && s.welcomed && !s.closed.get() && s.isOpen();
    }

    @Override
    public void call(String procUri, Class<?> resultType, final CallHandler callHandler, Object... args) {
        Session s = current();
        if (s == null || !isConnected()) {
            postError(callHandler, ERROR_NOT_CONNECTED, "not connected");
            return;
        }
        String callId = s.nextCallId();
        List<Object> frame = new ArrayList<Object>();
        frame.add(MSG_CALL);
        frame.add(callId);
        frame.add(procUri);
        if (args != null) {
            frame.addAll(Arrays.asList(args));
        }
        s.calls.put(callId, new PendingCall(resultType, callHandler));
        if (!s.sendFrame(frame)) {
            s.calls.remove(callId);
            postError(callHandler, ERROR_NOT_CONNECTED, "sending the call failed");
        }
    }

    @Override
    public void publish(String topic, Object event) {
        Session s = current();
        if (s == null || !isConnected()) {
            Log.w(TAG, "publish to " + topic + " dropped: not connected");
            return;
        }
        s.sendFrame(Arrays.asList(MSG_PUBLISH, topic, event));
    }

    @Override
    public void subscribe(String topic, Class<?> eventType, EventHandler eventHandler) {
        Session s = current();
        if (s == null || !isConnected()) {
            Log.w(TAG, "subscribe to " + topic + " dropped: not connected");
            return;
        }
        s.subscriptions.put(topic, new Subscription(eventType, eventHandler));
        s.sendFrame(Arrays.<Object>asList(MSG_SUBSCRIBE, topic));
    }

    private synchronized Session current() {
        return session;
    }

    private void postError(final CallHandler handler, final String errorUri, final String desc) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onError(errorUri, desc);
            }
        });
    }

    private void postClose(final SessionHandler handler, final int code, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onClose(code, reason);
            }
        });
    }

    private static class PendingCall {
        final Class<?> resultType;
        final CallHandler handler;

        PendingCall(Class<?> resultType, CallHandler handler) {
            this.resultType = resultType;
            this.handler = handler;
        }
    }

    private static class Subscription {
        final Class<?> eventType;
        final EventHandler handler;

        Subscription(Class<?> eventType, EventHandler handler) {
            this.eventType = eventType;
            this.handler = handler;
        }
    }

    /** One WebSocket connection and the WAMP session on it. */
    private class Session extends WebSocketClient {
        final SessionHandler handler;
        final Map<String, PendingCall> calls = new ConcurrentHashMap<String, PendingCall>();
        final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
        final AtomicBoolean closed = new AtomicBoolean(false);
        final AtomicInteger callCounter = new AtomicInteger();
        volatile boolean welcomed;

        Session(URI uri, SessionHandler handler) {
            // offers the "wamp" subprotocol, and also accepts a server that names none
            super(uri, new Draft_6455(Collections.<IExtension>emptyList(),
                            Arrays.<IProtocol>asList(new Protocol("wamp"), new Protocol(""))),
                    null, CONNECT_TIMEOUT_MS);
            this.handler = handler;
        }

        /**
         * Call IDs here are the session's identity hash in hex plus a running count, e.g.
         * "1b6d3586.1", then "1b6d3586.2". The library generates random IDs instead.
         */
        String nextCallId() {
            return Integer.toHexString(System.identityHashCode(this)) + "." + callCounter.incrementAndGet();
        }

        boolean sendFrame(List<?> frame) {
            try {
                send(mapper.writeValueAsString(frame));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "sending a frame failed", e);
                return false;
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // the session starts with the server's WELCOME
        }

        @Override
        public void onMessage(String text) {
            JsonNode msg;
            try {
                msg = mapper.readTree(text);
            } catch (Exception e) {
                Log.w(TAG, "not JSON: " + text);
                return;
            }
            if (msg == null || !msg.isArray() || msg.size() == 0) {
                return;
            }
            switch (msg.get(0).asInt(-1)) {
                case MSG_WELCOME:
                    onWelcome();
                    break;
                case MSG_CALL_RESULT:
                    onCallResult(msg.path(1).asText(), msg.path(2));
                    break;
                case MSG_CALL_ERROR:
                    onCallError(msg.path(1).asText(), msg.path(2).asText(), msg.path(3).asText());
                    break;
                case MSG_EVENT:
                    onEventFrame(msg.path(1).asText(), msg.path(2));
                    break;
                default:
                    break;
            }
        }

        private void onWelcome() {
            if (welcomed || closed.get()) {
                return;
            }
            welcomed = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onOpen();
                }
            });
        }

        private void onCallResult(String callId, JsonNode result) {
            final PendingCall call = calls.remove(callId);
            if (call == null) {
                return;
            }
            final Object value;
            try {
                value = decode(result, call.resultType);
            } catch (Exception e) {
                postError(call.handler, ERROR_BAD_RESULT, String.valueOf(e.getMessage()));
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    call.handler.onResult(value);
                }
            });
        }

        private void onCallError(String callId, String errorUri, String desc) {
            PendingCall call = calls.remove(callId);
            if (call != null) {
                postError(call.handler, errorUri, desc);
            }
        }

        private void onEventFrame(final String topic, JsonNode event) {
            final Subscription sub = subscriptions.get(topic);
            if (sub == null) {
                return;
            }
            final Object value;
            try {
                value = decode(event, sub.eventType);
            } catch (Exception e) {
                Log.w(TAG, "event on " + topic + " not readable as " + sub.eventType, e);
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sub.handler.onEvent(topic, value);
                }
            });
        }

        private Object decode(JsonNode node, Class<?> type) throws Exception {
            if (node == null || node.isMissingNode() || node.isNull()) {
                return null;
            }
            return mapper.treeToValue(node, type);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (closed.compareAndSet(false, true)) {
                calls.clear();
                postClose(handler, code, reason);
            }
        }

        @Override
        public void onError(Exception ex) {
            // a failed connect is followed by onClose, which reports it
            Log.w(TAG, "websocket error", ex);
        }
    }
}
