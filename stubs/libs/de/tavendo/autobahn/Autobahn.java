// Stand-in for the de.tavendo.autobahn WAMP v1 client API (not served by any registry):
// the session, call and event callbacks the app implements, and the client operations it uses.
package de.tavendo.autobahn;

public interface Autobahn {

    /** Session life cycle; both methods run on the main thread. */
    interface SessionHandler {
        void onOpen();

        void onClose(int code, String reason);
    }

    /** Answer to one RPC; both methods run on the main thread. */
    interface CallHandler {
        void onResult(Object result);

        void onError(String errorUri, String errorDesc);
    }

    /** Events published to a subscribed topic; runs on the main thread. */
    interface EventHandler {
        void onEvent(String topic, Object event);
    }

    void connect(String wsUri, SessionHandler sessionHandler);

    boolean isConnected();

    void call(String procUri, Class<?> resultType, CallHandler callHandler, Object... args);

    void publish(String topic, Object event);

    void subscribe(String topic, Class<?> eventType, EventHandler eventHandler);
}
