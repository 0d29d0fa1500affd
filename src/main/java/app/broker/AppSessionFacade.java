package app.broker;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectParams;
import com.connection.connect.ConnectionConfig;
import com.connection.connect.ConnectionListener;

import config.ConfigStore;
import data.DataSource;
import cylerel.shared.app.AppState;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.intro.IntroManager;
import login.LoginCredentials;
import session.SessionInfo;

/**
 * Session, login and connection operations, reached through AppServices.getSessionFacade.
 */
public interface AppSessionFacade extends fyiservice.FyiService {
    void disconnect();

    IntroManager getIntroManager();

    String getUserName();

    ConnectParams createConnectParams(ConnectionConfig config);

    SessionInfo getSessionInfo();

    /** The login of this session (its credentials); null when there is none. */
    default session.ServerState getServerState() {
        return null;
    }

    boolean isConnected();

    void logout();

    /**
     * Returns the same ConnectParams type that createConnectParams builds from a config.
     */
    ConnectParams getConnectionState();

    boolean isRestoring();

    void saveCredentials(String userName, String password, long expirationDate);

    boolean isLoggedIn();

    /** The session is logged in and the server accepted its authentication (Control.isAuthenticated). */
    default boolean isAuthenticated() {
        return isLoggedIn() && control.Control.getInstance().isAuthenticated();
    }

    DataSource getDataSource();

    boolean hasValidTokens(LoadedTokenDataList tokens);

    String getServerName();

    boolean isValidUser(String userName);

    boolean isPaperTrading();

    boolean isDemo();

    void resetSession();

    boolean isReadOnly();

    ConfigStore getConfigStore();

    AsyncHost getAsyncHost();

    boolean isSessionActive();

    void setUserName(String userName);

    void startSession();

    boolean isLoginInProgress();

    boolean isTokenLoginEnabled();

    boolean isSsoEnabled();

    void setConnectionListener(ConnectionListener listener);

    void stopSession();

    /**
     * login takes credentials and a connection config; startLogin below takes only credentials.
     */
    void login(LoginCredentials credentials, ConnectionConfig config);

    void restartSession();

    AppState getAppState();

    boolean isReconnecting();

    /**
     * Takes the action to run as a Runnable; when it runs is up to the implementation.
     */
    void runWhenConnected(Runnable action);

    boolean isTradingAllowed();

    void showMessage(String message);

    void clearCredentials();

    boolean isFirstLogin();

    void startLogin(LoginCredentials credentials);

    push.PushHandler getConnection();

    void saveValue(String value);

    boolean hasValue(String key);

    boolean isLoggingEnabled();

    void logEvent(String category, String message, long debugLevel);

    fyicontrol.FyiController getFyiController();
    /** The login operations the login screens start (demo login, REST auth, mode chooser). */
    cylerel.shared.activity.login.LoginController getLoginController();

    // What the session (BaseClient) provides to its callers besides the above.
    IntroManager getIntroPage();

    tokens.TokenStore getTokenStore();

    session.SessionCredentials getLoginHandler();

    String getClientName();

    boolean isEmailVerificationNeeded();

    void onLoggedIn();

    boolean shouldShowApprovalNotice();

    push.PushHandler getPushHandler();

    boolean isPermanentTokenLogin();

    boolean isOfflineMode();

    boolean isReady();

    void onConnectionChanged(com.connection.connect.ConnectionEvent event);

    config.AppConfig getAppConfig();

    boolean isBulletinCapable();

    void updateToken(String token);

    /**
     * The session asks the user about delayed market data where live data is not available (off
     * while the server accepts delayed data on the user's behalf, flag delayedDataAutoAccept).
     */
    default boolean isDataAvailabilityEnabled() {
        return isLoggedIn() && !control.ControlFlags.delayedDataAutoAccept.isEnabled();
    }

    /** The portfolio P&L columns are the daily P&L ones (server flag "dpl"), else the full unrealized P&L. */
    default boolean isDpl() {
        return control.ControlFlags.current().has("dpl");
    }

    /** A free (demo) session. */
    default boolean isFree() {
        return isDemo();
    }

    /** A logged-in session of a paying (not demo) user. */
    default boolean isPaidLogin() {
        return isLoggedIn() && !isDemo();
    }

    /** Drops the session's state (as resetSession). */
    default void reset() {
        resetSession();
    }
}
