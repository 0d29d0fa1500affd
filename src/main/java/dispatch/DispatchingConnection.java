package dispatch;

import com.connection.connect.ConnectListener;
import com.connection.connect.ConnectParams;
import com.connection.connect.Connection;
import com.connection.connect.DisconnectEvent;

import messages.AccountMessage;

/**
 * The broker connection with its dispatcher: each received frame becomes an AccountMessage that
 * the dispatcher hands to its request's command; what no command takes goes to the listener.
 */
public class DispatchingConnection extends Connection {

    private final CommandDispatcher dispatcher = new CommandDispatcher();
    private final DispatchingConnection previous;

    public DispatchingConnection(ConnectParams params, DispatchingConnection previous, boolean start) {
        super(params, start);
        this.previous = previous;
    }

    public static DisconnectEvent createDisconnectEvent(String serverMessage, String reason, int code) {
        return new DisconnectEvent(code, reason, serverMessage);
    }

    public DispatchingConnection getPrevious() {
        return previous;
    }

    @Override
    public CommandDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    protected void onFrame(String text) {
        AccountMessage message = new AccountMessage(text);
        if (!dispatcher.dispatch(message)) {
            ConnectListener l = getConnectListener();
            if (l != null) {
                l.onMessage(message);
            }
        }
    }
}
