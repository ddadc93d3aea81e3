// Stand-in for the app's HTTP API server (not available here): the endpoints of interfaces/ApiProvider
// and the image URLs of Consts, Util and the profile screens. Accounts, profiles, likes, subscriptions
// and uploaded pictures are kept in memory.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    private static final String USER_IMAGES = "/bundles/acmechat/images/user/";
    private static final String UPLOADS = "/bundles/acmechat/images/android-uploads/";

    /** One account with its profile. The login is the nickname; changing the nickname changes the login. */
    private static class Account {
        final String uid;
        String login, email, password;
        boolean confirmed, disabled, resetRequested;
        String status, name, age, country, city;
        List<String> hobbies = new ArrayList<>();
        boolean showStatus = true, showName = true, showAge = true, showCountry = true, showCity = true,
                showHobbies = true;
        String avatar, bg;                 // stored file names
        byte[] avatarData, bgData;
        final Set<String> likedBy = new LinkedHashSet<>();      // uids
        final Set<String> subscribers = new LinkedHashSet<>();  // uids
        final Set<String> subscriptions = new LinkedHashSet<>();// uids
        int views;                         // "peoples": how often others opened the profile

        Account(String uid) {
            this.uid = uid;
        }
    }

    /** A form field or a multipart part. */
    static class Part {
        final byte[] data;
        final String fileName;

        Part(byte[] data, String fileName) {
            this.data = data;
            this.fileName = fileName;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // uid → account
    private final Map<String, byte[]> uploads = new HashMap<>();         // file name → picture
    private int nextUid = 1;
    private int nextFile = 1;

    /** port 0 takes a free port. Binds to 127.0.0.1 only. */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Test helper: adds an account directly (e.g. an unconfirmed one); returns its uid. */
    public synchronized String addUser(String login, String email, String password, boolean confirmed) {
        Account a = new Account(String.valueOf(nextUid++));
        a.login = login;
        a.email = email;
        a.password = password;
        a.confirmed = confirmed;
        accounts.put(a.uid, a);
        return a.uid;
    }

    // ---- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/android/avatar-mini/")) {
                Account a = byLogin(path.substring("/android/avatar-mini/".length()));
                image(ex, a == null ? null : a.avatarData);
            } else if (path.startsWith(USER_IMAGES)) {
                userImage(ex, path.substring(USER_IMAGES.length()).split("/"));
            } else if (path.startsWith(UPLOADS + "prev/") || path.startsWith(UPLOADS + "orig/")) {
                image(ex, uploads.get(path.substring((UPLOADS + "prev/").length())));
            } else {
                Map<String, Part> f = fields(ex);
                switch (path) {
                    case "/android/registration": json(ex, registration(f)); break;
                    case "/android/login": json(ex, login(f)); break;
                    case "/android/resetting": json(ex, resetting(f)); break;
                    case "/android/get/my/profile": json(ex, myProfile(f)); break;
                    case "/android/get/profile": json(ex, profile(f)); break;
                    case "/android/edit/my/profile": json(ex, editProfile(f)); break;
                    case "/android/remove/my/avatar": json(ex, removeImage(f, true)); break;
                    case "/android/remove/my/background": json(ex, removeImage(f, false)); break;
                    case "/android/photo/upload": photoUpload(ex, f); break;
                    case "/ajax/deactivate": deactivate(ex, f); break;
                    case "/ajax/like": like(ex, f); break;
                    case "/ajax/subscribe": subscribe(ex, f); break;
                    default: send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- accounts

    private Map<String, Object> registration(Map<String, Part> f) {
        String username = text(f, "username"), email = text(f, "email"), password = text(f, "password");
        if (username == null || username.isEmpty() || email == null || email.isEmpty()
                || password == null || password.isEmpty()) return auth(false, null, "Missing fields");
        if (byLogin(username) != null) return auth(false, null, "Username busy");
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return auth(false, null, "Email busy");
        }
        return auth(true, addUser(username, email, password, true), null);
    }

    private Map<String, Object> login(Map<String, Part> f) {
        Account a = byLoginOrEmail(text(f, "login"));
        if (a == null) return auth(false, null, "Wrong username");
        if (!a.password.equals(text(f, "password"))) return auth(false, null, "Wrong password");
        // a deactivated account can't log in either; the login screen shows both as "profile disabled"
        if (!a.confirmed || a.disabled) return auth(false, null, "This account is not confirmed yet");
        return auth(true, a.uid, null);
    }

    private Map<String, Object> resetting(Map<String, Part> f) {
        Account a = byLoginOrEmail(text(f, "login"));
        if (a == null) return auth(false, null, "Wrong username");
        if (a.resetRequested) return auth(false, null, "Password already requested");
        a.resetRequested = true; // the letter would be sent here
        return auth(true, null, null);
    }

    private static Map<String, Object> auth(boolean status, String uid, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (uid != null) m.put("uid", uid);
        m.put("message", message != null ? message : "");
        return m;
    }

    private Account byLogin(String login) {
        if (login == null) return null;
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login)) return a;
        }
        return null;
    }

    private Account byLoginOrEmail(String login) {
        Account a = byLogin(login);
        if (a != null || login == null) return a;
        for (Account b : accounts.values()) {
            if (b.email.equalsIgnoreCase(login)) return b;
        }
        return null;
    }

    /** The account for login + password, or the error message as a String. */
    private Object owner(Map<String, Part> f) {
        Account a = byLogin(text(f, "login"));
        if (a == null) return "Wrong username";
        if (!a.password.equals(text(f, "password"))) return "Wrong password";
        if (a.disabled) return "This account is disabled";
        return a;
    }

    private static Map<String, Object> code(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    // ---- profiles

    private Map<String, Object> myProfile(Map<String, Part> f) throws IOException {
        Object o = owner(f);
        if (!(o instanceof Account)) return code("error", (String) o);
        Account a = (Account) o;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nickname", a.login);
        info.put("status", a.status);
        info.put("hobbies", json.writeValueAsString(a.hobbies));
        info.put("avatar", a.avatar);
        info.put("bg", a.bg);
        info.put("city", a.city);
        info.put("country", a.country);
        info.put("age", a.age);
        info.put("name", a.name);
        counters(a, info);
        info.put("showHobbies", a.showHobbies);
        info.put("showName", a.showName);
        info.put("showAge", a.showAge);
        info.put("showCountry", a.showCountry);
        info.put("showCity", a.showCity);
        info.put("showStatus", a.showStatus);
        Map<String, Object> m = code("success", "");
        m.put("info", info);
        return m;
    }

    private Map<String, Object> profile(Map<String, Part> f) throws IOException {
        Account a = byLogin(text(f, "login"));
        if (a == null) return code("error", "User not found");
        if (a.disabled) return code("error", "This account is disabled");
        a.views++;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", a.uid);
        info.put("nickname", a.login);
        counters(a, info);
        shown(info, "status", a.status, a.showStatus);
        shown(info, "name", a.name, a.showName);
        shown(info, "age", a.age, a.showAge);
        shown(info, "country", a.country, a.showCountry);
        shown(info, "city", a.city, a.showCity);
        if (a.showHobbies && !a.hobbies.isEmpty()) info.put("hobbies", json.writeValueAsString(a.hobbies));
        if (a.avatar != null) info.put("avatar", a.avatar);
        if (a.bg != null) info.put("bg", a.bg);
        Map<String, Object> m = code("success", "");
        m.put("info", info);
        return m;
    }

    private static void counters(Account a, Map<String, Object> info) {
        info.put("likes", a.likedBy.size());
        info.put("peoples", a.views);
        info.put("uSubs", a.subscriptions.size());
        info.put("subs", a.subscribers.size());
    }

    private static void shown(Map<String, Object> info, String key, String value, boolean show) {
        if (show && value != null) info.put(key, value);
    }

    private Map<String, Object> editProfile(Map<String, Part> f) {
        Object o = owner(f);
        if (!(o instanceof Account)) return code("error", (String) o);
        Account a = (Account) o;
        if (f.containsKey("avatar") || f.containsKey("bg")) {    // the multipart variant: a new picture
            boolean avatar = f.containsKey("avatar");
            Part p = f.get(avatar ? "avatar" : "bg");
            if (p.data.length == 0) return code("error", avatar ? "Uploading avatar failed" : "Uploading background failed");
            String file = (avatar ? "avatar-" : "bg-") + (nextFile++) + extension(p.fileName);
            if (avatar) {
                a.avatar = file;
                a.avatarData = p.data;
            } else {
                a.bg = file;
                a.bgData = p.data;
            }
            return code("success", "");
        }
        String nickname = text(f, "nickname");
        if (nickname != null) {
            if (nickname.trim().isEmpty()) return code("error", "Username is empty");
            Account other = byLogin(nickname.trim());
            if (other != null && other != a) return code("error", "Username busy");
        }
        String age = text(f, "age");
        if (age != null) {
            String digits = age.trim().replaceFirst("^(\\d*).*$", "$1"); // the screen sends e.g. "25 years"
            a.age = digits.isEmpty() ? null : digits;
        }
        if (f.containsKey("status")) a.status = orNull(text(f, "status"));
        if (f.containsKey("name")) a.name = orNull(text(f, "name"));
        if (f.containsKey("country")) a.country = orNull(text(f, "country"));
        if (f.containsKey("city")) a.city = orNull(text(f, "city"));
        if (f.containsKey("hobbies")) {
            a.hobbies = new ArrayList<>();
            for (String h : text(f, "hobbies").split(",")) {
                if (!h.trim().isEmpty()) a.hobbies.add(h.trim());
            }
        }
        a.showStatus = flag(f, "showStatus", a.showStatus);
        a.showName = flag(f, "showName", a.showName);
        a.showAge = flag(f, "showAge", a.showAge);
        a.showCountry = flag(f, "showCountry", a.showCountry);
        a.showCity = flag(f, "showCity", a.showCity);
        a.showHobbies = flag(f, "showHobbies", a.showHobbies);
        if (nickname != null) a.login = nickname.trim();
        return code("success", "");
    }

    private Map<String, Object> removeImage(Map<String, Part> f, boolean avatar) {
        Object o = owner(f);
        if (!(o instanceof Account)) return code("error", (String) o);
        Account a = (Account) o;
        if ((avatar ? a.avatar : a.bg) == null) return code("error", "Something went wrong");
        if (avatar) {
            a.avatar = null;
            a.avatarData = null;
        } else {
            a.bg = null;
            a.bgData = null;
        }
        return code("success", "");
    }

    private void deactivate(HttpExchange ex, Map<String, Part> f) throws IOException {
        Account a = accounts.get(text(f, "id"));
        if (a == null) {
            send(ex, 404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        a.disabled = true;
        send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** lfid likes ltid, once; answers [likes of ltid, whether this like counted]. */
    private void like(HttpExchange ex, Map<String, Part> f) throws IOException {
        Account from = accounts.get(text(f, "lfid")), to = accounts.get(text(f, "ltid"));
        if (from == null || to == null) {
            send(ex, 404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean counted = from != to && to.likedBy.add(from.uid);
        json(ex, Arrays.asList(to.likedBy.size(), counted));
    }

    /** lfid subscribes to ltid; answers [subscribers of ltid, true], or false for oneself / twice / unknown. */
    private void subscribe(HttpExchange ex, Map<String, Part> f) throws IOException {
        Account from = accounts.get(text(f, "lfid")), to = accounts.get(text(f, "ltid"));
        if (from == null || to == null || from == to || !to.subscribers.add(from.uid)) {
            json(ex, false);
            return;
        }
        from.subscriptions.add(to.uid);
        json(ex, Arrays.asList(to.subscribers.size(), true));
    }

    // ---- chat pictures

    private void photoUpload(HttpExchange ex, Map<String, Part> f) throws IOException {
        Part image = f.get("image");
        if (image == null || image.data.length == 0) {
            send(ex, 400, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "img" + (nextFile++) + "-filename" + extension(image.fileName);
        uploads.put(name, image.data);
        send(ex, 200, "text/plain", (name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** LOGIN/avatar/FILE or LOGIN/background/FILE */
    private void userImage(HttpExchange ex, String[] p) throws IOException {
        Account a = p.length == 3 ? byLogin(p[0]) : null;
        byte[] data = null;
        if (a != null && p[1].equals("avatar") && p[2].equals(a.avatar)) data = a.avatarData;
        if (a != null && p[1].equals("background") && p[2].equals(a.bg)) data = a.bgData;
        image(ex, data);
    }

    private void image(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        send(ex, 200, type != null ? type : "application/octet-stream", data);
    }

    private static String extension(String fileName) {
        if (fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            return fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
        }
        return ".jpg";
    }

    // ---- request bodies: multipart/form-data and application/x-www-form-urlencoded

    private static Map<String, Part> fields(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> f = new LinkedHashMap<>();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            String boundary = type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            multipart(body, boundary, f);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                f.put(k, new Part(v.getBytes(StandardCharsets.UTF_8), null));
            }
        }
        return f;
    }

    private static void multipart(byte[] body, String boundary, Map<String, Part> f) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;  // the CRLF before a delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd >= 0 && headersEnd < end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                String name = null, fileName = null;
                for (String line : headers.split("\r\n")) {
                    if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                    name = parameter(line, "name");
                    fileName = parameter(line, "filename");
                }
                if (name != null) f.put(name, new Part(Arrays.copyOfRange(body, headersEnd + 4, end), fileName));
            }
            pos = next;
        }
    }

    private static String parameter(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Part> f, String key) {
        Part p = f.get(key);
        return p == null ? null : p.text();
    }

    private static String orNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static boolean flag(Map<String, Part> f, String key, boolean current) {
        String v = text(f, key);
        return v == null ? current : Boolean.parseBoolean(v.trim());
    }

    // ---- answers

    private void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
