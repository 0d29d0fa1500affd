package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the IB Push server (the app's own push channel where Google messaging is not
 * used), which this build cannot reach. It keeps one connection per process: a connected client
 * gets the messages queued for it (a test or the debug menu can queue some) and its text
 * requests are answered. Requests: "ping" gives "pong", "status" gives "connected" or
 * "disconnected", anything else "unknown request: <text>".
 */
public final class IbPushServer {

    /** A message the server pushes: title and text. */
    public static final class Message {
        public final String title;
        public final String text;

        public Message(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** The connected client. */
    public interface Client {
        void onPush(Message message);
    }

    private static final List<Message> s_queue = new ArrayList<>();
    private static Client s_client;

    private IbPushServer() {
    }

    public static synchronized void connect(Client client) {
        s_client = client;
        for (Message m : s_queue) {
            client.onPush(m);
        }
        s_queue.clear();
    }

    public static synchronized void disconnect(Client client) {
        if (s_client == client) {
            s_client = null;
        }
    }

    public static synchronized boolean isConnected() {
        return s_client != null;
    }

    /** Pushes the message to the connected client, or keeps it until one connects. */
    public static synchronized void push(String title, String text) {
        Message m = new Message(title, text);
        if (s_client != null) {
            s_client.onPush(m);
        } else {
            s_queue.add(m);
        }
    }

    private static final Map<String, String> s_devices = new HashMap<>();

    /** Registers a device of the account (com.ibpush.PushRegistrar); its new device token. */
    public static synchronized String registerDevice(String accountId, String clientId) {
        String devToken = "ibpush-" + UUID.randomUUID();
        s_devices.put(devToken, accountId);
        return devToken;
    }

    /** The account a device token was registered for, or null when the server knows no such device. */
    public static synchronized String accountOf(String devToken) {
        return s_devices.get(devToken);
    }

    public static synchronized String request(String request) {
        if ("ping".equals(request)) {
            return "pong";
        }
        if ("status".equals(request)) {
            return s_client != null ? "connected" : "disconnected";
        }
        return "unknown request: " + request;
    }
}
