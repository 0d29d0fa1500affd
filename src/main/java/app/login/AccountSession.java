package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.connection.auth2.AuthTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthManager;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenData;
import com.connection.auth2.TwoFactorAuth;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectListener;
import com.connection.connect.ConnectMode;
import com.connection.connect.ConnectParams;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionConfig;
import com.connection.connect.ConnectionListener;
import com.connection.connect.DisconnectEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broker.AppServices;
import app.listeners.StatusListener;
import config.ConfigStore;
import control.ConnectCallback;
import control.Control;
import control.LogoutOptions;
import control.LogoutReason;
import core.ConnectionMessage;
import cylerel.shared.activity.login.LoginCallback;
import cylerel.shared.activity.login.LoginController;
import cylerel.shared.app.AppState;
import cylerel.shared.app.AppThreads;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.ConnectLogic;
import cylerel.shared.app.LoginCancellation;
import cylerel.shared.intro.IntroManager;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.MobileTool;
import data.DataSource;
import fields.AccountFields;
import fyicontrol.FyiController;
import fyidata.ActiveConfigCallback;
import fyidata.AllConfigCallback;
import fyidata.FyiConfiguration;
import feature.fyi.lib.model.FyiType;
import handlers.BaseHandler;
import login.LoginCredentials;
import login.LoginInfo;
import messages.AccountMessage;
import messages.BaseRequest;
import session.SessionInfo;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoParams;
import util.ErrorInfo;
import util.StringUtils;
import utils.AppUtils;
import utils.LogUtils;

/**
 * The app's session client, the concrete BaseClient. TwsApp creates the one instance (init()),
 * which registers it as BaseClient.getInstance(). It runs the connection for a login: the login
 * screen hands the entered credentials to applyLogin (or startLogin), the session connects to the
 * server the address setting names (BaseConnectLogic) and, once connected, sends the login
 * through control.Control.login. Control tells it how the login ended (LoginCallback): logged in,
 * or refused with the server's text, which is shown to the user.
 */
public class AccountSession extends BaseClient implements LoginCallback, ConnectListener, LoginController {

    /** FYI configuration requests (JSON_DATA {"action": all|active|save|notifyPush, ...}). */
    public static final String FYI_CONFIG_TYPE = "FC";

    private static final long HELLO_TIMEOUT_MS = 10000;
    private static final long RECONNECT_DELAY_MS = 2000;

    private static volatile AccountSession s_instance;

    private final List<ConnectionListener> m_connectionListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> m_whenConnected = new CopyOnWriteArrayList<>();
    private volatile LoginCredentials m_credentials;
    private volatile ConnectMode m_connectMode = ConnectMode.FRESH;
    private volatile boolean m_loginPending;
    private volatile boolean m_loggingIn;
    private volatile boolean m_firstLogin = true;
    private volatile String m_loginError;
    private volatile long m_connId;
    private volatile AsyncHost m_host;
    private volatile ConnectCallback m_connectCallback;
    private volatile FyiController m_fyiController;
    private Bitmap m_whiteLabelLogo;
    private long m_lastLoginTime;
    private long m_sessionStart;

    /** Creates the session client once; later calls keep it. */
    public static synchronized void init() {
        if (s_instance == null) {
            s_instance = new AccountSession();
        }
    }

    public static AccountSession getInstance() {
        return s_instance;
    }

    public static AccountSession instance() {
        return s_instance;
    }

    public AccountSession() {
        super();
        Control control = Control.getInstance();
        control.setLoginCallback(this);
        control.setConnectListener(this);
    }

    // ---- login

    /** Starts a login with the credentials: connects first when there is no connection. */
    public void applyLogin(LoginCredentials credentials, ConnectMode mode) {
        m_credentials = credentials;
        m_connectMode = mode != null ? mode : ConnectMode.FRESH;
        m_loginError = null;
        m_redirecting = false;
        LoginCancellation.setCancelled(false);
        m_loginPending = true;
        m_loggingIn = true;
        if (Control.getInstance().isConnected()) {
            onConnected(0, false);
        } else {
            connectLogic().start();
        }
    }

