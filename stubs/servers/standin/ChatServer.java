// Stand-in for the app's chat server (not available here): WAMP v1 over WebSocket, as WebSocketControl
// and ChatService use it. One program, run as two instances: the group chat (one shared room) and the
// private chat (rooms of two). State is kept in memory.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatServer {
    static final String GROUP_ROOM = "group";
    static final String NO_ROOM = "NO_ROOM_FOUND";

    /** One connection. */
    private static class Session {
        final WebSocket conn;
        final String id;
        String name;
        String room;          // the room the session is in (or was given by get_topic / replace_topic)
        boolean subscribed;   // receives the room's events

        Session(WebSocket conn, String id) {
            this.conn = conn;
            this.id = id;
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final boolean privateRooms;
    private final Server server;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** room id → its sessions in the order they came */
    private final Map<String, List<Session>> rooms = new LinkedHashMap<>();
    private long nextSession = 1;
    private long nextRoom = 1000;
    private long nextUnique = 1;

    /** port 0 takes a free port (see {@link #port()} after start). Binds to 127.0.0.1 only. */
    public ChatServer(int port, boolean privateRooms) {
        this.privateRooms = privateRooms;
        this.server = new Server(new InetSocketAddress("127.0.0.1", port));
        this.server.setReuseAddr(true);
    }

    /** Starts listening and returns once the port is bound. */
    public void start() {
        server.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("chat server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (startError != null) throw new IllegalStateException(startError);
    }

    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends every connection (tests call it between runs, as if each user closed the app). */
    public synchronized void closeAll() {
        for (WebSocket conn : server.getConnections()) conn.close();
        rooms.clear();
    }

    public int port() {
        return server.getPort();
    }

    public String uri() {
        return "ws://127.0.0.1:" + port();
    }

    /** Test helper: the names in a room, in the order they came. */
    public synchronized List<String> users(String room) {
        List<String> names = new ArrayList<>();
        for (Session s : rooms.getOrDefault(room, List.of())) {
            if (s.name != null) names.add(s.name);
        }
        return names;
    }

    // ---- rooms

    private void join(Session s, String room) {
        if (room.equals(s.room) && rooms.getOrDefault(room, List.of()).contains(s)) return;
        leave(s);
        s.room = room;
        rooms.computeIfAbsent(room, r -> new ArrayList<>()).add(s);
    }

    private void leave(Session s) {
        if (s.room == null) return;
        List<Session> members = rooms.get(s.room);
        if (members != null) {
            members.remove(s);
            if (members.isEmpty()) rooms.remove(s.room);
        }
        s.room = null;
        s.subscribed = false;
    }

    /** A private room other than the excluded ones where exactly one user waits, or null. */
    private String roomWithOneWaiting(String... excluded) {
        for (Map.Entry<String, List<Session>> e : rooms.entrySet()) {
            if (e.getValue().size() == 1 && !Arrays.asList(excluded).contains(e.getKey())) return e.getKey();
        }
        return null;
    }

    private String topicFor(Session s) {
        if (s.room != null) return s.room;  // set by replace_topic (or an earlier get_topic)
        if (!privateRooms) return GROUP_ROOM;
        String waiting = roomWithOneWaiting();
        return waiting != null ? waiting : String.valueOf(nextRoom++);
    }

    // ---- WAMP messages

    private synchronized void opened(WebSocket conn) {
        Session s = new Session(conn, String.valueOf(nextSession++));
        conn.setAttachment(s);
        send(conn, List.of(0, s.id, 1, "standin"));
    }

    private synchronized void closed(WebSocket conn) {
        Session s = conn.getAttachment();
        if (s != null) leave(s);
    }

    private synchronized void message(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        List<?> msg;
        try {
            msg = json.readValue(text, List.class);
        } catch (Exception e) {
            return; // not a WAMP frame
        }
        if (s == null || msg.size() < 2 || !(msg.get(0) instanceof Number) || msg.get(1) == null) return;
        switch (((Number) msg.get(0)).intValue()) {
            case 2: // CALL [2, callId, procUri, args...]
                if (msg.size() > 2) call(s, msg.get(1), String.valueOf(msg.get(2)), msg.subList(3, msg.size()));
                break;
            case 5: // SUBSCRIBE [5, topic]
                subscribe(s, String.valueOf(msg.get(1)));
                break;
            case 7: // PUBLISH [7, topic, event, ...]
                // Event delivery ignores any PUBLISH fields after the event, so every subscribed
                // session in the room receives it, including the publisher. Under WAMP v1, a
                // PUBLISH can carry excludeMe, or exclude and eligible session lists, and a broker
                // uses them to narrow who receives the event.
                publish(s, String.valueOf(msg.get(1)), msg.size() > 2 ? msg.get(2) : null);
                break;
            // UNSUBSCRIBE is ignored here, so a session keeps receiving its room's events until it
            // leaves or closes; a WAMP v1 broker stops sending events for that topic. PREFIX is
            // ignored too, so procedure and topic URIs only match when sent in full as written in
            // call, not as prefixed CURIEs that a WAMP v1 peer would expand.
            default: // PREFIX, UNSUBSCRIBE and others: nothing to do
                break;
        }
    }

    private void call(Session s, Object callId, String proc, List<?> args) {
        Object arg = args.isEmpty() ? null : args.get(0);
        switch (proc) {
            case "chat/get_topic": {
                String room = topicFor(s);
                join(s, room);
                result(s, callId, List.of(room));
                break;
            }
            case "chat/replace_topic": {
                String topic = argument(arg, "topic");
                if (topic == null || topic.isEmpty()) {
                    result(s, callId, List.of(false));
                } else {
                    join(s, topic);
                    result(s, callId, List.of(true));
                }
                break;
            }
            case "chat/change_nickname": {
                String nickname = argument(arg, "nickname");
                if (nickname != null) s.name = nickname;
                result(s, callId, List.of(true));
                break;
            }
            case "chat/current_users":
                result(s, callId, s.room == null ? List.of() : users(s.room));
                break;
            case "chat/find_other": {
                String last = argument(arg, "lastTopic");
                String room = roomWithOneWaiting(last == null ? "" : last, s.room == null ? "" : s.room);
                result(s, callId, List.of(room != null ? room : NO_ROOM));
                break;
            }
            case "chat/user_disconnect":
                leave(s);
                result(s, callId, List.of(true));
                s.conn.close();
                break;
            default:
                send(s.conn, List.of(4, callId, "error:unknown-procedure", "no procedure " + proc));
        }
    }

    private void subscribe(Session s, String topic) {
        join(s, topic);
        s.subscribed = true;
        String name = s.name != null ? s.name : "";
        event(topic, name, name, "ENTER_CHAT", "");
    }

    /** The app publishes [text, system, reg]. */
    private void publish(Session s, String topic, Object event) {
        List<?> parts = event instanceof List ? (List<?>) event : List.of(String.valueOf(event));
        String text = parts.size() > 0 ? String.valueOf(parts.get(0)) : "";
        String system = parts.size() > 1 ? String.valueOf(parts.get(1)) : "MSG";
        String reg = parts.size() > 2 ? String.valueOf(parts.get(2)) : "";
        event(topic, text, s.name != null ? s.name : "", system, reg);
    }

    private void event(String topic, String msg, String from, String system, String reg) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("msg", msg);
        payload.put("from", from);
        payload.put("system", system);
        payload.put("unique", String.valueOf(nextUnique++));
        payload.put("reg", reg);
        for (Session member : rooms.getOrDefault(topic, List.of())) {
            if (member.subscribed) send(member.conn, List.of(8, topic, payload));
        }
    }

    private void result(Session s, Object callId, Object result) {
        send(s.conn, List.of(3, callId, result));
    }

    private static String argument(Object arg, String key) {
        if (arg instanceof Map) {
            Object v = ((Map<?, ?>) arg).get(key);
            return v == null ? null : String.valueOf(v);
        }
        return arg == null ? null : String.valueOf(arg);
    }

    private void send(WebSocket conn, Object frame) {
        if (!conn.isOpen()) return;
        try {
            conn.send(json.writeValueAsString(frame));
        } catch (Exception e) {
            // the connection went away meanwhile
        }
    }

    private class Server extends WebSocketServer {
        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            message(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {       // the server itself failed (e.g. could not bind)
                startError = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
