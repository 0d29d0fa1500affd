/*
 * Holds the app's single login session: the current credentials, three token stores plus a token
 * cache, the last connection state, the push handler and the one-shot intent and callback waiting
 * for the next login. Concrete subclasses provide the login itself (performLogin), the connect
 * call, the app context and the bulletin capability. The checkLogin-style methods all narrow to
 * performLogin. The base class then handles what happens after a login in onLoggedIn: it stores
 * per-user settings, sets up the push handler and FYI registration, and subscribes market values.
 * logoutAndDisconnect undoes this by clearing every shared cache and singleton manager. Static
 * helpers read the singleton set in the constructor, so they work only after a subclass instance
 * exists.
 */
package cylerel.shared.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.connection.auth2.AuthCode;
import com.connection.auth2.AuthMethods;
import com.connection.auth2.AuthTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthManager;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import cylerel.shared.app.ConnectLogic;
import com.connection.connect.ConnectParams;
import com.connection.connect.ConnectionEvent;

import account.Account;

import accounts.AccountId;

import appdata.AppDataManager;

import auth.AuthToken;

import clientinfo.ClientInfo;

import connection.ConnectionMgr;
import connection.SessionDataMgr;

import control.ConnectCallback;
import control.Control;
import control.ControlFlags;
import control.LogonStates;
import control.LogoutReason;

import utils.JsonUtils;

import currencies.AvailableCurrenciesDataManager;
import datamgr.CachedDataManager;
import datamgr.LookupDataManager;
import datamgr.ReferenceDataManager;

import cylerel.activity.orders.orderconditions.TimeZoneResolver;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.config.BaseConfig;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.activity.orders.OrderEntryCache;
import cylerel.shared.auth.token.KeyStoreAccessor;
import cylerel.shared.fyi.FyiNotificationLogic;
import cylerel.shared.fyi.FyiUnreadCounterMgr;
import cylerel.shared.intro.IntroListener;
import cylerel.shared.intro.IntroManager;
import cylerel.shared.logos.CompanyLogoLoader;
import cylerel.shared.persistent.SharedPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.table.TableColumnsCache;
import cylerel.shared.util.ValueConsumer;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.MobileTool;

import images.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.LoginCredentials;
import login.LoginFeatures;
import login.UserCredentialsForDemoEmail;

import orders.AccountRelatedDataManager;
import orders.AlgoRequestCache;
import orders.DecisionMakers;

import portfolio.PortfolioEventBus;

import push.PushHandler;

import push.PushRegistrationManager;

import cylerel.app.R;

import app.broker.AppServices;
import app.broker.AppSessionFacade;

import session.SessionCredentials;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoParams;

import util.StringUtils;

import subscriptions.SubscriptionRegistry;

import tokencache.TokenCache;
import config.AppConfig;

import tokenauth.SessionTokenAccessor;
import tokens.TokenSession;
import tokens.TokenStore;

import uportfolio.UPortfolioType;

import usercache.UserDataCache;

import usersession.UserSessionCache;

import utils.CredentialsPair;
import utils.DevSettings;
import utils.DeviceUtils2;
import utils.LogUtils;
import utils.ValuePair;
import utils.WorkerInfo;

/**
 * Abstract base of the app's session facade. The constructor registers each new instance as the
 * static singleton, so the most recently built client is the one getInstance and all static
 * helpers see.
 */
public abstract class BaseClient implements AppSessionFacade {
    /**
     * Wall-clock millis of the last passed seamless login. It is 0 after resetSeamlessTimestamp,
     * and then getSeamlessElapsedMillis returns the full current epoch time, so any elapsed-time
     * limit is exceeded.
     */
    public static long seamlessPassedTimestamp;
    public IntroManager introMgr;
    public final ConnectionMgr connectionMgr;
    public Bitmap logoBitmap;

    /**
     * These three switches are read by buildLoginFeatures. When one is false its login feature is
     * left out and an info line is logged instead.
     */
    public static boolean dsaEnabled = true;
    public static boolean complexStudiesEnabled = true;
    public static boolean dsaViaSmsEnabled = true;

    /**
     * The isEnabled of this capability alone decides whether buildLoginFeatures requests
     * ACCOUNT_ON_DEMAND.
     */
    public static final DeviceUtils2 accountOnDemandCapability = new DeviceUtils2("Account on demand capability", true);

    /**
     * The context is ignored. The runnable runs synchronously on the calling thread, so the caller
     * sees its effects as soon as this returns.
     */
    public static void runNow(Runnable runnable, Context context) {
        runnable.run();
    }

    /**
     * Writes one log line from four flags. Each placeholder gets either an empty string or a word
     * ("NONE", "allowed", "restricted"). It calls getInstance, so a client must already be
     * constructed.
     */
    public static void logLoginState(String prefix) {
        Control ctrl = Control.getInstance();
        final ControlFlags featureFlags = ctrl.pinRequired();
        LogUtils.logWithFlag(prefix + String.format("%s Demo, is %s Applicant, SHA-1 is %s, Read-Only is %s.",
                getInstance().isConnected() ? "" : "NONE",
                featureFlags.isApplicant() ? "" : "NONE",
                featureFlags.isSha1Allowed() ? "allowed" : "restricted",
                ctrl.getNextOrderId() != null ? "allowed" : "restricted"), true);
    }

    public static PushHandler pushHandlerOf(BaseClient client) {
        return client.pushHandler;
    }

    /**
     * COMMON_FOREX is chosen only when isForexAccount holds. Otherwise, including when no account
     * is selected, the plain COMMON type is used.
     */
    public static UPortfolioType getPortfolioType() {
        return isForexAccount() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON;
    }

    public static boolean isForexAccount() {
        Account acc = Control.getInstance().getSelectedAccount();
        // Null checks on the config and the selected account come first in the && chain, so
        // isFxPortfolio and isFx are never called on null. All four conditions must hold for a
        // forex result.
        return cylerel.shared.persistent.PersistentConfig.instance != null
                && acc != null
                && cylerel.shared.persistent.PersistentConfig.instance.isFxPortfolio()
                && acc.isFx();
    }

    public static boolean isWebAppSupported() {
        return WebAppSupport.isSupported();
    }

    public static boolean isWebAppEnabled() {
        return WebAppSupport.isSupported();
    }

    public static BaseClient getInstance() {
        return instance;
    }

    public static boolean isDemoLogin(SessionCredentials credentials) {
        // Demo covers both the plain DEMO credentials and demo-email credentials. Null credentials
        // are never demo.
        return credentials != null && (credentials.getLoginCredentials() == LoginCredentials.DEMO
                || LoginCredentials.isDemoEmail(credentials.getLoginCredentials()));
    }

    public static boolean isPaperLogin(SessionCredentials credentials) {
        // Paper means exactly the PAPER credentials. Null credentials give false.
        return credentials != null && credentials.getLoginCredentials() == LoginCredentials.PAPER;
    }

    public static boolean isProdLogin(SessionCredentials credentials) {
        // Prod is anything non-null that is neither demo nor paper. A null SessionCredentials is
        // none of the three kinds.
        return credentials != null && !isDemoLogin(credentials) && !isPaperLogin(credentials);
    }

