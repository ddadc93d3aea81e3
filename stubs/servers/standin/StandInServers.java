// Starts the stand-ins for the app's two servers (not available here): the HTTP API server and the
// group and private WAMP chat servers, on 127.0.0.1. Run by hand (main) or from tests (startForTests).
package standin;

import java.io.IOException;

public class StandInServers {
    private static StandInServers forTests;

    private final ApiServer api;
    private final ChatServer group;
    private final ChatServer privateChat;

    /** Ports of 0 take free ports. */
    public StandInServers(int apiPort, int groupPort, int privatePort) throws IOException {
        api = new ApiServer(apiPort);
        group = new ChatServer(groupPort, false);
        privateChat = new ChatServer(privatePort, true);
    }

    public void start() {
        api.start();
        group.start();
        privateChat.start();
    }

    public void stop() {
        api.stop();
        group.stop();
        privateChat.stop();
    }

    public ApiServer api() {
        return api;
    }

    public ChatServer group() {
        return group;
    }

    public ChatServer privateChat() {
        return privateChat;
    }

    /** The settings the app's Config reads. */
    public String settings() {
        return "-Dskychat.server=" + api.url() + " -Dskychat.ws.group=" + group.uri()
                + " -Dskychat.ws.private=" + privateChat.uri();
    }

    /** Starts all three on free loopback ports once per JVM and points the app's Config at them. */
    public static synchronized StandInServers startForTests() {
        if (forTests == null) {
            try {
                StandInServers s = new StandInServers(0, 0, 0);
                s.start();
                System.setProperty("skychat.server", s.api.url());
                System.setProperty("skychat.ws.group", s.group.uri());
                System.setProperty("skychat.ws.private", s.privateChat.uri());
                forTests = s;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return forTests;
    }

    /** Usage: StandInServers [apiPort groupPort privatePort] — prints the settings and keeps running. */
    public static void main(String[] args) throws Exception {
        int[] ports = new int[3];
        for (int i = 0; i < ports.length && i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        StandInServers s = new StandInServers(ports[0], ports[1], ports[2]);
        s.start();
        System.out.println(s.settings());
        Thread.currentThread().join();
    }
}
