package connection;

import android.content.Context;
import android.webkit.CookieManager;

import cylerel.shared.app.BaseClient;
import login.LoginCredentials;
import utils.LogUtils;

/**
 * The client's user-specific connection state: connect() after a login with user-specific
 * config starts it once; new credentials (onCredentialsChanged) drop it so the next login starts
 * afresh. updateCookie puts the logged-in user into the web views' cookie of the server address.
 */
public class ConnectionMgr {
    public static final String USER_COOKIE = "cylerel_user";

    private final BaseClient client;
    private final Context context;
    private boolean connected;
    private final cylerel.shared.activity.login.LoginController.ModeChooserState modeChooserState =
            new cylerel.shared.activity.login.LoginController.ModeChooserState();

    public ConnectionMgr(BaseClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    public synchronized void connect() {
        if (!connected) {
            connected = true;
            LogUtils.logInfo("ConnectionMgr.connect: user-specific session started for " + client.getClass().getSimpleName());
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void onCredentialsChanged() {
        connected = false;
    }

    public static void updateCookie(LoginCredentials credentials) {
        String server = System.getProperty("cylerel.server");
        if (credentials == null || server == null || server.isEmpty()) {
            return;
        }
        try {
            CookieManager.getInstance().setCookie("http://" + server, USER_COOKIE + "=" + credentials.getUserName());
        } catch (RuntimeException e) {
            LogUtils.logWarning("ConnectionMgr.updateCookie: " + e.getMessage());
        }
    }

    /** Whether the login screen offers the live/paper mode chooser (set by the login controller). */
    public cylerel.shared.activity.login.LoginController.ModeChooserState getModeChooserState() {
        return modeChooserState;
    }
}