    public static void resetSeamlessTimestamp() {
        LogUtils.logInfo("resetSeamlessPassedTimestamp");
        seamlessPassedTimestamp = 0;
    }

    /**
     * Resets the FYI badges.
     */
    public static void resetFyiBadges() {
        // Resets the badges stored for the platform's current account id first, and then the
        // unread counter's badge.
        FyiBadges.reset(AppServices.getPlatformStore().getAccountId());
        FyiUnreadCounterMgr.resetBadge();
    }

    public static PersistentConfig getPersistentStorage() {
        return cylerel.shared.persistent.PersistentConfig.instance;
    }

    public static ConnectLogic getConnectLogic() {
        // Downcasts the shared connect-logic singleton. If the registered instance is not a
        // ConnectLogic, the cast throws ClassCastException.
        return (ConnectLogic) BaseConnectLogic.instance();
    }

    /**
     * remember passed login timestamp
     */
    public static void markSeamlessPassed() {
        seamlessPassedTimestamp = System.currentTimeMillis();
    }

    public static boolean isReadOnlyDemo() {
        Control ctrl = Control.getInstance();
        final ControlFlags featureFlags = ctrl.pinRequired();
        // True only when the client is not connected, the SHA-1 flag allows it and a next order id
        // exists. All three are read fresh on each call.
        return !getInstance().isConnected() && featureFlags.isSha1Allowed() && ctrl.getNextOrderId() != null;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static String getClientTypeCode(String dialer) {
        // A dialer of exactly "1" gives the client type code "d". Any other dialer string gives
        // "l". buildSessionInfo sends this code.
        return StringUtils.areEqual("1", dialer) ? "d" : "l";
    }

    /**
     * @return elapsedMillis
     */
    public static long getSeamlessElapsedMillis() {
        return System.currentTimeMillis() - seamlessPassedTimestamp;
    }

    /**
     * Adds the token to the list if it holds data and its user name matches the preferred one.
     */
    public static void addTokenIfUserMatches(LoadedTokenDataList loadedList, AuthTokenData primaryToken, String preferredUserName) {
        // A token is taken only if it exists and carries data. A null preferred name accepts any
        // user. For example, with preferred "u1" a token for "u2" is logged and dropped, and a
        // token for "u1" is added.
        if (primaryToken != null && !primaryToken.getData().isEmpty()) {
            if (preferredUserName == null || StringUtils.areEqual(preferredUserName, primaryToken.getUserName())) {
                loadedList.add(primaryToken);
            } else {
                LogUtils.logError(primaryToken.getTokenType() + " skipped due to user name mismatch with preferred!");
            }
        }
    }

    /* ********************************************************************************
    * *************************            vars            ***************************
    * ******************************************************************************** */
    public final TokenCache tokenCache;

    /**
     * Stays null when the constructor failed to build it. Token storage is then reported as
     * disabled and releaseResources skips it.
     */
    public KeyStoreAccessor keyStore;

    public final TokenStore secondaryTokenStore;

    public final SessionTokenAccessor primaryTokenStore;

    public static BaseClient instance;

    /**
     * Third token source for readTokens, also exposed through getAppConfig. clearTokensForCode
     * clears it with the session codes.
     */
    public final AppConfig sessionStore;

    /**
     * Callback for the current flow, dropped by clearCallback on logout. pendingCallback, by
     * contrast, waits for the next login together with pendingIntent.
     */
    public ValueConsumer callback;

    public ValueConsumer pendingCallback;

    /**
     * Read and written under credentialsLock in most methods. getLoginHandler is the locked read
     * path, while onLoggedIn reads the field directly.
     */
    public SessionCredentials credentials;

    public final Object credentialsLock = new Object();
    public final Object stateLock = new Object();

    public Intent pendingIntent;

    /**
     * Set when a logout should be followed by a fresh login. Cleared by logoutAndDisconnect, by
     * onLoggedIn and by a non-reauthenticating logoutAndPause.
     */
    public boolean reconnectPending;

    /** The connection's last reported state (onConnectionChanged). */
    public volatile ConnectionEvent connectionStatus = ConnectionEvent.DISCONNECTED;

    /** The app is in the background (set by the app's lifecycle). */
    public volatile boolean paused;

    public ConnectionEvent getConnectionStatus() {
        return connectionStatus;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Tokens are stored only when the device key store is there (they are kept encrypted with it). */
    public boolean isTokenStorageEnabled() {
        // keyStore is null when its construction threw in the constructor, so token storage then
        // stays off for the life of this client.
        return keyStore != null;
    }

    /** The server takes the user type itself (flag "userTypeSupported"), so no client info is sent. */
    public boolean isUserTypeSupported() {
        // True once the control state holder has the key "userTypeSupported". In that case
        // buildSessionInfo returns null.
        return Control.getInstance().getStateHolder().has("userTypeSupported");
    }

    /** The account's own (prod) user name of the credentials, as getUserCredentialsPair's second. */
    public String getAccountName() {
        // Second element of the credentials pair, that is the original user name. It is null when
        // there are no login credentials.
        ValuePair pair = getUserCredentialsPair();
        return pair != null ? (String) pair.second() : null;
    }

    public String clientName;

    public String sessionId;

    public PushHandler pushHandler;

    public BaseClient() {
        // The singleton is set before anything else, so code run by the ConnectionMgr constructor
        // can already reach getInstance. getAppContext runs here before any subclass constructor
        // body, so it must not rely on subclass fields.
        instance = this;
        sessionStore = new AppConfig();
        connectionMgr = new ConnectionMgr(this, getAppContext());
        // Any Throwable from the key store, including Errors, is logged and swallowed, so a device
        // without a usable key store still gets a working client.
        try {
            keyStore = new KeyStoreAccessor();
        } catch (Throwable t) {
            LogUtils.logErrorWithCause("Failed to init key store!", t);
        }
        secondaryTokenStore = new TokenStore();
        primaryTokenStore = new SessionTokenAccessor();
        tokenCache = new TokenCache();
    }

    /**
     * get intro instance for current user
     *
     * @return IntroManager for current user or null it is not existing
     */
    @Override
    public IntroManager getIntroPage() {
        // Built lazily. If no user storage exists yet, the exception is logged and null is
        // returned, and the next call tries again.
        if (introMgr == null) {
            try {
                introMgr = new IntroManager();
            } catch (UserPersistentStorage.NoUserPersistentStorageException ex) {
                LogUtils.logException(ex);
            }
        }
        return introMgr;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String id)
    {
        this.sessionId = id;
    }

    @Override
    public abstract ConnectParams getConnectionState();

    public LoadedTokenDataList readTokensFromPersistence() {
        // Reads every store in the persistence mode; see readTokens.
        return readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    @Override
    public TokenStore getTokenStore() {
        return secondaryTokenStore;
    }

    /**
     * Accumulate tokens of all stores into a 'loadedList', leaving only tokens related to the first loaded user name.
     */
    public LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode readTokensMode) {
        // Stores are read in a fixed order: primary, secondary, session. The first non-null token
        // fixes the user name, and later tokens for other users are dropped. Example: primary
        // absent, secondary for "u1", session for "u2" gives a list holding only the "u1" token.
        LoadedTokenDataList loadedList = new LoadedTokenDataList();

        // User name is taken from the primaryToken or, when it is missing, from the first loaded token.
        String preferredUserName = null;

        // Primary token accessor
        AuthTokenData primaryToken = primaryTokenStore.readTokensWithMode(readTokensMode);
        // The primary token sets the preferred name even when its data is empty and it is not
        // added. An empty primary token for "u1" therefore still filters out other users.
        if (primaryToken != null) {
            preferredUserName = primaryToken.getUserName();
        }
        addTokenIfUserMatches(loadedList, primaryToken, preferredUserName);

        // Secondary token accessor
        AuthTokenData secondaryToken = secondaryTokenStore.readTokensWithMode(readTokensMode);

        if (preferredUserName == null && secondaryToken != null) {
            preferredUserName = secondaryToken.getUserName();
        }
        addTokenIfUserMatches(loadedList, secondaryToken, preferredUserName);

        // Session token accessor
        AuthTokenData sessionToken = sessionStore.readTokensWithMode(readTokensMode);

        if (preferredUserName == null && sessionToken != null) {
            preferredUserName = sessionToken.getUserName();
        }
        addTokenIfUserMatches(loadedList, sessionToken, preferredUserName);

        // The cache is read with the same mode so it stays in step with the stores, but its result
        // is not added to the returned list.
        tokenCache.readTokensWithMode(readTokensMode);

        return loadedList;
    }

    public void setCredentials(SessionCredentials credentials, boolean reconnect) {
        // Only the assignment is locked. The follow-up notification and reset run outside the
        // lock.
        synchronized (credentialsLock) {
            this.credentials = credentials;
        }
        // Non-null credentials notify the connection manager unless this is a reconnect. Null
        // credentials, whatever reconnect is, reset the per-user persistent storage instead.
        if (credentials != null) {
            if (!reconnect) {
                connectionMgr.onCredentialsChanged();
            }
        } else {
            UserPersistentStorage.resetInstance();
        }
    }

    public void logoutAndDisconnect(LogoutReason reason) {
        // A call off the current worker thread is only logged. The teardown still runs.
        WorkerInfo localWorker = WorkerThread.current();
        if (localWorker != null && !localWorker.isCurrentThread()) {
            LogUtils.logError("logoutAndDisconnect called outside WorkerThread ( OK if exit)");
        }
        // The push handler is reset, not nulled. initIntroAndHandler reuses the same instance at
        // the next login and just re-enables it.
        PushHandler handler = this.pushHandler;
        if (handler != null) {
            FyiUnreadCounterMgr.INSTANCE.resetState(handler);
            FyiNotificationLogic.getInstance().unregister(this.pushHandler);
            this.pushHandler.resetUser();
        }
        // Every shared data manager and cache is emptied before Control logs out, so no screen can
        // read the old user's data after logout.
        PortfolioEventBus.getInstance().reset();
        DecisionMakers.INSTANCE.reset();
        AvailableCurrenciesDataManager.instance.clear();
        ReferenceDataManager.instance.clear();
        LookupDataManager.instance.clear();
        CachedDataManager.instance.clear();
        UserDataCache.INSTANCE.clear();
        AppDataManager.INSTANCE.clear();
        getConnectLogic().reset();
        SubscriptionRegistry.clear();
        UserSessionCache.clear();
        SessionDataMgr.getInstance().reset();

        // Passing null resets UserPersistentStorage without notifying the connection manager.
        // Settings reads after this see no user.
        setCredentials(null, false);
        getControl().logout(reason);
        getControl().getSubscriptionMgr().clear();
        getControl().setLoginHandler(null);
        // Per-session fields go back to their initial values. clearPendingIntent also drops
        // pendingCallback, so nothing waits for a next login after this.
        reconnectPending = false;
        logoBitmap = null;
        clientName = null;
        sessionId = null;
        OrderEntryCache.clear();
        clearPendingIntent();
        clearCallback();
        ImageLoader.getInstance().clear();
        CompanyLogoLoader.getInstance().clear();
        AlgoRequestCache.getInstance().clear();
        TableColumnsCache.clear();
        BaseUIUtil.clearCaches();
        AccountRelatedDataManager.INSTANCE.reset();
        TimeZoneResolver.clearPendingContracts();
    }

    /**
     * LogoutHelper's logout: the session ends for reason (logoutAndDisconnect); with reauthenticate the
     * login is to come up again (a reconnect is pending), else none is. noPauseReadOnly: the reasons
     * that end the session outright (closed, disconnected, server logout, account change).
     */
    public void logoutAndPause(boolean reauthenticate, boolean noPauseReadOnly, LogoutReason reason) {
        LogUtils.logWithFlag("logoutAndPause reason=" + reason + " reauth=" + reauthenticate + " noPauseReadOnly=" + noPauseReadOnly, true);
        logoutAndDisconnect(reason);
        if (reauthenticate) {
            setReconnectPending();
            // the login comes up again: its screen opens over a cleared task
            AutoLogoutMgr.logout(getAppContext(), new Intent(getAppContext(), AppServices.getRouter().getLoginActivityClass()));
        } else {
            clearReconnectPending();
        }
    }

    /** A screen or an action waits for the next login (a pending intent or callback). */
    public boolean isBackgroundProcessRunning() {
        // True while a screen or an action waits for the next login. getPendingIntentPair and
        // clearPendingIntent make it false again.
        return pendingIntent != null || pendingCallback != null;
    }

    public void setReconnectPending() {
        reconnectPending = true;
    }

    public void loginWithSso(final Context context, final String ssoToken) {
        // Runs the SSO login with the token captured here, whether that happens now or from the
        // switch's callback.
        final Runnable performSsoLogin = () -> {
            performSsoLogin(ssoToken);
        };
        // When this SSO type needs read-write access, the login runs only after the
        // read-only/read-write switch calls back with a context. Otherwise it runs inline on the
        // calling thread.
        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE.needRWAccess()) {
            RoRwSwitchLogic.launchWithSso(context, null, given -> runNow(performSsoLogin, (Context) given));
        } else {
            performSsoLogin.run();
        }
    }

    public boolean validateLogin(String callerContext) {
        // Same as checkLogin with offline work allowed.
        return checkLogin(callerContext, true);
    }

    @Override
    public SessionCredentials getLoginHandler() {
        synchronized (credentialsLock) {
            return credentials;
        }
    }

    public boolean checkWithSupportedList(String callerContext, final List items) {
        // The items travel in a tool callback whose title is null. With a non-empty list,
        // checkLoginWithMobileTool passes logout=false.
        return checkLoginWithMobileTool(callerContext, true, null, new MobileTool.ToolCallback() {
            @Override
            public List getItems() {
                return items;
            }

            @Override
            public String getTitle() {
                return null;
            }
        });
    }

    public boolean checkLogin(String callerContext, boolean workOffline) {
        // The overloads chain down with defaults: no SSO token, then logout=true, then no SSO
        // params. All of them end in performLogin with no web-app SSO type and no tool callback.
        return checkLoginWithSso(callerContext, workOffline, null);
    }

    public boolean checkLoginWithSso(String callerContext, boolean workOffline, String ssoToken) {
        return checkLoginWithFlags(callerContext, workOffline, ssoToken, true);
    }

    public boolean checkLoginWithMobileTool(String callerContext, boolean workOffline, String ssoToken,
                                            MobileTool.ToolCallback mobileToolCallback) {
        // The logout flag is true only when there is no tool callback or its item list is empty.
        // For example, a callback listing two tools gives logout=false.
        return performLogin(callerContext, workOffline, ssoToken,
                mobileToolCallback == null || LogUtils.isEmpty(mobileToolCallback.getItems()),
                null, null, mobileToolCallback);
    }

    public boolean checkLoginWithFlags(String callerContext, boolean workOffline, String ssoToken, boolean logout) {
        return checkLoginWithSsoParams(callerContext, workOffline, ssoToken, logout, null);
    }

    public final void onPaidLoginFyi() {
        // Does nothing before initIntroAndHandler has created the push handler. Otherwise it
        // starts the unread counter for a paid login and registers the handler for FYI
        // notifications.
        PushHandler handler = this.pushHandler;
        if (handler != null) {
            FyiUnreadCounterMgr.INSTANCE.onPaidLogin(handler);
            FyiNotificationLogic.getInstance().register(this.pushHandler);
        }
    }

    public boolean checkLoginWithSsoParams(String callerContext, boolean workOffline, String ssoToken,
                                           boolean logout, SsoParams ssoParams) {
        return performLogin(callerContext, workOffline, ssoToken, logout, ssoParams, null, null);
    }

    public ValueConsumer getCallback() {
        return callback;
    }

    /**
     * Every login entry point in this class ends here. Subclasses decide how the SSO token, the
     * web-app SSO type and the tool callback shape the login, and what the boolean result means.
     */
    public abstract boolean performLogin(String callerContext, boolean workOffline, String ssoToken, boolean logout,
                                         SsoParams ssoParams, RestWebAppSsoParamsMgr.SSOTypeForWebApps webAppSsoType, MobileTool.ToolCallback mobileToolCallback);

    public void setCallback(ValueConsumer callback) {
        this.callback = callback;
    }

    public boolean isLoginPossible() {
        // A login is possible only for a bulletin-capable client that is not on a permanent-token
        // login and not a temporary prod user.
        return isBulletinCapable() && !isPermanentTokenLogin() && !isNonPermanentUser();
    }

    public Pair getPendingIntentPair() {
        // One-shot read: the intent and callback are returned together and both fields are
        // cleared. A second call returns a pair of nulls.
        Pair p = new Pair<>(pendingIntent, pendingCallback);
        clearPendingIntent();
        return p;
    }

    public boolean isReconnectPending() {
        return reconnectPending;
    }

    public void setPendingCallback(ValueConsumer pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    public void setPendingIntent(Intent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public abstract void onSessionReset();

    public void requestConnect(final boolean shouldForceRestart) {
        // shouldForceRestart becomes preferStay. Connect errors are not shown as alerts and there
        // is no subscriber callback.
        connectWithCallback(shouldForceRestart, false, null);
    }

    public abstract void connectWithCallback(final boolean preferStay, final boolean showAsAlert, final ConnectCallback subscriberCallback);

    public void clearCallback() {
        callback = null;
    }

    /**
     * Builds the feature list sent with a login. The caller's features come first, then the ones
     * decided here from static switches, control flags and the current client state. Duplicates
     * are not removed, so a feature already in the input appears twice.
     */
    public List buildLoginFeatures(Integer[] featuresIn)
    {
        // Arrays.asList is fixed-size, so the copy into an ArrayList is needed before add. A null
        // array throws here.
        List<Integer> features = new ArrayList(Arrays.asList(featuresIn));

        getConnectionState();

        features.add(LoginFeatures.BASE_PROTOCOL);

        // Bulletin capability also adds PRIVATE_API_DATA and TRADE_ALERT_MESSAGES further down, so
        // a non-capable client loses four features in all.
        if (this.isBulletinCapable()) {
            features.add(LoginFeatures.BULLETINS);
            features.add(LoginFeatures.BULLETIN_RECEIPTS);
            LogUtils.logWithFlag("Client capable for BULLETINS", true);
        }

        if (dsaEnabled) {
            features.add(LoginFeatures.DSA);
        } else {
            LogUtils.logInfo("DSA disabled");
        }
        if (complexStudiesEnabled) {
            features.add(LoginFeatures.COMPLEX_STUDIES);
        } else {
            LogUtils.logInfo("Complex Studies disabled");
        }
        if (dsaViaSmsEnabled) {
            features.add(LoginFeatures.DSA_VIA_SMS);
        } else {
            LogUtils.logInfo("DSA via SMS and B2FRO disabled");
        }
        if (Control.extendedLoginSupported) {
            features.add(LoginFeatures.EXTENDED_LOGIN);
        }

        if (accountOnDemandCapability.isEnabled()) {
            features.add(LoginFeatures.ACCOUNT_ON_DEMAND);
        }

        if (ControlFlags.securedNews.value(true)) {
            features.add(LoginFeatures.SECURED_NEWS);
        }

        if (ControlFlags.newsHeadlines.value(true)) {
            features.add(LoginFeatures.NEWS_HEADLINES);
        }

        if (ControlFlags.generalNews.value(true)) {
            features.add(LoginFeatures.GENERAL_NEWS);
        }

        if (ControlFlags.bulletinMessages.value(true)) {
            features.add(LoginFeatures.BULLETIN_MESSAGES);
        }

        if (ControlFlags.accountMinimums.value(true)) {
            features.add(LoginFeatures.ACCOUNT_MINIMUMS);
            features.add(LoginFeatures.ACCOUNT_MINIMUMS_DETAILS);
        }

        if (ControlFlags.marketRules.value(true)) {
            features.add(LoginFeatures.MARKET_RULES);
        }

        if (ControlFlags.contractDetails.value(true)) {
            features.add(LoginFeatures.CONTRACT_DETAILS);
        }

        if (isBulletinCapable()) {
            features.add(LoginFeatures.PRIVATE_API_DATA);
        }

        if (ControlFlags.scanners.value(true)) {
            features.add(LoginFeatures.SCANNERS);
        }

        if (ControlFlags.alertsSupport.value(true)) {
            features.add(LoginFeatures.ALERTS);
        }

        features.add(LoginFeatures.ORDER_CANCEL_WARNING);
        features.add(LoginFeatures.RAMP_MESSAGE);
        // Account structure and multi-account depend on the flags Control holds at call time, so
        // call this after those flags are loaded.
        if (Control.getInstance().pinRequired().hasAccountStructure()) {
            features.add(LoginFeatures.ACCOUNT_STRUCTURE);
        }

        if ( Control.getInstance().pinRequired().supportsMultiAccount()) {
            features.add(LoginFeatures.MULTI_ACCOUNT);
        }

        if (ControlFlags.isIdleInfoSupported()) {
            features.add(LoginFeatures.USER_IDLE_INFO);
        }

        features.add(LoginFeatures.BASE_EXCHANGES);

        features.add(LoginFeatures.SERVER_LOGOUT);

        features.add(LoginFeatures.NOT_RECOGNIZED_ERROR);
        features.add(LoginFeatures.ERROR_CODES);

        // LIVE_ACCOUNT_INFO needs both the flag and a client that is not connected.
        if ( ControlFlags.liveAccountInfo.value(true) && !BaseClient.getInstance().isConnected()){
            features.add(LoginFeatures.LIVE_ACCOUNT_INFO);
        }

        if ( ControlFlags.orderPresets.value(true)){
            features.add(LoginFeatures.ORDER_PRESETS);
        }

        if ( ControlFlags.positionDetails.value(true)){
            features.add(LoginFeatures.POSITION_DETAILS);
        }

        if ( ControlFlags.portfolioDetails.value(true)){
            features.add(LoginFeatures.PORTFOLIO_DETAILS);
        }

        if ( ControlFlags.isContractsFilterEnabled()){
            features.add(LoginFeatures.CONTRACTS_FILTER);
        }

        if ( ControlFlags.isFeeDisclosureEnabled()){
            features.add(LoginFeatures.FEE_DISCLOSURE);
        }


        if ( ControlFlags.ewrapper.value(true)){
            features.add(LoginFeatures.EWRAPPER);
        }

        features.add(LoginFeatures.LOGON_STATE);

        if ( ControlFlags.delayedDataAutoAccept.value(true)){
            features.add(LoginFeatures.DELAYED_DATA_AUTO_ACCEPT);
        }

        if ( ControlFlags.isProfitAdvisorEnabled()){
            features.add(LoginFeatures.PROFIT_ADVISOR);
        }

        if ( ControlFlags.quickDelayedData.value(true)){
            features.add(LoginFeatures.QUICK_DELAYED_DATA);
        }

        if ( ControlFlags.closePositions.value(true)){
            features.add(LoginFeatures.CLOSE_POSITIONS);
        }

        if ( ControlFlags.isMfaSupported() ){
            features.add(LoginFeatures.MFA);
        }

        // The calendar features are dropped only when the calendar is both disabled by flag and
        // blocked. Either condition alone keeps them: disabled but not blocked still requests
        // CALENDAR and CALENDAR_EVENTS.
        if (!(ControlFlags.isCalendarDisabled() && Control.isCalendarBlocked())){
            features.add(LoginFeatures.CALENDAR);
            features.add(LoginFeatures.CALENDAR_EVENTS);
        }
        features.add(LoginFeatures.MIFID_WARNING);


        if ( ControlFlags.waitListAlerts.value(true)){
            features.add(LoginFeatures.WAIT_LIST_ALERT);
        }
        if ( ControlFlags.presaleAlerts.value(true)){
            features.add(LoginFeatures.PRESALE_ALERT);
        }
        // Inverted check: PAPER_LOGON is requested unless paper logon is disabled.
        if (!ControlFlags.isPaperLogonDisabled()){
            features.add(LoginFeatures.PAPER_LOGON);
        }
        if ( ControlFlags.isCashQuantityToggleEnabled()){
            features.add(LoginFeatures.CASH_QUANTITY_TOGGLE);
        }
        if ( ControlFlags.isActiveXEnabled()){
            features.add(LoginFeatures.ACTIVE_X);
        }

        if ( ControlFlags.waitListAlerts.value(true)){
            features.add(LoginFeatures.PRICE_VOLATILITY);
        }
        if (isBulletinCapable()){
            features.add(LoginFeatures.TRADE_ALERT_MESSAGES);
        }
        features.add(LoginFeatures.ORDER_HISTORY_FIELDS);

        if ( ControlFlags.tradeAlerts.value(true)){
            features.add(LoginFeatures.TRADE_ALERTS);
        }

        features.add(LoginFeatures.GATEWAY_SWITCH);


        // PersistentConfig.instance is dereferenced without a null check, so the config must be
        // loaded before building features.
        if ( PersistentConfig.instance.doAAT2() ){
            features.add(LoginFeatures.GATEWAY_CHANGE);
        }


        return features;
    }

    public void clearPendingIntent()
    {
        // Clears both halves of the pending pair, so isBackgroundProcessRunning turns false.
        pendingCallback = null;
        this.pendingIntent = null;
    }

    public void clearReconnectPending()
    {
        reconnectPending = false;
    }

    @Override
    public String getClientName()
    {
        // The override is used only when the developer setting is on and the stored override is
        // non-empty. Otherwise the name set by setClientName is returned.
        if (DevSettings.getInstance().isClientNameOverrideEnabled()) {
            String us = cylerel.shared.persistent.PersistentConfig.instance.getClientNameOverride();
            if (StringUtils.isNotEmpty(us)) {
                return us;
            }
        }

        return this.clientName;
    }

    public void clearTokensFor(AuthCode authCode) {
        // Clears without resetting the backend account id.
        clearTokensForCode(authCode, false);
    }

    @Override
    public boolean isEmailVerificationNeeded() {
        final Control control = getControl();
        final ControlFlags featureFlags = control.pinRequired();
        // All five conditions must hold: email not verified, not simulated, an applicant, not a
        // permanent-token login, and the app not started in email-verification mode.
        return !featureFlags.isEmailVerified() && !control.isSimulated() && featureFlags.isApplicant()
                && !isPermanentTokenLogin() && !AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION);
    }

    /** clear tokens for configured groups */
    public void clearTokensForCode(AuthCode authCode, boolean backendReset) {
        // A null code falls back to DEFAULT. DEFAULT and the all code clear the primary, session
        // and secondary stores but not the token cache.
        AuthCode code = authCode != null ? authCode : AuthCode.DEFAULT;
        LogUtils.logWithFlag("Clearing tokens for code:" + code, true);
        int codeKey = code.getCode();
        if (AuthCode.isAll(codeKey) || AuthCode.DEFAULT.getCode() == codeKey) {
            primaryTokenStore.clear();
            sessionStore.clear();
            secondaryTokenStore.clear();
            // The backend account-id reset happens only in this all/default branch. With a
            // single-store code, backendReset is ignored.
            if (backendReset) {
                new AccountId(AppServices.getPlatformStore().getAccountId()).reset();
            }
        } else if (AuthCode.isPrimary(codeKey)) {
            primaryTokenStore.clear();
        } else if (AuthCode.isSession(codeKey)) {
            sessionStore.clear();
        } else if (AuthCode.isSecondary(codeKey)) {
            secondaryTokenStore.clear();
        } else if (AuthCode.isCache(codeKey)) {
            tokenCache.clear();
        } else {
            LogUtils.logError(String.format("BaseClient.clearAvailableTokens: failed to clear token for %s", code));
        }
    }

    public String updateLoginName() {
        // Returns null without touching the config when no one is logged in.
        SessionCredentials credentials = getLoginHandler();

        if (credentials == null) {
            return null;
        }

        LoginCredentials loginCredentials = credentials.getLoginCredentials();
        String userName = null;

        // Prod logins store the user name. Other logins store the email only if it is non-empty,
        // and otherwise nothing is stored and null is returned.
        if (isProdLogin(credentials)) {
            userName = loginCredentials.getUserName();
            PersistentConfig.instance.setLoginName(userName);
        }
        else if (loginCredentials != null && StringUtils.isNotEmpty(loginCredentials.getEmail())) {
            userName = loginCredentials.getEmail();
        }

        if (userName != null) {
            PersistentConfig.instance.setLoginName(userName);
        }

        return userName;
    }

    public void clearUserTokens() {
        // Empties the loaded token list of the current login in place, under the credentials lock.
        synchronized (credentialsLock) {
            SessionCredentials credentials = getLoginHandler();
            LoginCredentials loginCredentials = credentials != null ? credentials.getLoginCredentials() : null;
            LoadedTokenDataList loadedTokenDataList = (loginCredentials != null) ? loginCredentials.getLoadedTokens() : null;
            if (!StringUtils.isEmpty(loadedTokenDataList)) {
                loadedTokenDataList.clear();
            }
        }
    }

    public final void resetOrdersState() {
        DecisionMakers orderDecisionMaker = DecisionMakers.INSTANCE;
        // The decision makers are always reset. They are requested again only when they were
        // modified and the control flags ask for order defaults to be reset.
        if (orderDecisionMaker.isModified() && Control.getInstance().pinRequired().isOrderDefaultsReset()) {
            orderDecisionMaker.reset();
            orderDecisionMaker.requestDecisionMakers(null);
        } else {
            orderDecisionMaker.reset();
        }
    }

    public KeyStoreAccessor getKeyStore() {
        return keyStore;
    }

    @Override
    public void onLoggedIn() {
        // Demo-email credentials, if any, are saved to shared storage before any user-specific
        // step, so they are kept even when user storage is missing.
        SessionCredentials credentials = getLoginHandler();
        LoginCredentials loginCredentials = credentials != null ? credentials.getLoginCredentials() : null;
        if (loginCredentials != null) {
            final UserCredentialsForDemoEmail galleryDemoUserCreds = loginCredentials.getDemoEmailCredentials();
            if (galleryDemoUserCreds != null) {
                SharedPersistentStorage.getInstance().saveDemoEmail(galleryDemoUserCreds);
            }
        }

        Control.getInstance().accessToken(true);

        BaseConfig.setOneTimeSubAccount(false);

        // A completed login ends any pending reconnect and marks the primary token store as logged
        // in.
        clearReconnectPending();
        getPrimaryTokenStore().markLoggedIn();

        try {
            // Only bulletin-capable or connected clients get per-user setup. Others just notify
            // SessionDataMgr of the login.
            if (hasUserSpecificConfig()) {
                connectionMgr.connect();
                ConnectionMgr.updateCookie(loginCredentials);

                // requireSettings throws when there is no user storage. The catch below then ends
                // onLoggedIn with every later step of this block skipped.
                AppSettings sp = UserPersistentStorage.requireSettings();
                sp.setLoggedIn(true);
                SessionDataMgr.onLogin();
                // The push handler must exist before subscribeForFyis below, because the FYI
                // registration and its callbacks only act on a non-null handler.
                initIntroAndHandler(sp);
                getIntroPage();
                resetOrdersState();

                Control ctrl = Control.getInstance();
                final ControlFlags featureFlags = ctrl.pinRequired();
                if (featureFlags.isFyiAllowed()) {
                    subscribeForFyis();
                }

                if (BaseUIUtil.isPortfolioValuesNeeded()) {
                    PortfolioEventBus.getInstance().subscribeMarketValues();
                }
                AppServices.getLoginNotifier().onLogin();

                boolean eligibleForPriceMgmtAlgo = getControl().pinRequired().isProdApproved();
                // The approved tag is recorded once per user: only for a prod account that is
                // approved and has not seen it yet.
                if (ctrl.getAccountState().isProdAccount() && eligibleForPriceMgmtAlgo &&
                        !sp.hasSeenApprovedTag()) {
                    sp.setSeenApprovedTag(true);
                    LogUtils.logWithFlag(String.format("BaseClient:user has seen '%s' tag (Prod account has been approved.)",
                            "ORDANYMD"), true);
                }

                boolean isApplicant = featureFlags.isApplicant();
                if (isApplicant) {
                    LogUtils.logWithFlag("BaseClient: user received APP(Applicant) feature tag.", true);
                }

                if (eligibleForPriceMgmtAlgo) {
                    LogUtils.logWithFlag("BaseClient: user received ORDANYMD( prod account approved ) feature tag.", true);
                }

                sp.setApplicant(isApplicant);

                // Reads the field directly rather than through the lock. The login credentials
                // inside it must be non-null, since they are dereferenced unchecked.
                SessionCredentials currentCredentials = this.credentials;
                if (currentCredentials != null) {
                    PersistentConfig.instance.setEnvironment(currentCredentials.getLoginCredentials().getEnvironment());
                    PersistentConfig.instance.setDemoEmailLogin(LoginCredentials.isDemoEmail(currentCredentials.getLoginCredentials()));
                }

                // One-way switch. The stored logon state moves to REAL_LOGON_SEEN only for a
                // non-applicant, non-demo-email login, and only if it has not been seen before.
                if (!isApplicant &&
                        !LogonStates.isRealLogonSeen(cylerel.shared.persistent.PersistentConfig.instance.getLogonState())
                        && currentCredentials != null
                        && !LoginCredentials.isDemoEmail(currentCredentials.getLoginCredentials())) {

                    cylerel.shared.persistent.PersistentConfig.instance.setLogonState(LogonStates.REAL_LOGON_SEEN);
                    LogUtils.logWithFlag("BaseClient: changing \"Scary Red\" state to \"Real Logon Seen\"", true);
                }

                LogUtils.logWithFlag("Delayed data auto acceptance is:" + sp.isDelayedDataAutoAccept(), true);

                // Without cloud permission the watchlist library import is turned off in the user
                // settings.
                if (!featureFlags.allowCloud()) {
                    LogUtils.logWithFlag("!allowCloud, set watchlistImportFromLibrary false", true);
                    sp.setWatchlistImportFromLibrary(false);
                }

                CompanyLogoLoader.getInstance().init();
                ImageLoader.getInstance().init();
                BaseUIUtil.onUserLoggedIn();
                AppDataManager.INSTANCE.init(getAppContext());
            } else {
                LogUtils.logError("BaseClient.onLoggedIn: logged in with unknown user type doesn't supporting user specific configuration -" + credentials);
                SessionDataMgr.onLogin();
            }
        } catch (UserPersistentStorage.NoUserPersistentStorageException e) {
            LogUtils.logError("BaseClient.onLoggedIn: No user persistent storage found");
        }
    }

    /**
     * Replaces the current credentials with ones holding the given permanent token.
     */
    public void updatePermanentToken(byte[] tokenBytes) {
        // Rebuilds the login credentials so they carry only the user name, the environment and a
        // single permanent token. Mode, source, reason, options and extras are copied from the
        // current session. It does nothing when there are no credentials.
        synchronized (credentialsLock) {
            SessionCredentials current = getLoginHandler();
            if (current != null) {
                LoginCredentials loginCredentials = current.getLoginCredentials();
                if (loginCredentials != null) {
                    AuthTokenData tokenData = new AuthTokenData(loginCredentials.getUserName(),
                            new TokenByteData(tokenBytes, TokenByteData.ENCRYPTION.PC_READY), XYZSessionTokenType.PERM_TOKEN);
                    LoadedTokenDataList tokens = new LoadedTokenDataList(tokenData);
                    LoginCredentials updated = new LoginCredentials(loginCredentials.getUserName(), null, tokens,
                            loginCredentials.getEnvironment());
                    credentials = new SessionCredentials(updated, current.getMode(), current.getSource(),
                            current.getReason(), current.getOptions(), current.getExtras());
                    LogUtils.logInfo("User cred updated after B2FRO");
                }
            }
        }
    }

    @Override
    public boolean shouldShowApprovalNotice() {
        Control ctrl = getControl();
        ControlFlags featureFlags = ctrl.pinRequired();
        boolean loggedIn = ctrl.isLoggedIn();
        boolean show = false;
        // Only a logged-in, bulletin-capable, non-applicant prod account qualifies.
        if (loggedIn && isBulletinCapable() && ctrl.getAccountState().isProdAccount() && !featureFlags.isApplicant()) {
            AppSettings sp = UserPersistentStorage.getSettings();
            // The notice shows when the user once saw the approved tag, the account is no longer
            // prod-approved and the notice has not been shown. Example: tag seen, not approved,
            // not shown gives true.
            if (!featureFlags.isProdApproved() && sp != null && sp.hasSeenApprovedTag() && !sp.isApprovalNoticeShown()) {
                show = true;
            }
        }
        return show;
    }

    @Override
    public PushHandler getPushHandler() {
        return pushHandler;
    }

    public abstract Context getAppContext();

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public TokenCache getTokenCache() {
        return tokenCache;
    }

    @Override
    public boolean isPermanentTokenLogin() {
        boolean permToken = false;
        SessionCredentials credentials = getLoginHandler();

        // When the key-disclaimer flag is present, the key-required flag alone decides the result
        // and the credentials are not looked at.
        if (getControl().pinRequired().hasKeyDisclaimer()) {
            return getControl().pinRequired().isKeyRequired();
        }

        // Otherwise only prod logins can qualify, through the type of their primary token. Demo,
        // paper and null credentials give false.
        if (isProdLogin(credentials)) {
            AuthTokenData tokenData = credentials.getLoginCredentials().getPrimaryToken();
            permToken = tokenData != null && tokenData.getTokenType().isPermanentToken();
        }

        return permToken;
    }

    public ClientInfo buildSessionInfo() {
        ClientInfo clientInfo = null;
        // Client info is sent only when the server does not take the user type itself, and null is
        // returned otherwise.
        if (!isUserTypeSupported()) {
            String dialer = cylerel.shared.persistent.PersistentConfig.instance.getDialer();
            String clientType = getClientTypeCode(dialer);
            String localeName = LanguageManager.getCurrentLocale().toString();
            String language = localeName;
            // Theme code "b" for the dark theme and "c" otherwise. Language is the current
            // locale's toString, for example "en_US".
            String clientTheme = cylerel.shared.persistent.PersistentConfig.instance.isDarkTheme() ? "b" : "c";
            String sessionPrefix = "500";

            clientInfo = new ClientInfo(
                    true,
                    cylerel.shared.persistent.PersistentConfig.instance.isNotificationsEnabled(),
                    cylerel.shared.persistent.PersistentConfig.instance.isAnalyticsEnabled(),
                    BaseUIUtil.getDeviceType(),
                    clientType,
                    language,
                    cylerel.shared.persistent.PersistentConfig.instance.getGeoLocation(),
                    clientTheme,
                    sessionPrefix);
        }
        return clientInfo;
    }

    public SessionTokenAccessor getPrimaryTokenStore() {
        return primaryTokenStore;
    }

    public boolean canUseSeamless() {
        // Seamless login needs both web-app support and the seamless setting in persistent config.
        return isWebAppEnabled() && getPersistentStorage().isSeamlessEnabled();
    }

    public final void subscribeForFyis() {
        // The paid-login FYI setup runs first, whether or not push registration follows.
        onPaidLoginFyi();

        AppSettings sp = UserPersistentStorage.getSettings();
        boolean connectFeaturesOverrided = new AccountId(AppServices.getPlatformStore().getAccountId()).isConfigured();
        // Push registration is attempted only when user settings exist and the platform account id
        // is not configured. In every other case the handler gets push id "-1".
        if (sp != null && !connectFeaturesOverrided) {
            PushRegistrationManager.getInstance().register(new PushRegistrationManager.RegistrationListener() {
                @Override
                public void onError(final String errorMessage) {
                    // Results are posted to whatever WorkerThread is current when the callback
                    // runs. With none, the result is dropped with a warning and the push id stays
                    // unchanged.
                    WorkerThread currentUiWorker = WorkerThread.current();
                    if (currentUiWorker != null) {
                        currentUiWorker.post(new Runnable() {

                            @Override
                            public void run() {
                                LogUtils.logError(errorMessage);
                                if ( BaseClient.pushHandlerOf(BaseClient.this) != null ) {
                                    BaseClient.pushHandlerOf(BaseClient.this).setPushId("-1");
                                }
                            }

                        });
                    } else {
                        LogUtils.logWarning("subscribeForFYIs.pushRegistrationManager.register.onError-> worker is null");
                    }
                }

                @Override
                public void onSuccess(final PushRegistrationManager.RegistrationResult registrationResult) {
                    WorkerThread currentUiWorker = WorkerThread.current();
                    if (currentUiWorker != null) {
                        currentUiWorker.post(() -> handleRegistration(registrationResult));
                    } else {
                        LogUtils.logWarning("subscribeForFYIs.pushRegistrationManager.register.onOk-> worker is null");
                    }
                }

                public final void handleRegistration(PushRegistrationManager.RegistrationResult registrationResult) {
                    // Settings are read again when the result arrives, so FYIs turned off after
                    // registration still lead to "-1".
                    final AppSettings sp = UserPersistentStorage.getSettings();
                    boolean fyiEnabled = sp != null && sp.isFyiEnabled();

                    String pushId = registrationResult.getRegistrationId();

                    LogUtils.logInfo("subscribeForFYIs.pushRegistrationManager.register.onOk() registrationId=" + pushId);

                    // "-1" unsubscribes when FYIs are disabled
                    if (BaseClient.pushHandlerOf(BaseClient.this) != null) {
                        BaseClient.pushHandlerOf(BaseClient.this).setPushId(fyiEnabled ? pushId : "-1");
                    }
                }

                @Override
                public String toString() {
                    return "BaseClient->FYI_processor";
                }
            });
        } else {
            if (sp == null) {
                LogUtils.logError("BaseClient.subscribeForFYIs:no UserPersistent");
            }

            if (connectFeaturesOverrided) {
                LogUtils.logWarning("BaseClient.subscribeForFYIs: skipped GCM registerForPush, IBKey configured concurrently");
            }

            PushHandler handler = this.pushHandler;
            if (handler != null) {
                handler.setPushId("-1");
            }
        }
    }

    public final CredentialsPair getUserCredentialsPair() {
        // The pair holds the mapped user name first and the original user name second. It is null
        // when there are no login credentials.
        SessionCredentials credentials = getLoginHandler();
        LoginCredentials lc = credentials != null ? credentials.getLoginCredentials() : null;

        if (lc == null) {
            return null;
        }

        String userName = lc.getMappedUserName();
        return new CredentialsPair(userName, lc.getOriginalUserName());
    }

    public boolean hasUserSpecificConfig() {
        // Bulletin-capable or connected clients keep user-specific configuration. onLoggedIn uses
        // this to choose the full setup path.
        return isBulletinCapable() || isConnected();
    }

    @Override
    public boolean isOfflineMode()
    {
        // && binds tighter than ||. The result is true when the client is not bulletin-capable, or
        // is not a read-only demo, or the current credentials allow read-only use.
        return !isBulletinCapable() || !isReadOnlyDemo()
                || getLoginHandler() != null && LoginCredentials.isReadOnlyAllowed(getLoginHandler().getLoginCredentials());
    }

    public void releaseResources(Context context) {
        // Re-initialises the secondary store with the context and releases the key store only when
        // it was created.
        secondaryTokenStore.init(context);
        if (keyStore != null) {
            keyStore.release(context);
        }
    }

    @Override
    public boolean isReady() {
        return getConnectionStatus().isOpen();
    }

    public String getEncryptedClientName() {
        SessionCredentials credentials = getLoginHandler();
        LoginCredentials lc = credentials != null ? credentials.getLoginCredentials() : null;
        String name = lc != null ? lc.getEmail() : null;

        String fullName = null;

        // A non-bulletin client with a non-blank email gets the encrypted, normalized, lower-cased
        // email. Every other case falls back to the lower-cased mapped user name.
        if (!isBulletinCapable() && !StringUtils.isBlank(name)) {
            if (!StringUtils.isBlank(name)) {
                fullName = JsonUtils.encrypt(StringUtils.normalize(name).toLowerCase());
                LogUtils.logWithFlag(String.format("demo=email-encrypted client name is based on email '%s'", fullName), true);
            }
        } else {
            ValuePair credentialsPair = getUserCredentialsPair();
            if (credentialsPair != null) {
                String credentialsUserName = (String) credentialsPair.first();
                // The two log branches only differ by whether the mapped and original names are
                // equal. Both log the names masked.
                if (StringUtils.areEqual(credentialsUserName, (String) credentialsPair.second())) {
                    LogUtils.logWithFlag(String.format(
                            "mapProdToPaper-encrypted client name is based on PAPER userName=%s instead of PROD userName=%s .",
                            JsonUtils.mask(credentialsUserName),
                            JsonUtils.mask(getAccountName())), true);
                } else {
                    LogUtils.logWithFlag(String.format(
                            "mapProdToPaper-encrypted client name is based on userName=%s.",
                            JsonUtils.mask(credentialsUserName)), true);
                }
            } else {
                LogUtils.logError("encrypted client name failed due missing userCredentials");
            }

            // With no credentials pair or no mapped name the result stays null.
            if (credentialsPair != null && credentialsPair.first() != null) {
                fullName = ((String) credentialsPair.first()).toLowerCase();
            }
        }

        return fullName;
    }

    public final void initIntroAndHandler(AppSettings sp) {
        final boolean enabled = sp.isPushEnabled();
        // Badges reset on each call, that is on each login that reaches user setup.
        resetFyiBadges();

        // The handler is created once with the UI maximum and the resource limit. Later logins
        // reuse it and only refresh its enabled flag and listener.
        if (this.pushHandler == null) {
            final int maxNotifications = BaseUIUtil.getMaxNotifications();
            final int handlerLimit = getAppContext().getResources().getInteger(R.integer.push_handler_limit);
            this.pushHandler = new PushHandler(maxNotifications, handlerLimit);
        }

        this.pushHandler.setEnabled(enabled);
        this.pushHandler.setListener(new IntroListener(this.pushHandler));
    }

    @Override
    public void onConnectionChanged(final ConnectionEvent observableState) {
        // The state is stored before the portfolio bus is told, so code reacting to the bus sees
        // the new status through isReady.
        connectionStatus = observableState;
        PortfolioEventBus.getInstance().onConnectionChanged();
    }

    public void storeTokens(TokenSession filteredSession) {
        LoadedTokenDataList loadedTokenDataList = filteredSession.getTokens();

        // Empty or incomplete token lists are only applied to the session. Only a complete list is
        // persisted in the secondary store.
        if (StringUtils.isEmpty(loadedTokenDataList) || !loadedTokenDataList.isComplete()) {
            filteredSession.applyTokens(loadedTokenDataList);
        } else {
            secondaryTokenStore.storeToken(filteredSession);
        }
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public synchronized void setLogoBitmap(Bitmap bitmap) {
        logoBitmap = bitmap;
    }

    @Override
    public AppConfig getAppConfig() {
        return sessionStore;
    }

    public abstract boolean hasExistingLogin();

    @Override
    public abstract boolean isBulletinCapable();

    public boolean canRestorePersistent() {
        AppSettings sp = UserPersistentStorage.getSettings();

        // Restore needs the control's permission, existing user settings and push enabled in them.
        return (getControl().pinRequired().isRestoreAllowed() && sp != null && sp.isPushEnabled());
    }

    @Override
    public void updateToken(String token) {
        // Updates the token on the current session under the lock. It does nothing when no one is
        // logged in.
        synchronized (credentialsLock) {
            SessionCredentials current = credentials;
            if (current != null) {
                current.setToken(token);
            }
        }
    }

    public boolean shouldShowSmsPrompt() {
        Control ctrl = Control.getInstance();
        // All seven conditions must hold: logged in, bulletin-capable, prod account, not a
        // permanent-token login, not an applicant, not pending approval, and the prompt not yet
        // dismissed.
        if (ctrl.isLoggedIn() && isBulletinCapable()
                && ctrl.getAccountState().isProdAccount() && !isPermanentTokenLogin() && !ctrl.pinRequired().isApplicant()
                && !ctrl.getAccountState().isPendingApproval() && !ctrl.isSmsPromptDismissed()) {
            return true;
        }

        return false;
    }

    public boolean shouldShowSmsToIbKey() {
        // The feature flag, a login without the key requirement, an auth selection and an
        // undismissed prompt are needed before the auth methods are checked.
        if (!ControlFlags.isSmsToKeyEnabled()) {
            return false;
        }
        final MobileAuthParams params = MobileAuthManager.getParams();
        final AuthMethods.Selection selection = params != null ? params.getSelection() : null;
        if (getControl().isLoggedIn() && !Control.getInstance().pinRequired().isKeyRequired() && selection != null) {
            if (!Control.getInstance().isKeyPromptDismissed()) {
                if (LogUtils.isExtLogEnabled()) {
                    LogUtils.logInfo(String.format(
                            "SMS to IBKey bottom sheet, cur. auth=\"%s\", auth list=\"%s\"",
                            selection.getCurrentAuth(), selection.getAuthList()));
                }
                // True only when the current auth is TOKEN_4 and the auth list contains neither
                // SUFFIX_A nor SUFFIX_I.
                return AuthToken.TOKEN_4.equals(selection.getCurrentAuth()) &&
                        !selection.getAuthList().contains(AuthToken.SUFFIX_A) &&
                        !selection.getAuthList().contains(AuthToken.SUFFIX_I);
            }
        }
        return false;
    }

    public boolean isNonPermanentUser() {
        SessionCredentials credentials = getLoginHandler();
        // The prod check runs first and is false for null credentials, so the temporary flag is
        // never read on null.
        return isProdLogin(credentials) && credentials.getLoginCredentials().isTemporary();
    }

    public final void performSsoLogin(String ssoToken) {
        // An SSO login with offline work allowed, no logout, and the CQE web-app SSO type.
        performLogin(null, true, ssoToken, false, null, RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, null);
    }
}