    /** The connect logic of the address setting; made on first use. */
    private static BaseConnectLogic connectLogic() {
        if (BaseConnectLogic.getInstance() == null) {
            ConnectLogic.startConnectLogic();
        }
        return BaseConnectLogic.getInstance();
    }

    private synchronized void sendLogin() {
        LoginCredentials credentials = m_credentials;
        if (credentials == null || !m_loginPending) {
            return;
        }
        m_loginPending = false;
        showConnectingProgress(false);
        if (!m_connectMode.isReconnect() || m_connId == 0) {
            m_connId = System.currentTimeMillis();
        }
        Control.getInstance().login(credentials, m_connId, false, credentials.isPaperTrading(), null,
                !m_connectMode.isReconnect(), false, null, null, false, null, null, false);
    }

    /** The text of the last refused login; null after a successful one. */
    public String loginError() {
        return m_loginError;
    }

    public long lastLoginTime() {
        return m_lastLoginTime;
    }

    public AccountSession session() {
        return this;
    }

    public boolean isPaper() {
        return isPaperTrading();
    }

    public boolean isLive() {
        return isLoggedIn() && !isPaperTrading() && !isDemo();
    }

    private volatile boolean m_needsDataAvailabilityCheck;

    /** Recomputes the flags that follow the login state (whether market data availability is asked). */
    public void update() {
        m_needsDataAvailabilityCheck = isLive();
    }

    /** A live account is asked which markets' data it has (the quotes screens' availability dialog). */
    public boolean needsDataAvailabilityCheck() {
        return m_needsDataAvailabilityCheck;
    }

    public boolean isOverviewMode() {
        return isReadOnly();
    }

    public void setWhiteLabelLogo(Bitmap logo) {
        m_whiteLabelLogo = logo;
    }

    public Bitmap getCompanyLogo() {
        return m_whiteLabelLogo;
    }

