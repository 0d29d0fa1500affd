package com.connection.connect;

import control.Control;
import util.ExpandedRowKey;

/**
 * Decides where to connect and starts the connection. The server address ("host:port") comes
 * from a setting: Control's gateway host when the login set one, else the system property
 * "cylerel.server" (the start command and the tests set it), else the stored setting
 * SERVER_ADDRESS (readSetting). There is no built-in address: with none set, start() reports
 * the failure to the connect listener instead of connecting.
 */
public abstract class BaseConnectLogic {

    public static final String SERVER_PROPERTY = "cylerel.server";
    public static final String SERVER_SETTING = "SERVER_ADDRESS";

    /** The stored redirect hosts, one per kind of session. */
    public enum RedirectHost {
        FREE("REDIRECT_HOST_FOR_FREE"), DEMO("REDIRECT_HOST_FOR_DEMO"), PAID("REDIRECT_HOST_FOR_PAID");

        private final String key;

        RedirectHost(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    public static final RedirectHost[] REDIRECT_HOSTS = RedirectHost.values();

    private static volatile BaseConnectLogic instance;

    private final boolean hotbackup;
    private final boolean tablet;
    private volatile boolean started;
    private volatile boolean loginPending;

    protected BaseConnectLogic(boolean hotbackup, boolean tablet) {
        this.hotbackup = hotbackup;
        this.tablet = tablet;
    }

    public static void setInstance(BaseConnectLogic logic) {
        instance = logic;
    }

    public static BaseConnectLogic getInstance() {
        return instance;
    }

    public static BaseConnectLogic instance() {
        return instance;
    }

    /** A stored "host:port"; null when it is not of that form. */
    public static ExpandedRowKey parseRedirectHost(String value) {
        ConnectParams p = ConnectParams.fromHostPort("redirect", value, false, false);
        return p == null || !p.isValid() ? null : new ExpandedRowKey(p.getPort(), p.getHost());
    }

    // --- what the app provides

    public abstract String readSetting(String name);

    public abstract void saveSetting(String val);

    public abstract boolean isOfflineMode();

    public abstract String getUserName();

    public abstract boolean isFeatureEnabled(String key);

    public abstract void saveUserName(String name);

    public abstract boolean hasFlag(String key);

    public abstract long getLastConnectTime();

    public abstract boolean isLoggingEnabled();

    public abstract long getPingTimeout();

    public abstract void logEvent(String logCat, String logMess, long debugLevel);

    public abstract void markConnectTime();

    public abstract boolean pingServer(ExpandedRowKey server);

    // --- connecting

    /** Secure connect is off while the address setting asks for a plain connection (no TLS). */
    public boolean isSecureConnectSuppressed() {
        String address = serverAddress();
        return address == null || !isFeatureEnabled(address);
    }

    public boolean isHotbackup() {
        return hotbackup;
    }

    public boolean isTablet() {
        return tablet;
    }

    /** The server address setting, null when none is set. */
    public String serverAddress() {
        String a = Control.getInstance().gatewayHost;
        if (a == null || a.isEmpty()) {
            a = System.getProperty(SERVER_PROPERTY);
        }
        if (a == null || a.isEmpty()) {
            a = readSetting(SERVER_SETTING);
        }
        return a == null || a.trim().isEmpty() ? null : a.trim();
    }

    /** The params of the next connect (name "main"), from the address setting. */
    public ConnectParams createParams(boolean reconnect) {
        String address = serverAddress();
        ConnectParams p = ConnectParams.fromHostPort("main", address, reconnect, isFeatureEnabled(address));
        if (p == null) {
            p = new ConnectParams("main", null, 0, reconnect, false);
            p.setError("no server address set (" + SERVER_PROPERTY + " / " + SERVER_SETTING + ")");
        }
        return p;
    }

    /** Connects (through Control) to the server the setting names. */
    public void start() {
        started = true;
        loginPending = true;
        markConnectTime();
        Control.getInstance().connect(createParams(Control.getInstance().isConnectionDropped()));
    }

    public boolean isStarted() {
        return started;
    }

    /** The next connect starts a fresh login. */
    public void resetLogin() {
        loginPending = true;
    }

    /** At logout: not started, and the next connect starts a fresh login. */
    public void reset() {
        started = false;
        loginPending = true;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    public void onLoggedIn() {
        loginPending = false;
    }

    /** Stops connecting and closes the connection. */
    public void shutdown() {
        started = false;
        Control.getInstance().disconnectWithReason("shutdown", false);
    }
}
