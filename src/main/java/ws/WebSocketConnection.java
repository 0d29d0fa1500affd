package ws;

import java.util.concurrent.CopyOnWriteArrayList;

import com.connection.connect.DisconnectEvent;
import com.connection.connect.PreLoginMessage;

import commands.Command;
import control.Control;
import fields.AccountFields;
import gc.StompFrame;
import messages.AccountMessage;
import ws.services.BaseWebSocketService;

/**
 * The channel of the web-socket (STOMP) services. Its frames ride on the broker connection: each
 * STOMP frame is one 35=WS message with the frame text in STOMP_FRAME. startConnecting sends a
 * socket-level CONNECT (no "service" header); the server's CONNECTED opens the channel, and each
 * service then opens its own session (CONNECT with "service"). Frames from the server go to the
 * service named in their "service" header, or to all.
 */
public class WebSocketConnection {

    public static final String TYPE = "WS";

    /** The channel's (or a service's) state. */
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /** Debug switch: make the next single sign-on of the channel fail. */
    public static volatile boolean breakSso;

    private final CopyOnWriteArrayList<BaseWebSocketService> services = new CopyOnWriteArrayList<>();
    private final utils.ServiceLogger log = new utils.ServiceLogger("WebSocketConnection");
    private volatile State state = State.DISCONNECTED;

    private final Command receiver = new Command() {
        @Override
        public void onMessage(AccountMessage message) {
            StompFrame frame = StompFrame.parse(AccountFields.STOMP_FRAME.getString(message));
            if (frame != null) {
                onFrame(frame);
            }
        }

        @Override
        public void onError(String error) {
            onDisconnected(null);
        }

        @Override
        public boolean isFinished() {
            return false;
        }
    };

    public State getState() {
        return state;
    }

    public void registerService(BaseWebSocketService service) {
        services.addIfAbsent(service);
    }

    /** Opens the channel unless it is open or opening. */
    public synchronized void startConnecting() {
        if (state != State.DISCONNECTED) {
            return;
        }
        state = State.CONNECTING;
        log.log(".startConnecting" + (breakSso ? " (SSO broken on purpose)" : ""));
        StompRequest connect = new StompRequest("CONNECT", null, null);
        connect.setHeader("accept-version", "1.2");
        if (breakSso) {
            breakSso = false;
            connect.setHeader("sso", "broken");
        }
        if (!sendFrame(connect)) {
            state = State.DISCONNECTED;
        }
    }

    public void send(StompRequest request) {
        sendFrame(request);
    }

    private boolean sendFrame(StompRequest request) {
        PreLoginMessage m = new PreLoginMessage(TYPE);
        m.initialize();
        m.addField(AccountFields.STOMP_FRAME.of(request.encode()));
        return Control.getInstance().sendMessage(m, receiver) != null;
    }

    private void onFrame(StompFrame frame) {
        String service = frame.getHeader("service");
        if ("CONNECTED".equals(frame.getCommand()) && service == null) {
            state = State.CONNECTED;
            log.log(".connected");
            for (BaseWebSocketService s : services) {
                s.onSocketConnected();
            }
            return;
        }
        for (BaseWebSocketService s : services) {
            if (service == null || service.equals(s.getName())) {
                s.onMessage(frame);
            }
        }
    }

    /** The broker connection ended: the channel and its services are down. */
    public void onDisconnected(DisconnectEvent event) {
        log.log(".disconnected" + (event != null ? " " + event : ""));
        state = State.DISCONNECTED;
        for (BaseWebSocketService s : services) {
            s.onSocketDisconnected();
        }
    }

    /** The sinks that also get the channel's log lines. */
    public utils.LogListeners connectionLogListeners() {
        return log.listeners();
    }

    /** Debug: drops the channel as a lost connection would; its services see it go down. */
    public void dropConnection() {
        log.log(".dropConnection state=" + state);
        onDisconnected(null);
    }

    public void close() {
        if (state != State.DISCONNECTED) {
            sendFrame(new StompRequest("DISCONNECT", null, null));
        }
        onDisconnected(null);
        services.clear();
    }
}