    /** Opens a link: in the current screen's task when inApp and one is shown, else in a new task. */
    public void openUrl(String url, boolean inApp) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        AsyncHost host = m_host;
        Activity top = inApp && host != null ? host.activity() : null;
        Context context = top != null ? top : getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (top == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The screens' host of the session's events (the login subscription sets itself). */
    public void setAsyncHost(AsyncHost host) {
        m_host = host;
    }

    // ---- LoginCallback (what Control asks and tells during a login)

    @Override
    public void onResult(Object reply) {
        m_loggingIn = false;
        m_loginError = null;
        m_lastLoginTime = System.currentTimeMillis();
        m_sessionStart = m_lastLoginTime;
        String user = Control.getInstance().getUserName();
        if (user == null && m_credentials != null) {
            user = m_credentials.getUserName();
        }
        if (PersistentConfig.instance != null && user != null) {
            PersistentConfig.instance.setUname(user);
        }
        AppUtils.setUserLogin(user);
        // the logged-in user's own storage (watchlists, settings) that the rest of the login reads
        if (user != null && (cylerel.shared.persistent.UserPersistentStorage.getInstance() == null || !m_connectMode.isReconnect())) {
            cylerel.shared.persistent.UserPersistentStorage.initStorage(user, getAppContext());
        }
        LoginInfo info = reply instanceof AccountMessage ? LoginInfo.fromReply((AccountMessage) reply) : null;
        if (info != null) {
            Control.getInstance().setWhiteLabelLogoUrl(info.logoUrl());
        }
        onLoggedIn();
        if (m_connectMode.isReconnect()) {
            // the open screens ask the server that came back for their data again
            runOnUi(AppServices.getSubscriptionManager()::resubscribe);
        }
        m_firstLogin = false;
        ConnectCallback cb = m_connectCallback;
        m_connectCallback = null;
        if (cb != null) {
            cb.onConnected();
        }
        for (Runnable r : m_whenConnected) {
            m_whenConnected.remove(r);
            r.run();
        }
        AsyncHost host = m_host;
        if (host != null && info != null) {
            // the login flow goes on on the worker (LoginSubscription.onLoginImp expects it there)
            AppThreads.postToWorker(() -> host.onLogin(info, MobileAuthManager.getParams()));
        }
        notifyConnectionListeners();
    }

    @Override
    public void onError(String error) {
        onLoginRefused(null, error);
    }

    /** A refused login: the screens' host shows it as a login error, else the text is shown. */
    @Override
    public void onLoginRefused(String code, String error) {
        m_loggingIn = false;
        m_loginError = error;
        LogUtils.logError("AccountSession: login refused: " + error);
        ConnectCallback cb = m_connectCallback;
        m_connectCallback = null;
        if (cb != null) {
            cb.onFailed(error);
        }
        AsyncHost host = m_host;
        if (host != null) {
            host.loginError(new ErrorInfo(error, code), MobileAuthManager.getParams());
        } else {
            showMessage(error);
        }
        notifyConnectionListeners();
    }

    @Override
    public void onDone() {
    }

    @Override
    public void runOnUi(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public boolean isReconnecting() {
        return m_connectMode.isReconnect() && !isLoggedIn();
    }

    @Override
    public boolean isLoggingIn() {
        return m_loggingIn;
    }

    @Override
    public boolean isReconnectAllowed() {
        return m_credentials != null && PersistentConfig.instance.isAutoReconnect();
    }

    @Override
    public boolean isSecureReconnectSupported() {
        return false;
    }

    @Override
    public boolean hasPermanentToken() {
        LoginCredentials c = m_credentials;
        return c != null && c.hasPermanentToken();
    }

    @Override
    public boolean hasTstToken() {
        LoginCredentials c = m_credentials;
        return c != null && c.hasTstToken();
    }

    @Override
    public boolean usePermanentToken() {
        return hasPermanentToken() && StringUtils.isEmpty(m_credentials.getPassword());
    }

    @Override
    public boolean canUsePermanentToken() {
        return hasPermanentToken();
    }

    @Override
    public boolean canUseTstToken() {
        return hasTstToken();
    }

    @Override
    public XYZSessionTokenType getTstTokenType() {
        LoginCredentials c = m_credentials;
        return c != null && c.hasTstToken() ? c.getTokens().getTstToken().getType() : null;
    }

    @Override
    public List<TokenData> loadKeyTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenDataList tokens = readTokens(mode);
        return tokens != null ? tokens : Collections.<TokenData>emptyList();
    }

    @Override
    public void onRedirect(String hostPort) {
        Control.getInstance().setGatewayHost(hostPort);
        m_loginPending = m_credentials != null;
        connectLogic().start();
    }

    @Override
    public void onServerMessage(ConnectionMessage message, MobileAuthParams params) {
        AsyncHost host = m_host;
        if (message instanceof AccountMessage && AccountFields.AUTH_PROTOCOL.has((AccountMessage) message) && host != null) {
            // the login asks a second factor (the one AUTH_PROTOCOL names): the login screens ask the user for its code
            TwoFactorAuth auth = new TwoFactorAuth(AccountFields.AUTH_PROTOCOL.getString((AccountMessage) message));
            AppThreads.postToWorker(() -> host.onTwoFactorAuth(auth));
        } else if (message != null) {
            showMessage(message.toString());
        }
    }

    @Override
    public void onDisconnected() {
        m_loggingIn = false;
        notifyConnectionListeners();
    }

    @Override
    public void onLogout() {
        AppUtils.setUserLogin(null);
        m_sessionStart = 0;
        // the screens' host drops the user's sign-on, flags and caches (LoginSubscription)
        AsyncHost host = m_host;
        if (host != null) {
            host.onLoggingOut();
            host.onLoggedOut();
        }
    }

    @Override
    public void onLoginStopped() {
        m_loggingIn = false;
        m_loginPending = false;
    }

    // ---- ConnectListener (Control's connection events)

    @Override
    public void onReset() {
        for (ConnectionListener l : m_connectionListeners) {
            l.onServicesReset();
        }
    }

    @Override
    public boolean isActive() {
        return m_credentials != null;
    }

    /** The login goes out once the server's hello (the challenge the login answers) has arrived. */
    @Override
    public void onConnected(long time, boolean backgroundConn) {
        if (!m_loginPending) {
            return;
        }
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + HELLO_TIMEOUT_MS;
                while (!hasChallenge() && Control.getInstance().isConnected() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sendLogin();
            }
        }, "LoginAfterHello");
        waiter.setDaemon(true);
        waiter.start();
    }

    private static boolean hasChallenge() {
        dispatch.CommandDispatcher d = Control.getInstance().getDispatcher();
        return d != null && d.getChallenge() != null;
    }

    /**
     * A logged-in session whose connection dropped (not logged out) logs in again by itself (RECONNECT, the
     * session's credentials) while reconnecting is allowed, trying again while the server is away until the user
     * cancels it (the progress's Cancel); a login under way otherwise ends with the error.
     */
    @Override
    public void onDisconnected(DisconnectEvent error, Connection conn) {
        Control control = Control.getInstance();
        AsyncHost host = m_host;
        if (error != null && error.isReconnectable() && isReconnectAllowed() && host != null
                && (control.isReconnecting() || !m_loggingIn && m_sessionStart != 0)) {
            control.setReconnecting(true);
            AppThreads.worker().postDelayed(() -> {
                LoginCredentials credentials = m_credentials;
                if (credentials != null && control.isReconnecting() && !LoginCancellation.isCancelled()) {
                    host.reconnect(credentials);
                }
            }, RECONNECT_DELAY_MS);
        } else if (m_loggingIn) {
            onError(error != null ? String.valueOf(error) : "disconnected");
        }
        notifyConnectionListeners();
    }

    @Override
    public void onStatus(String status) {
    }

    @Override
    public void onConnecting() {
        showConnectingProgress(true);
    }

    /**
     * The login's progress (LoginSubscription.ProgressDialogState, where the login chain goes on), on the screen in
     * front: a reconnect's comes up over the screen the user is on, not over the login screen stopped under it.
     */
    private void showConnectingProgress(boolean connecting) {
        LoginSubscription subscription = m_loginSubscription;
        if (subscription != null && m_credentials != null) {
            Activity front = AppServices.getTopActivity();
            if (front != null && front != subscription.activity()) {
                subscription.attachActivity(front);
            }
            subscription.showConnectingProgress(connecting, subscription.isRedirecting());
        }
    }

    @Override
    public void onMessage(ConnectionMessage message) {
    }

    private void notifyConnectionListeners() {
        for (ConnectionListener l : m_connectionListeners) {
            l.onConnectionStateChanged();
        }
    }

    // ---- BaseClient

    @Override
    public Context getAppContext() {
        return BaseTwsPlatform.s_app;
    }

    @Override
    public boolean hasExistingLogin() {
        return m_credentials != null;
    }

    @Override
    public boolean isBulletinCapable() {
        return true;
    }

    @Override
    public void onSessionReset() {
        m_loginPending = false;
        m_loggingIn = false;
    }

    @Override
    public ConnectParams getConnectionState() {
        return connectLogic().createParams(Control.getInstance().isConnectionDropped());
    }

    /** Logs in again with the credentials of the last login (ssoToken, when given, as its token). */
    @Override
    public boolean performLogin(String callerContext, boolean workOffline, String ssoToken, boolean logout,
                                SsoParams ssoParams, RestWebAppSsoParamsMgr.SSOTypeForWebApps webAppSsoType,
                                MobileTool.ToolCallback mobileToolCallback) {
        if (isLoggedIn() && !logout) {
            return true;
        }
        LoginCredentials credentials = m_credentials;
        if (credentials == null || workOffline) {
            LogUtils.logInfo("AccountSession.performLogin(" + callerContext + "): no login to repeat");
            return false;
        }
        applyLogin(credentials, ConnectMode.RECONNECT);
        return true;
    }

    @Override
    public void connectWithCallback(boolean preferStay, boolean showAsAlert, ConnectCallback subscriberCallback) {
        if (isLoggedIn() && preferStay) {
            if (subscriberCallback != null) {
                subscriberCallback.onConnected();
            }
            return;
        }
        if (m_credentials == null) {
            if (subscriberCallback != null) {
                subscriberCallback.onFailed("no login");
            }
            return;
        }
        m_connectCallback = subscriberCallback;
        applyLogin(m_credentials, ConnectMode.RECONNECT);
    }

    // ---- AppSessionFacade

    @Override
    public void startLogin(LoginCredentials credentials) {
        applyLogin(credentials, ConnectMode.FRESH);
    }

    @Override
    public void login(LoginCredentials credentials, ConnectionConfig config) {
        if (config != null && config.getAddress() != null) {
            Control.getInstance().setGatewayHost(config.getAddress());
        }
        applyLogin(credentials, ConnectMode.FRESH);
    }

    @Override
    public void logout() {
        m_credentials = null;
        m_loginPending = false;
        m_loggingIn = false;
        Control.getInstance().logout(LogoutReason.USER);
        BaseConnectLogic logic = BaseConnectLogic.getInstance();
        if (logic != null) {
            logic.reset();
        }
        AppUtils.setUserLogin(null);
        notifyConnectionListeners();
    }

    @Override
    public void disconnect() {
        Control.getInstance().disconnectWithReason("disconnect", false);
    }

    /** Ends the connection: a logout when the options say so, then connects again when asked. */
    public void disconnect(LogoutOptions options) {
        LoginCredentials credentials = m_credentials;
        if (options.logout()) {
            logout();
        } else {
            disconnect();
        }
        if (options.reconnect() && credentials != null) {
            applyLogin(credentials, ConnectMode.RECONNECT);
        }
    }

    /** The app is closing: the connect logic stops and the session's login is forgotten. */
    public void closeSession() {
        stopSession();
        m_credentials = null;
        m_loginPending = false;
        m_loggingIn = false;
    }

    /** The screens' host of the session's events (the login subscription). */
    public AsyncHost getHost() {
        return m_host;
    }

    /** The facade's isConnected is the demo session (BaseClient.logLoginState prints it as "Demo"; SettingsBuilder, NavMenuHandler read it so). */
    @Override
    public boolean isConnected() {
        return isDemo();
    }

    @Override
    public boolean isLoggedIn() {
        return Control.getInstance().isLoggedIn();
    }

    @Override
    public boolean isLoginInProgress() {
        return m_loggingIn;
    }

    @Override
    public boolean isSessionActive() {
        return isLoggedIn();
    }

    @Override
    public boolean isRestoring() {
        return m_loggingIn && m_connectMode.isReconnect();
    }

    @Override
    public boolean isFirstLogin() {
        return m_firstLogin;
    }

    @Override
    public String getUserName() {
        String user = Control.getInstance().getUserName();
        if (user == null && m_credentials != null) {
            user = m_credentials.getUserName();
        }
        return user;
    }

    @Override
    public void setUserName(String userName) {
        if (PersistentConfig.instance != null) {
            PersistentConfig.instance.setUname(userName);
        }
    }

    @Override
    public boolean isValidUser(String userName) {
        return StringUtils.isNotEmpty(userName) && userName.trim().equals(userName);
    }

    @Override
    public void saveCredentials(String userName, String password, long expirationDate) {
        setUserName(userName);
    }

    @Override
    public void clearCredentials() {
        m_credentials = null;
        if (PersistentConfig.instance != null) {
            PersistentConfig.instance.setUname(null);
        }
    }

    @Override
    public String getServerName() {
        BaseConnectLogic logic = connectLogic();
        return logic != null ? logic.serverAddress() : null;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return new SessionInfo(getUserName(), getServerName(), m_sessionStart);
    }

    @Override
    public ConnectParams createConnectParams(ConnectionConfig config) {
        return config.toParams("main", Control.getInstance().isConnectionDropped());
    }

    @Override
    public boolean hasValidTokens(LoadedTokenDataList tokens) {
        return tokens != null && !tokens.isEmpty() && tokens.isComplete();
    }

    @Override
    public boolean isPaperTrading() {
        LoginCredentials c = m_credentials;
        return c != null && c.isPaperTrading();
    }

    @Override
    public boolean isDemo() {
        return Control.isDemoMode();
    }

    @Override
    public DataSource getDataSource() {
        return isDemo() ? DataSource.DEMO : DataSource.SERVER;
    }

    @Override
    public boolean isReadOnly() {
        return Control.getInstance().getStateHolder().isReadOnly();
    }

    @Override
    public boolean isTradingAllowed() {
        return isLoggedIn() && Control.getInstance().isTradingEnabled();
    }

    @Override
    public void resetSession() {
        onSessionReset();
    }

    @Override
    public void startSession() {
        connectLogic().start();
    }

    @Override
    public void stopSession() {
        BaseConnectLogic logic = BaseConnectLogic.getInstance();
        if (logic != null) {
            logic.shutdown();
        }
    }

    @Override
    public void restartSession() {
        stopSession();
        if (m_credentials != null) {
            applyLogin(m_credentials, ConnectMode.RECONNECT);
        } else {
            startSession();
        }
    }

    @Override
    public boolean isTokenLoginEnabled() {
        return isTokenStorageEnabled();
    }

    @Override
    public boolean isSsoEnabled() {
        return false;
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        m_connectionListeners.clear();
        if (listener != null) {
            m_connectionListeners.add(listener);
        }
    }

    /** Runs the action now when logged in, else once the next login succeeds. */
    @Override
    public void runWhenConnected(Runnable action) {
        if (isLoggedIn()) {
            action.run();
        } else {
            m_whenConnected.add(action);
        }
    }

    /** Shows the text to the user: through the screens' host, else as a toast. */
    @Override
    public void showMessage(final String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        final AsyncHost host = m_host;
        if (host != null) {
            host.showMessage(message);
            return;
        }
        final Context context = getAppContext();
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public AsyncHost getAsyncHost() {
        return m_host;
    }

    @Override
    public IntroManager getIntroManager() {
        return getIntroPage();
    }

    @Override
    public push.PushHandler getConnection() {
        return getPushHandler();
    }

    @Override
    public synchronized FyiController getFyiController() {
        if (m_fyiController == null) {
            m_fyiController = new FyiController(getPushHandler());
        }
        return m_fyiController;
    }

    @Override
    public ConfigStore getConfigStore() {
        return null;
    }

    @Override
    public AppState getAppState() {
        return null;
    }

    /** Keeps a setting value (the connect logic's saved server address). */
    @Override
    public void saveValue(String value) {
        if (PersistentConfig.instance != null) {
            PersistentConfig.instance.putString(BaseConnectLogic.SERVER_SETTING, value);
        }
    }

    @Override
    public boolean hasValue(String key) {
        return PersistentConfig.instance != null && PersistentConfig.instance.has(key);
    }

    @Override
    public boolean isLoggingEnabled() {
        return LogUtils.isLogEnabled();
    }

    @Override
    public void logEvent(String category, String message, long debugLevel) {
        LogUtils.logInfo(category + ": " + message);
    }

    // ---- what the login flow (LoginSubscription) asks of the session

    private volatile String m_lastUserName;
    private volatile String m_upgradeUrl;
    private volatile String m_loginFeatures;
    private volatile boolean m_redirecting;
    private volatile boolean m_fullAccessLogin;
    private volatile LoadedTokenDataList m_loadedTokens = new LoadedTokenDataList();
    private final AccountState m_accountState = new AccountState();
    private final AuthManager m_authManager = new AuthManager();
    private final LoginStore m_loginStore = new LoginStore();

    /** The session's stored-token state. */
    public class AccountState {
        /** A logged-in session with the server's session token. */
        public boolean hasSession() {
            return isLoggedIn() && Control.getInstance().getSessionToken() != null;
        }

        /** The kind of the token the current login uses, null for a password login. */
        public XYZSessionTokenType getSessionTokenType() {
            LoginCredentials c = m_credentials;
            TokenData t = c != null ? c.getPreferredToken() : null;
            return t != null ? t.getType() : null;
        }

        public boolean hasStoredTokens() {
            return getPrimaryTokenStore().hasStoredToken();
        }

        public void clear() {
            getPrimaryTokenStore().clearTokens();
        }
    }

    /** Answers of the auth flow that do not come from a screen. */
    public class AuthManager {
        /** The user chose to go on read-only instead of answering the second factor. */
        public void sendB2fReadOnly(com.connection.auth2.AuthProcessor processor) {
            Control.getInstance().sendMessage(login.LoginMessage.plainBytes(null), null);
            Control.getInstance().setReadOnlyMode(true);
        }

        public void clear() {
            com.connection.auth2.AuthSession.clear();
            com.connection.auth2.AuthFlags.resetSelection();
        }
    }

    /** The session's login; the remembered user name (PersistentConfig) stays for the next login. */
    public class LoginStore {
        public void clear() {
            m_lastUserName = null;
            m_credentials = null;
        }
    }

    public AccountState getAccountState() {
        return m_accountState;
    }

    public AuthManager getAuthManager() {
        return m_authManager;
    }

    public LoginStore getLoginStore() {
        return m_loginStore;
    }

    /** The session the logout ends (this one). */
    public AccountSession getTradingSession() {
        return this;
    }

    public session.ServerState getServerState() {
        // none without credentials (logged out): the callers then stop, as they can't know the user
        return m_credentials != null ? new session.ServerState(m_credentials) : null;
    }

    public String lastUserName() {
        return m_lastUserName;
    }

    public String currentUserName() {
        String user = getUserName();
        return user != null ? user : m_lastUserName;
    }

    public boolean isGuest() {
        return isDemo();
    }

    /** The user is an impact (IMPACT app) user (FEATURES flag "impactUser"). */
    public boolean isImpactUser() {
        return Control.getInstance().getStateHolder().has("impactUser");
    }

    public boolean isFullAccessLogin() {
        return m_fullAccessLogin;
    }

    /** The blank navigation screen may go on to its destination once logged in. */
    public boolean canOpenDestination() {
        return isLoggedIn() && !m_loggingIn;
    }

    public void setLoginFeatures(String features) {
        m_loginFeatures = features;
    }

    public void setUpgradeUrl(String url) {
        m_upgradeUrl = url;
    }

    public String upgradeUrl() {
        return m_upgradeUrl;
    }

    /** Opens the page of the newer app version the login offered; nothing when none was offered. */
    public void upgrade() {
        openUrl(upgradeUrl(), false);
    }

    public boolean isAuthRunning() {
        return m_loggingIn && com.connection.auth2.MobileAuthManager.getParams() != null;
    }

    public boolean isRedirecting() {
        return m_redirecting;
    }

    /** The server sent the login elsewhere: connect there and log in again. */
    public void redirect(String hostPort) {
        m_redirecting = true;
        onRedirect(hostPort);
    }

    /** Shows the stored-token prompt of a login. */
    public void showTokenAuth(tokenauth.TokenAuthDialog dialog) {
        dialog.show();
    }

    /** The params of a connect in the mode (the address setting's server). */
    public ConnectParams connectParams(ConnectMode mode) {
        return connectLogic().createParams(mode != null && mode.isReconnect());
    }

    /** The tokens the last loadTokens read. */
    public LoadedTokenDataList loadedTokens() {
        return m_loadedTokens;
    }

    public LoadedTokenDataList loadTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenDataList tokens = readTokens(mode);
        m_loadedTokens = tokens != null ? tokens : new LoadedTokenDataList();
        return m_loadedTokens;
    }

    /** The stored tokens a login can use instead of a password (empty when none). */
    public LoadedTokenDataList getAvailableTokens() {
        return loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    /** The user confirmed taking over the session running elsewhere: the login goes on. */
    public void onCompetitionConfirmed() {
        Control.getInstance().getCloudState().getTimer().restart();
        if (m_credentials != null && !isLoggedIn()) {
            applyLogin(m_credentials, ConnectMode.RECONNECT);
        }
    }

    // ---- LoginController

    @Override
    public LoginController getLoginController() {
        return this;
    }

    @Override
    public void startDemoLogin(LoginCredentials credentials) {
        applyLogin(credentials, ConnectMode.FRESH);
    }

    /** A login of the remembered user with the OAuth auth code as its key token. */
    @Override
    public void startRestAuth(String authCode) {
        String user = PersistentConfig.instance != null ? PersistentConfig.instance.getUname() : null;
        boolean paper = PersistentConfig.instance != null && PersistentConfig.instance.isPaperTrading();
        LoadedTokenDataList tokens = new LoadedTokenDataList(new AuthTokenData(XYZSessionTokenType.ZENITH_KEY, authCode, user));
        applyLogin(new LoginCredentials(user, "", tokens, paper), ConnectMode.FRESH);
    }

    @Override
    public LoginController.ModeChooserState getModeChooserState() {
        return connectionMgr.getModeChooserState();
    }

    /**
     * The FYI list's request sender, null while not logged in: a subscribe (re)loads the user's FYI
     * messages (PushHandler.requestMessages) and answers with the messages held so far; the list
     * hears the reply through the push handler's listeners.
     */
    public sender.RequestSender getSender() {
        if (!isLoggedIn()) {
            return null;
        }
        return callback -> {
            push.PushHandler handler = getPushHandler();
            handler.requestMessages();
            callback.onSuccess(0, handler.getMessages());
        };
    }

    // ---- FyiService: the user's FYI configurations on the server (35=FC, JSON)

    @Override
    public void requestAllConfigurations(final AllConfigCallback callback) {
        sendFyiConfig("all", null, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                callback.onConfigurations(requestId(msg), parseConfigurations(response));
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void requestActiveConfigurations(final ActiveConfigCallback callback) {
        sendFyiConfig("active", null, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                callback.onConfigurations(requestId(msg), parseConfigurations(response));
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void saveConfigs(List configurations, StatusListener listener) {
        JSONArray list = new JSONArray();
        try {
            for (Object o : configurations) {
                FyiConfiguration c = (FyiConfiguration) o;
                list.put(new JSONObject().put("type", c.getType() != null ? c.getType().getCode() : null).put("enabled", c.isEnabled()).putOpt("name", c.getName()).put("on", c.isOn()));
            }
            sendFyiConfig("save", new JSONObject().put("configurations", list), statusHandler(listener));
        } catch (JSONException e) {
            listener.onMessage(e.getMessage());
        }
    }

    @Override
    public void saveNotifyPush(String account, boolean notifyPush, StatusListener listener) {
        try {
            sendFyiConfig("notifyPush", new JSONObject().put("account", account).put("notifyPush", notifyPush), statusHandler(listener));
        } catch (JSONException e) {
            listener.onMessage(e.getMessage());
        }
    }

    private static BaseHandler statusHandler(final StatusListener listener) {
        return new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                listener.onProgress(100);
            }

            @Override
            public void onError(String error) {
                listener.onMessage(error);
            }
        };
    }

    private static void sendFyiConfig(String action, JSONObject params, BaseHandler handler) {
        BaseRequest request = new BaseRequest(FYI_CONFIG_TYPE);
        request.initialize();
        try {
            JSONObject o = params != null ? params : new JSONObject();
            o.put("action", action);
            request.addField(AccountFields.JSON_DATA.of(o.toString()));
        } catch (JSONException e) {
            handler.onError(e.getMessage());
            return;
        }
        if (Control.getInstance().sendMessage(request, handler) == null) {
            handler.onError("not connected");
        }
    }

    private static int requestId(AccountMessage msg) {
        Long id = msg != null ? AccountFields.REQUEST_ID.getLong(msg) : null;
        return id != null ? id.intValue() : 0;
    }

    /** {"configurations": [{"type", "enabled", "name", "on"}]} as FyiConfiguration list. */
    private static List parseConfigurations(JSONObject response) {
        List<FyiConfiguration> out = new ArrayList<>();
        JSONArray list = response != null ? response.optJSONArray("configurations") : null;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null) {
                    FyiConfiguration c = new FyiConfiguration(FyiType.fromCode(o.optString("type")), o.optBoolean("enabled"));
                    c.setName(o.optString("name", null));
                    c.setOn(o.optBoolean("on"));
                    out.add(c);
                }
            }
        }
        return out;
    }
    private LoginSubscription m_loginSubscription;

    /** The login flow's subscription (screens, states); made once, and it becomes the session's host. */
    public synchronized LoginSubscription getLoginSubscription() {
        if (m_loginSubscription == null) {
            m_loginSubscription = new LoginSubscription(this);
            setAsyncHost(m_loginSubscription);
        }
        return m_loginSubscription;
    }

    public LoginSubscription getMainSubscription() {
        return getLoginSubscription();
    }

    public LoginSubscription loginHandler() {
        return getLoginSubscription();
    }

    /** A screen of the login flow is shown: the subscription follows it. */
    public void initForActivity(android.app.Activity activity) {
        getLoginSubscription().bind(activity);
    }

    /** The latest P&L is shown next to a position's P&L (the login's feature flag isLatestPnlEnabled). */
    public boolean showLatestPnl() {
        return control.Control.getInstance().getStateHolder().has("isLatestPnlEnabled");
    }
}
