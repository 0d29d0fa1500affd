/*
 * Holds the latest session state in one shared instance and tells registered listeners when it
 * changes. Each setter stores its value first and then notifies every listener, so a listener that
 * reads the getters sees the new value. Most changes go through onSessionChanged, which passes the
 * whole instance. A server message goes only to onServerMessage. The fields are volatile so other
 * threads read the latest write.
 */
package control;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays session events from Control to whoever shows them: the default account, trading
 * enabled, a message from the server, login sent, disconnected. It keeps the last of each.
 */
public class LocalSearchModeSetEvent {

    /** Told of each event; implement the ones needed. */
    public interface Listener {
        default void onServerMessage(String message) {
        }

        default void onSessionChanged(LocalSearchModeSetEvent state) {
        }
    }

    private static final LocalSearchModeSetEvent INSTANCE = new LocalSearchModeSetEvent();

    /**
     * Notification iterates a snapshot of this list, so a listener may add or remove listeners
     * during a callback; addIfAbsent keeps one listener from being told twice.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile String defaultAccount;
    private volatile boolean tradingEnabled;
    private volatile String serverMessage;
    private volatile boolean loginSent;
    private volatile boolean faLogin;
    private volatile int protocolVersion;
    private volatile boolean tokenLogin;

    public static LocalSearchModeSetEvent getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void changed() {
        for (Listener l : listeners) {
            l.onSessionChanged(this);
        }
    }

    public void setDefaultAccount(String account) {
        defaultAccount = account;
        changed();
    }

    public String getDefaultAccount() {
        return defaultAccount;
    }

    public void setTradingEnabled(boolean enabled) {
        tradingEnabled = enabled;
        changed();
    }

    public boolean isTradingEnabled() {
        return tradingEnabled;
    }

    /**
     * Unlike the other setters, this does not call changed(), so onSessionChanged listeners are
     * not told.
     */
    public void showServerMessage(String message) {
        serverMessage = message;
        for (Listener l : listeners) {
            l.onServerMessage(message);
        }
    }

    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * All four fields are written before changed() runs, so listeners are notified once rather
     * than once per field.
     */
    public void onLoginSent(boolean faLogin, int protocolVersion, boolean tokenLogin) {
        this.loginSent = true;
        this.faLogin = faLogin;
        this.protocolVersion = protocolVersion;
        this.tokenLogin = tokenLogin;
        changed();
    }

    public boolean isLoginSent() {
        return loginSent;
    }

    /**
     * Only loginSent is reset; the account, trading flag and login details keep their last values.
     */
    public void onDisconnected() {
        loginSent = false;
        changed();
    }
}
