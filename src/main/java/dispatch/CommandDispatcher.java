package dispatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.connection.connect.BaseDispatcher;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * The app's dispatcher: besides the waiting requests it holds the standing handlers the session
 * installs (login, read-write switch, links, scanner, rollover) in named slots, and keeps the
 * login challenge the server sends in its hello (35=H).
 */
public class CommandDispatcher extends BaseDispatcher {

    public static final String HELLO = "H";

    private final Map<String, Command> slots = new ConcurrentHashMap<>();
    private volatile String challenge;
    private volatile long serverTime;
    private volatile Object chartSettings;

    public CommandDispatcher() {
        // account values are pushed by the server without a request
        setCommand(account.AccountUpdates.Dispatcher.COMMAND);
    }

    private void setSlot(String slot, Command command) {
        Command old = command == null ? slots.remove(slot) : slots.put(slot, command);
        if (old != null) {
            unsetCommand(old);
        }
        if (command != null) {
            setCommand(command);
        }
    }

    public Command getSlot(String slot) {
        return slots.get(slot);
    }

    public void setLoginHandler(Command handler) {
        setSlot("login", handler);
    }

    public void setSwitchHandler(Command handler) {
        setSlot("switch", handler);
    }

    public void setLinksCommand(Command command) {
        setSlot("links", command);
    }

    public void setScannerCommand(Command command) {
        setSlot("scanner", command);
    }

    public void setRolloverProcessor(Command processor) {
        setSlot("rollover", processor);
    }

    public void setChartSettings(Object settings) {
        chartSettings = settings;
    }

    public Object getChartSettings() {
        return chartSettings;
    }

    /** The challenge of the server's last hello, null before one arrived. */
    public String getChallenge() {
        return challenge;
    }

    public long getServerTime() {
        return serverTime;
    }

    @Override
    protected boolean deliverUnsolicited(AccountMessage message) {
        if (HELLO.equals(message.getType())) {
            challenge = AccountFields.SESSION_CHALLENGE.getString(message);
            Long t = AccountFields.SERVER_TIME.getLong(message);
            serverTime = t != null ? t : 0L;
        }
        // the server's async pushes (toasts, notifies, prompts, bulletins ...) go to the session's notification center
        control.AsyncNotificationCenter center = control.Control.getInstance().getNotificationCenter();
        if (center != null && center.getNotifyProcessor().process(message)) {
            return true;
        }
        return super.deliverUnsolicited(message);
    }
}
