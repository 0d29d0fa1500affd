package control;

import account.AllocationDataHolder;

import build.BuildVariant;

import ccpcloud.WatchlistStorageMessage;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.XYZSessionTokenType;
import cylerel.shared.persistent.PersistentStorage;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectListener;

import combo.ComboLegs;

import contract.ContractMessage;


import crypto.ContractClarificationOrigin;

import dispatch.CommandDispatcher;
import dispatch.DispatchingConnection;

import cylerel.shared.account.ExpandableAllocationDisplayMode;
import cylerel.shared.activity.config.SettingsBuilder;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.TradeAccountManager;
import cylerel.shared.persistent.PersistentConfig;

import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import notify.LoggingMessage;

import orders.PlaceOrderRequest;
import orders.TimeInForce;
import orders.OrderQueryCallback;
import orders.OrderSubmitMessage;
import orders.LiveOrdersStorage;
import orders.PositionAccountListener;

import org.json.JSONException;
import org.json.JSONObject;

import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.TaggedLogger;
import utils.LogUtils;
import utils.UiConditionParam;
import utils.SerialTaskQueue;
import util.SessionData;
import util.StringUtils;
import utils.CallbackList;
import utils.ClientIdentity;

import app.contract.SecType;
import app.contract.ContractFieldsHandler;
import app.contract.ContractRequest;
import app.contract.ResponseHandler;
import app.contract.HaltListener;

import webdrv.WebDrivenCommand;

import ws.WebSocketConnection;

/**
 * Central controller of the connection, the login and the session state.
 */
public class Control
{
    /**
     * Three minutes in milliseconds (180000), built with TimeUnit so the unit is explicit.
     */
    public static final long LOGIN_WINDOW_MS = TimeUnit.MINUTES.toMillis(3L);
    public static boolean debugMode = false;
    public static final boolean TEST_BUILD;
    /**
     * Assigned once in the static block from the build variant and two app-name comparisons;
     * isSpecialBuild returns it and getAppName uses it to decide whether a brand name may replace
     * the default name.
     */
    public static final boolean SPECIAL_BUILD;
    public static boolean featureEnabled;
    public static boolean secondFeatureEnabled;
    public static boolean experimentalEnabled;
    public static boolean thirdFeatureEnabled;
    /**
     * The shared controller returned by getInstance and instance(); it is created in the static
     * block after the build flags are assigned.
     */
    public static final Control instance;

    /**
     * Created on first use by getSessionTracker; onDisconnected and cleanupLoginSession report to
     * it.
     */
    public SessionTracker sessionTracker;
    public boolean refreshRequested;
    public SettingsBuilder settingsBuilder;
    /**
     * Created on first use by getScannerResultsStore, fed by scan replies and scanner market data,
     * and set back to null by clearScanner so the next scan starts from an empty store.
     */
    public scanner.ScannerResultsStore scannerResults;
    /**
     * Set by login to a task that calls that login's handler changeDevice; changeDevice runs it,
     * and both resetSessionState and clearSessionAttributes set it back to null.
     */
    public Runnable changeDeviceTask;
    public notices.NoticeConfig noticeConfig;
    /**
     * Set by login to a task that calls that login's handler retryAuth; it is cleared together
     * with changeDeviceTask.
     */
    public Runnable authRetryTask;

    /** The session may create a config (flag "createConfig" of the login's FEATURES; MiscUrlStorage.isPwdDemo). */
    public static volatile boolean createConfig;
    /**
     * Created on first use by getMarketDataCommand; every market-data request sent for portfolio
     * records uses this one command, so its replies reach the portfolio store.
     */
    public marketdata.MarketDataCommand marketDataCommand;
    /**
     * Created on first use by getScannerMarketDataCommand and installed on the dispatcher by the
     * scan requests; its data goes to the scanner results store.
     */
    public marketdata.MarketDataCommand scannerMarketDataCommand;
    public boolean forceRelogin;
    public String sessionTag;
    public subscriptions.SubscriptionState subscriptionState;
    public long sessionTime;
    public pending.PendingState pendingState;
    public String userName;
    public String userId;
    public String pendingSessionKey;
    /**
     * When not null, applyLoginRedirect swaps this value into the credentials used by the next
     * login; clearLoginRedirect removes it.
     */
    public String loginRedirect;
    /**
     * Sticky for the life of the controller: login only ORs in its paperTrading argument, so one
     * paper login keeps it true.
     */
    public boolean paperTradingUsed;
    public ChartConfig chartConfig;
    /**
     * Stamped by resetActivityCheck, which only does so while logged in, and zeroed by
     * resetLastCheck.
     */
    public long lastCheckTime;
    public long sessionStartMillis;
    /**
     * True while an account-change request sent by changeAccount waits for its reply; the reply,
     * an error, or a failed send sets it back to false.
     */
    public boolean accountSwitching;
    public long sessionEndMillis;
    public String selectedExchange;
    public PendingSessionHandler pendingSessionHandler;
    public int sessionType;
    public String defaultAccount;
    /**
     * The gateway as host or host:port; setGatewayHost ignores empty values and getServerHostName
     * removes a single port suffix.
     */
    public String gatewayHost;
    public String secondaryHost;
    public String serverTag;
    public login.AuthSwitchListener authSwitchListener;
    public volatile long lastUpdateTime;
    /**
     * The time the last login message was sent; onDisconnected measures against it to treat a very
     * early drop as an interrupted login.
     */
    public long loginStartedAt;
    /**
     * True when the login reuses the previous client id without forcing a new session; login sets
     * it and onLoginCompleted clears it.
     */
    public boolean readOnlyPending;
    public boolean connectionDropped;
    public alerts.AlertProcessor alertProcessor;
    public boolean tradingEnabled;
    /**
     * Replaced only under connectionLock by ConnectTask.perform; readers such as getDispatcher and
     * sendMessage copy it under the same lock before use.
     */
    public volatile DispatchingConnection connection;
    public WebSocketConnection webSocket;
    /**
     * Set from the logout reason by logout, cleared on each new connect and disconnect, and set to
     * true by cleanupLoginSession.
     */
    public boolean loggedOutByUserFlag;
    /**
     * The outer listener that the per-connection listener from createConnectListener forwards each
     * event to; it is read again at every event, so replacing it takes effect on the live
     * connection.
     */
    public ConnectListener connectListener;
    public String sessionLabel;
    /**
     * Semicolon-joined contract entries, for example "12;34"; resetServices and
     * clearSessionAttributes reset it to an empty string.
     */
    public String subscribedContracts;
    public String brandName;
    public Boolean sessionOption;
    public String sessionVersion;
    /**
     * One portfolio object is cached per portfolio type; getOrCreatePortfolio replaces the cached
     * one when the account or type differs.
     */
    public UPortfolio mainPortfolio;
    public String sessionDescription;
    public UPortfolio optionExercisePortfolio;
    public UPortfolio totalsPortfolio;
    public Integer nextOrderId;
    public portfolio.PortfolioUpdates portfolioUpdates;
    /**
     * The connection id of the last login; the next login compares its connId with it to detect a
     * reconnect with the same client id.
     */
    public long loginId;
    public server.ServerSettings serverSettings;
    public cylerel.shared.activity.login.LoginCallback loginCallback;
    public String loginNotice;
    public HaltListener haltListener;
    public boolean extendedMode;
    public volatile boolean connected;
    /**
     * At most one ping thread exists; startPinging creates it only when none is set, and
     * stopPinging destroys it and sets the field back to null.
     */
    public dispatch.PingThread pingThread;
    public String preferredAccountCode;
    public account.Account currentAccount;
    public utils.UiScheduler uiScheduler;
    public account.Account pendingAccount;
    public boolean reconnecting;
    public account.Account loginAccount;
    public String serverName;
    public String sessionToken;
    public String fyiLogId;
    public boolean loggedIn;
    public String sessionChallenge;
    public PortfolioStore portfolioStore;
    public String accessToken;
    public OrderStore orderStore;
    public PortfolioStore secondaryStore;
    /**
     * Told of service resets through notifyConnectListeners; addConnectionListener and
     * removeConnectionListener maintain it.
     */
    public final CallbackList connectionListeners = new CallbackList();
    /**
     * Holds account listeners; each entry is visited on the UI runner by notifyAccountSelected,
     * notifyPendingAccount and resubscribeListeners.
     */
    public final CallbackList accountListeners = new CallbackList();
    public cache.SessionCache sessionCache = new cache.SessionCache();
    public final AllocationDataHolder allocationHolder = new AllocationDataHolder();
    /**
     * The session's feature and access flags; stateHolder.reset runs on logout and setReadOnlyMode
     * switches it between read-only and read-write.
     */
    public final ControlFlags stateHolder = new ControlFlags();
    /**
     * 30000 ms, that is 30 seconds, returned by getTimeoutMs.
     */
    public long timeoutMs = 30000L;
    public TimeSeriesManager timeSeriesManager = TimeSeriesManager.getInstance();

    {
        // chart history requests go out over this session's connection
        timeSeriesManager.setSender(this::sendMessage);
    }
    /**
     * Per-session data; clearSessionAttributes clears it on every logout.
     */
    public final SessionData sessionData = new SessionData();
    /**
     * Contract ids already reported as halted; access is synchronized on the set itself, and
     * clearHaltedContracts empties it on each session reset.
     */
    public final Set haltedContracts = new HashSet<>();
    public boolean retryEnabled = true;
    public utils.ValueList orderTypes = new utils.ValueList();
    /**
     * Guards replacing and reading the connection field together with the connected and loggedIn
     * flags in the disconnect and connect paths.
     */
    public final Object connectionLock = new Object();
    /**
     * Runs queued tasks such as ConnectTask one after another; resetSessionState clears it only on
     * a full reset.
     */
    public final SerialTaskQueue taskQueue = new SerialTaskQueue();
    public boolean pendingDisconnect = false;
    public boolean haltedFlag = false;
    /**
     * Generated once when this controller is created; getEncryptionKey hands out this same array.
     */
    public final byte[] encryptionKey = keys.KeyGenerator.generate();
    public final Map cachedMaps = new ConcurrentHashMap<>();
    /**
     * Long.MAX_VALUE marks that no server time has been received; updateServerTimeDiff replaces it
     * with server time minus local time.
     */
    public long serverTimeDiff = Long.MAX_VALUE;
    /**
     * An AtomicBoolean so the pending-login mark can be set and read from different threads;
     * clearSessionAttributes resets it to false.
     */
    public final AtomicBoolean pendingLogin = new AtomicBoolean(false);
    public final core.Logger logger = new TaggedLogger("Control");

    static {
        TEST_BUILD = false;
        SPECIAL_BUILD = BuildVariant.isDemo() && !StringUtils.textEquals("Handy Trader", "Handy Trader")
                && !StringUtils.textEquals("Handy Trader", "Handy Invest");
        featureEnabled = true;
        secondFeatureEnabled = true;
        experimentalEnabled = false;
        thirdFeatureEnabled = true;
        // The controller is created after all static flags are assigned, so its constructor and
        // field initializers already see their final values.
        instance = new Control();
    }

    public static boolean isTestBuild()
    {
        return TEST_BUILD;
    }

    /**
     * Returns the brand name only when this is not a special build and the brand name is not
     * empty; otherwise the fixed default app name is returned.
     */
    public static String getAppName()
    {
        return !isSpecialBuild() && !StringUtils.isEmpty(getInstance().getBrandName())
                ? getInstance().getBrandName() : "Handy Trader";
    }

    public static Control getInstance()
    {
        return instance;
    }

    public static Control instance()
    {
        return getInstance();
    }

    /**
     * Cancels the request with that id: its command is dropped and the server is told (35=X,
     * KEY = the request id).
     */
    public void sendSymbol(String requestId)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null && requestId != null) {
            // The reply command is dropped before the cancel is sent, so a late reply to the
            // cancelled request finds no handler.
            dispatcher.unregister(requestId);
            messages.BaseRequest cancel = new messages.BaseRequest("X");
            cancel.initialize();
            cancel.addField(fields.AccountFields.KEY.of(requestId));
            // A null command means no handler is registered for the cancel's own reply, so
            // sendMessage returns null here.
            sendMessage(cancel, null);
        }
    }

    /**
     * Builds the market-data request list for one record from the given store. With isMv, the
     * selected leg records are paired with the unit's conidExchange and the unit's own data-key
     * requests are appended; otherwise only the data-key requests are returned. The store must not
     * be null, and with isMv the list returned by buildLegRequests must accept addAll.
     */
    public static List collectRecords(boolean isMv, List selected, Record unitRecord, PortfolioStore store)
    {
        List recordsList;
        if (isMv) {
            recordsList = store.buildLegRequests(selected, unitRecord.getConidExchange());
            recordsList.addAll(store.buildRequests(unitRecord.getDataKeys()));
        } else {
            recordsList = store.buildRequests(unitRecord.getDataKeys());
        }
        return recordsList;
    }

    public static void setDebugMode(boolean flag)
    {
        debugMode = flag;
    }

    public static boolean isDebugMode()
    {
        return debugMode;
    }

    public static String getOrderSrv()
    {
        return "ddfgrilksdydfsdf";
    }

    public static boolean isDemoMode()
    {
        return BuildVariant.isDemo();
    }

    public static boolean isSpecialBuild()
    {
        return SPECIAL_BUILD;
    }

    /**
     * addIfAbsent keeps the list free of duplicates, and the count is logged only when the
     * listener was really added.
     */
    public void registerAccountListener(account.AccountListener listener)
    {
        if (accountListeners.addIfAbsent(listener)) {
            logger.log("AccountListeners count(add):" + accountListeners.size() + ":" + listener, true);
        }
    }

    public Record buildRecord(RecordSpec spec)
    {
        // The spec's sec-type code is converted to a SecType, and the spec's key is passed as the
        // record key, with no second conidExchange.
        return buildRecordFull(spec.getConidExchange(), SecType.fromCode(spec.getSecTypeCode()), null, spec.getKey());
    }

    public String getLoginNotice()
    {
        return loginNotice;
    }

    /**
     * The legs object itself is the message sent, and the ComboHandler passes the reply to the
     * callback; the return value is sendMessage's request id, null when not sent.
     */
    public String requestCombo(ComboLegs legs, combo.ComboCallback callback)
    {
        return sendMessage(legs, new combo.ComboHandler(callback));
    }

    /** Sends a chart-studies conversion (history.StudyConvertRequest); the reply goes to onReply, an error reply is logged. */
    public String sendMessage(history.StudyConvertRequest request, java.util.function.Consumer<messages.ConvertTradingViewStudiesMessage> onReply)
    {
        // The anonymous command wraps each raw account message in the studies-conversion message
        // type; an error reply is only logged and never reaches onReply.
        return sendMessage(request, new commands.Command() {
            @Override
            public void onMessage(messages.AccountMessage message) {
                onReply.accept(new messages.ConvertTradingViewStudiesMessage(message));
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("StudyConvertRequest failed: " + error);
            }
        });
    }

    /** Sends a strategy's basic performance request (ComboLegs.createBasicDataRequest); its JSON reply becomes a PerformanceData. */
    public String requestAccountLink(ComboLegs request, performance.BasicDataCallback callback)
    {
        return sendMessage(request, new handlers.BaseHandler() {
            @Override
            public void onResponse(org.json.JSONObject response, messages.AccountMessage msg) {
                // The whole JSON reply becomes the performance data; this handler does not read
                // the message header.
                callback.onSuccess(new performance.PerformanceData(response));
            }

            @Override
            public void onError(String error) {
                callback.onFail(error);
            }
        });
    }

    /** Sends a strategy's performance chart request (ComboLegs.createChartRequest); the reply's points and note go to the callback. */
    public String sendXRequestWithCallback(ComboLegs request, performance.ChartCallback callback)
    {
        return sendMessage(request, new handlers.BaseHandler() {
            @Override
            public void onResponse(org.json.JSONObject response, messages.AccountMessage msg) {
                // The note is optional: optString with a null default passes null to the callback
                // when the reply has no note.
                callback.onSuccess(performance.ChartPoint.fromJson(response), response.optString("note", null));
            }

            @Override
            public void onError(String error) {
                callback.onFail(error);
            }
        });
    }

    public void setDefaultAccount(String defaultAccountId)
    {
        // Empty or null ids are ignored, so an earlier default account stays in place and the
        // search-mode event is not told.
        if (StringUtils.isNotEmpty(defaultAccountId)) {
            defaultAccount = defaultAccountId;
            LocalSearchModeSetEvent.getInstance().setDefaultAccount(defaultAccountId);
        }
    }

    // a null contract clears the subscribed contracts list
    public void addSubscribedContract(String contract, int listenerId)
    {
        if (contract == null) {
            subscribedContracts = "";
        } else {
            // A separator is added only when entries already exist: adding "12" to "" gives "12",
            // then adding "34" gives "12;34".
            if (subscribedContracts.length() > 0) {
                subscribedContracts = subscribedContracts + ";";
            }
            subscribedContracts = subscribedContracts + contract;
        }
        // Connection listeners get onServicesReset after every change, including a clear.
        notifyConnectListeners();
    }

    public Record buildRecordByCode(String combinedCodeString)
    {
        // The combined code is parsed into a ConidExchange and the record comes from the portfolio
        // store through buildRecordFull, with no sec type and no key.
        return buildRecordForCode(new app.contract.ConidExchange(combinedCodeString), null);
    }

    /** The record of a "conid@exchange" code (the one kept for it, built when first asked for). */
    public Record getRecord(String combinedCodeString)
    {
        return buildRecordByCode(combinedCodeString);
    }

    public void sendMobileAuth(MobileAuthParams params)
    {
        // The mobile auth reply is sent only while a LoginResultHandler is installed on the
        // dispatcher; without one nothing is sent.
        commands.Command command = getLoginResultHandler();
        if (command != null) {
            // A plain-bytes payload is sent as is; any other type is wrapped with the current
            // loginId so the server can match it to the login in progress.
            sendMessage(params.getMessageType() == MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES
                    ? login.LoginMessage.plainBytes(params.getPayload())
                    : login.LoginMessage.withAuthParams(loginId, params), command);
        }
    }

    /** Sends an order query/cancel request; the callback gets the server's answer. */
    public String sendOrderRequest(orders.OrderQueryRequest request, orders.OrderCallback callback)
    {
        return sendMessage(request, new orders.OrderQueryHandler(callback));
    }

    public String requestOrderCheck(String conidEx, account.Account selected, OrderQueryCallback callback)
    {
        // The query is built from the contract and the selected account, and the
        // PositionAccountListener adapter passes the reply to the callback.
        return sendMessage(orders.OrderQueryRequest.create(conidEx, selected), new PositionAccountListener(callback));
    }

    /** The user's settings (the user's persistent storage). */
    public cylerel.shared.persistent.UserPersistentStorage getSettings()
    {
        return cylerel.shared.persistent.UserPersistentStorage.getInstance();
    }

    public SettingsBuilder getSettingsBuilder()
    {
        // Created on first call; resetSessionState and clearSessionAttributes do not create it,
        // they only drop it, so the next call builds a fresh one.
        if (settingsBuilder == null) {
            settingsBuilder = new SettingsBuilder();
        }
        return settingsBuilder;
    }

    /**
     * Built with this controller; the connect listener calls onStateChanged on it after each
     * connect and disconnect.
     */
    private final ConnectionMonitor connectionMonitor = new ConnectionMonitor(this);

    /** The connection's state for screens that follow it (NavMenuHandler). */
    public ConnectionMonitor connectionMonitor()
    {
        return connectionMonitor;
    }

    public void addConnectionListener(com.connection.connect.ConnectionListener listener)
    {
        connectionListeners.add(listener);
    }

    public Record buildRecordForRequest(app.contract.ConidExchange combinedCode)
    {
        // The record comes from the portfolio store without sec type, second code or key; an
        // existing record for the code is returned unchanged.
        return buildRecordFull(combinedCode, null, null, null);
    }

    /**
     * Reports a halted contract to the halt listener at most once per session. The check and the
     * add run under the set's lock, and the id is stored only when an enabled listener received
     * the report, so a halt logged while no listener is enabled is reported again later.
     */
    public void haltContract(int conId, String desc)
    {
        Integer conIdObject = conId;
        synchronized (haltedContracts) {
            if (!haltedContracts.contains(conIdObject)) {
                logger.err("Contract has been halted. ConId=" + conId + ", symbol=" + StringUtils.nullToEmpty(desc));
                HaltListener listener = this.haltListener;
                // the same contract is reported only once
                if (listener != null && listener.isEnabled()) {
                    haltedContracts.add(conIdObject);
                    // An empty description is replaced by "UNKNOWN - " and the id, for example
                    // "UNKNOWN - 265598" for conId 265598.
                    this.haltListener.onHalted(!StringUtils.isNotEmpty(desc) ? "UNKNOWN - " + conId : desc);
                }
            }
        }
    }

    public void requestSubscriptionList(subscriptions.SubscriptionListCallback callback, String subscribeType,
            long sort, List subscriptionList)
    {
        // The request is built from the type, the sort value and the list, and the
        // SubscriptionListHandler passes the reply to the callback.
        sendMessage(subscriptions.SubscriptionListRequest.create(subscribeType, sort, subscriptionList),
                new subscriptions.SubscriptionListHandler(callback));
    }

    public boolean isAllocationDisplayPrimary()
    {
        // A shortcut for asking the allocation holder whether the primary-chooser display mode is
        // set.
        return isAllocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER);
    }

    public AllocationDataHolder getAllocationDataHolder()
    {
        return allocationHolder;
    }

    public Record buildRecordForCode(app.contract.ConidExchange conidEx, String exchDest)
    {
        return buildRecordFull(conidEx, null, null, exchDest);
    }

    public void onRedirect(String redirect)
    {
        // The callback is copied to a local first, so the null check and the call use the same
        // object even if another thread replaces the field.
        cylerel.shared.activity.login.LoginCallback callback = loginCallback;
        if (callback != null) {
            callback.onRedirect(redirect);
        } else {
            logger.err(String.format("Control.onRedirect->%s failed due missing Login Listener", redirect));
        }
    }

    public void requestPositions(positions.PositionsCallback callback)
    {
        sendMessage(positions.PositionsMessage.create(), new positions.PositionsHandler(callback));
    }

    public boolean isAllocationDisplayMode(ExpandableAllocationDisplayMode expectedMode)
    {
        return allocationHolder.isDisplayMode(expectedMode);
    }

    /** The server supports the extended login (flag "extendedLogin" of the login's FEATURES). */
    public static volatile boolean extendedLoginSupported;

    /** The user dismissed the IB Key / SMS prompts in this session (cleared on logout). */
    public volatile boolean keyPromptDismissed;
    public volatile boolean smsPromptDismissed;

    public boolean isKeyPromptDismissed()
    {
        return keyPromptDismissed;
    }

    public void setKeyPromptDismissed(boolean dismissed)
    {
        keyPromptDismissed = dismissed;
    }

    public boolean isSmsPromptDismissed()
    {
        return smsPromptDismissed;
    }

    public void setSmsPromptDismissed(boolean dismissed)
    {
        smsPromptDismissed = dismissed;
    }

    /** The calendar is blocked for this user (flag "calendarBlocked"). */
    public static boolean isCalendarBlocked()
    {
        return getInstance().getStateHolder().has("calendarBlocked");
    }

    /** The session runs against the simulated (paper trading) server: it logged in as paper. */
    public boolean isSimulated()
    {
        return app.login.AccountSession.getInstance().isPaperTrading();
    }

    /** The account kind flags of the session (isProdAccount, isPendingApproval): the session's state holder. */
    public ControlFlags getAccountState()
    {
        return getStateHolder();
    }

    public subscriptions.SubscriptionRegistry getSubscriptionMgr()
    {
        return subscriptions.SubscriptionRegistry.getInstance();
    }

    /** Installs (or with null removes) the login handler on the current dispatcher. */
    public void setLoginHandler(login.LoginHandler handler)
    {
        // The connection is read once without the lock; only a CommandDispatcher can take a login
        // handler, so any other dispatcher type is left unchanged.
        com.connection.connect.BaseDispatcher dispatcher = connection != null ? connection.getDispatcher() : null;
        if (dispatcher instanceof CommandDispatcher) {
            ((CommandDispatcher) dispatcher).setLoginHandler(handler);
        }
    }

    /** Logs the session out for the given reason: a user's logout sends the logoff and keeps nothing. */
    public void logout(LogoutReason reason)
    {
        if (logger.extLogEnabled()) {
            logger.log("logout: " + reason);
        }
        // Both user reasons count as a logout by the user; when the session is still logged in,
        // cleanupLoginSession sets the flag to true again during logoutAndDisconnect.
        loggedOutByUserFlag = reason == LogoutReason.USER || reason == LogoutReason.USER_LOGOUT;
        // Token validation and the auth session are cleared before disconnecting, so no later
        // login sees the old session as authenticated.
        com.connection.auth2.AuthTokenState.setValidated(false);
        com.connection.auth2.AuthSession.clear();
        keyPromptDismissed = false;
        smsPromptDismissed = false;
        // Whatever the reason, the same user-logout parameters are passed, so the reason only
        // changes the flag above and the log line.
        logoutAndDisconnect(LogoutParams.userLogout());
    }

    /** The user is white-labeled (flag "whiteLabeled" in the login's FEATURES). */
    public static boolean isWhiteLabeled()
    {
        return getInstance().getStateHolder().has("whiteLabeled");
    }

    /**
     * Returns the same state holder as getStateHolder.
     */
    public ControlFlags pinRequired()
    {
        return stateHolder;
    }

    public static boolean eventContractsRestricted()
    {
        return getInstance().stateHolder.has("eventContractsRestricted");
    }

    public ControlFlags getStateHolder()
    {
        return stateHolder;
    }

    public Record buildRecordWithKey(app.contract.ConidExchange conidEx, SecType secType, String key)
    {
        return buildRecordFull(conidEx, secType, null, key);
    }

    public void onServerMessage(core.ConnectionMessage message)
    {
        cylerel.shared.activity.login.LoginCallback callback = loginCallback;
        if (callback != null) {
            // Each server message reaches the login callback with a new, empty MobileAuthParams.
            callback.onServerMessage(message, new MobileAuthParams());
        }
    }

    public void requestReadWriteSwitch(login.ReadWriteSwitchRequest request)
    {
        sendMessage(new login.ReadWriteSwitchMessage(request.getMode()), new login.ReadWriteSwitchHandler(request));
    }

    public void setPendingLogin(boolean value)
    {
        pendingLogin.set(value);
    }

    /**
     * Builds the custom login mask and fills the builder with the matching token values or stored
     * tokens. A switch to read-write returns 0 and adds nothing. Otherwise the bits come from the
     * session tokens, the preferred token, the permanent token and the TST token, depending on the
     * credentials, the secure store and the callback. The finally block logs the collected
     * description and the mask even when an exception ends the method.
     */
    public final long computeAuthMask(boolean switchToRW, login.LoginCredentials realCreds,
            boolean connectWithSameClientID, boolean secureReconnect,
            com.connection.auth2.MaskBuilder builder)
    {
        String realCredsLog = String.format("Auth p mask: switchToRW=%s, connectWithSameClientID=%s, realCreds=%s",
                Boolean.valueOf(switchToRW), Boolean.valueOf(connectWithSameClientID), realCreds);
        long mask = 0L;
        try {
            if (!switchToRW) {
                com.connection.auth2.StoredTokenData secStore = com.connection.auth2.AuthManager.getSecureStore();
                // Without a login callback the token type is null, so the TST_PIN branch below is
                // skipped.
                XYZSessionTokenType type = loginCallback != null ? loginCallback.getTstTokenType() : null;
                // an existing TST_PIN token is reused for secure reconnect
                if (type == XYZSessionTokenType.TST_PIN_TOKEN && secureReconnect) {
                    // Assigned rather than OR-ed; the mask is still 0 at this point, so nothing is
                    // lost.
                    mask = 32L;
                    if (realCreds.hasTstToken()) {
                        builder.addToken(type, realCreds.getTokens().getTstToken().getValue());
                    } else {
                        builder.addStore(com.connection.auth2.TokenUtils.forType(secStore, type));
                    }
                }
                realCredsLog += " tstTokeType=" + type;

                boolean hasSessionToken = realCreds.hasSessionToken();
                // A new client id without a session token uses only the preferred token: its
                // type's bit is OR-ed in and its value added, and the other token rules below are
                // skipped.
                if (!connectWithSameClientID && !hasSessionToken) {
                    com.connection.auth2.TokenData td = realCreds.getPreferredToken();
                    realCredsLog += " prefT=" + td;
                    if (td != null) {
                        mask |= td.getType().loginCustomMaskId();
                        builder.addToken(td.getType(), td.getValue());
                    }
                } else {
                    LoadedTokenDataList tokenData = realCreds.getTokens();
                    realCredsLog += " k=" + (secStore != null ? secStore.getTokenType().name() : "null");

                    // A stored token that is neither permanent nor TST wins on secure reconnect;
                    // only when that does not apply is the credentials' session token used, and
                    // also only on secure reconnect.
                    if (secStore != null && !secStore.getTokenType().isPermanentOrTstToken() && secureReconnect) {
                        mask |= secStore.getTokenType().loginCustomMaskId();
                        builder.addStore(secStore);
                    } else if (hasSessionToken && secureReconnect) {
                        com.connection.auth2.TokenData td = tokenData.getSessionToken();
                        mask |= td.getType().loginCustomMaskId();
                        builder.addToken(td.getType(), td.getValue());
                    }

                    boolean hasPermanentToken = realCreds.hasPermanentToken();
                    // Operator precedence makes this hasPermanentToken OR all three of: same
                    // client id, a callback present, and the callback wanting the permanent token.
                    // The token value comes from the credentials when present, otherwise from the
                    // secure store.
                    if (hasPermanentToken || connectWithSameClientID && loginCallback != null && loginCallback.usePermanentToken()) {
                        XYZSessionTokenType permType = XYZSessionTokenType.PERM_TOKEN;
                        mask |= permType.loginCustomMaskId();
                        if (hasPermanentToken) {
                            com.connection.auth2.TokenData td = realCreds.getTokens().getPermanentToken();
                            builder.addToken(td.getType(), td.getValue());
                        } else {
                            builder.addStore(com.connection.auth2.TokenUtils.forType(secStore, permType));
                        }
                    }

                    boolean hasTst;
                    // TST tokens are considered only on secure reconnect: first from the
                    // credentials, else from the secure store when the callback holds one and
                    // StringUtils.isEmpty reports the credentials' token list empty.
                    if (secureReconnect) {
                        hasTst = realCreds.hasTstToken();
                        LoadedTokenDataList sourceTokenData = realCreds.getTokens();
                        com.connection.auth2.TokenData td = sourceTokenData.getTstToken();
                        if (hasTst) {
                            mask |= td.getType().loginCustomMaskId();
                            builder.addToken(td.getType(), td.getValue());
                        } else if (loginCallback != null && loginCallback.hasTstToken() && StringUtils.isEmpty(sourceTokenData)) {
                            XYZSessionTokenType tstType = XYZSessionTokenType.TST_TOKEN;
                            mask |= tstType.loginCustomMaskId();
                            builder.addStore(com.connection.auth2.TokenUtils.forType(secStore, tstType));
                            hasTst = true;
                        }
                    } else {
                        hasTst = false;
                    }

                    // Adds a summary of which token kinds were present, for example "has PST no
                    // TST has ST 'Secure reconnect' is ON".
                    realCredsLog += String.format(" %s %s %s 'Secure reconnect' is %s",
                            hasPermanentToken ? "has PST" : "no PST",
                            hasTst ? "has TST" : "no TST",
                            hasSessionToken ? "has ST" : "no ST",
                            secureReconnect ? "ON" : "OFF");
                }
            }
            return mask;
        } finally {
            logger.log(realCredsLog + " mask=" + mask, true);
        }
    }

    /**
     * Gets or creates the record in the portfolio store, which is created on first use. A sec type
     * is set only when the record has none and the given one is not empty, so an existing sec type
     * is never overwritten.
     */
    public final Record buildRecordFull(app.contract.ConidExchange con1, SecType secType, app.contract.ConidExchange con2, String key)
    {
        Record rec = getPortfolioStoreLazy().getOrCreateRecord(con1, con2, key);
        if (rec.getSecType() == null && !SecType.isEmpty(secType)) {
            rec.setSecType(secType.getCode());
        }
        return rec;
    }

    public void sendAuthResponse(String userName, byte[] data, String dataType, Integer version)
    {
        // Sent with a null command, so no reply handler is registered; the current loginId ties
        // the response to the login in progress.
        sendMessage(login.LoginMessage.authResponse(loginId, userName, data, dataType, version), null);
    }

    public String requestPortfolio(portfolio.PortfolioCallback callback, boolean full)
    {
        // The first flag tells the server whether a callback wants the reply; with a null callback
        // the handler is still registered.
        return sendMessage(portfolio.PortfolioRequest.create(callback != null, full),
                new portfolio.PortfolioHandler(callback));
    }

    public boolean isPendingLogin()
    {
        return pendingLogin.get();
    }

    public account.Account getLoginAccount()
    {
        return loginAccount;
    }

    public Record buildRecordFromOrder(app.contract.ContractOrder order)
    {
        return buildRecordFull(order.getConidExchange(), SecType.fromCode(order.getSecTypeCode()), null, null);
    }

    public void setReconnecting(boolean reconnect)
    {
        this.reconnecting = reconnect;
    }

    public String sendOrderWithJson(String conidEx, char side, JSONObject json, orders.PlaceOrderCallback handler)
    {
        // Delegates with no field options and a null type flag.
        return sendOrderWithAll(conidEx, side, json, handler, null, null);
    }

    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    public void setRefreshRequested(boolean value)
    {
        refreshRequested = value;
    }

    /**
     * Created once and cached; the listener reports type 2, where the portfolio command reports 1,
     * and it passes each data message to the scanner results store, creating that store when
     * needed.
     */
    public final marketdata.MarketDataCommand getScannerMarketDataCommand()
    {
        marketdata.MarketDataCommand command = scannerMarketDataCommand;
        if (command == null) {
            command = new marketdata.MarketDataCommand(new marketdata.MarketDataListener() {
                @Override
                public void onFail(String reason)
                {
                    logger.err("ScannerMarketDataCommand.fail: " + reason);
                }

                @Override
                public int getType()
                {
                    return 2;
                }

                @Override
                public void onData(marketdata.MarketDataMessage message)
                {
                    getScannerResultsStore().onMarketData(message);
                }
            });
            scannerMarketDataCommand = command;
        }
        return command;
    }

    public boolean isReconnecting()
    {
        return reconnecting;
    }

    public String sendOrderWithAll(String conidEx, char side, JSONObject json, orders.PlaceOrderCallback handler,
            fields.FieldSet options, Boolean type)
    {
        // The order request is built from the contract, side, JSON body and optional fields, and
        // OrderRulesCallback adapts the reply for the handler.
        return sendMessage(PlaceOrderRequest.create(conidEx, side, json, options, type),
                new orders.OrderRulesCallback(handler));
    }

    public boolean isRefreshRequested()
    {
        return refreshRequested;
    }

    public final scanner.ScannerResultsStore getScannerResultsStore()
    {
        // Created on first call and kept until clearScanner sets the field back to null.
        scanner.ScannerResultsStore store = scannerResults;
        if (store == null) {
            store = new scanner.ScannerResultsStore();
            scannerResults = store;
        }
        return store;
    }

    public void applyPendingAccounts(String pendingAccounts)
    {
        // Each pending account parsed from the text is posted separately to the pending-account
        // listeners through notifyPendingAccount.
        AllocationDataHolder alloc = allocationHolder;
        if (alloc != null) {
            for (account.Account pending : alloc.parsePendingAccounts(pendingAccounts)) {
                notifyPendingAccount(pending);
            }
        } else {
            logger.err("Control.parseAndUpdatePendingAccounts: no Allocation holder available.");
        }
    }

    public String requestSnapshotForScan(scanner.ScanParams params, scanner.ScanSnapshotCallback onScannerDataCallback)
    {
        // Returns null without sending when there is no dispatcher, so the callback is not called
        // in that case.
        if (getDispatcher() == null) {
            return null;
        }
        scanner.ScannerCommand snapshotCallback = new scanner.ScannerCommand(new scanner.ScannerListener() {
            @Override
            public void onError(String[] errors)
            {
                onScannerDataCallback.onError(errors);
            }

            @Override
            public void onResult(scanner.ScanResponse response)
            {
                // The shared results store is updated before the callback gets the converted
                // results, so the store already holds the response when the callback reads it.
                getScannerResultsStore().update(response);
                onScannerDataCallback.onResult(scanner.ScannerResultsStore.toResults(response));
            }
        });
        return sendMessage(ScannerMessage.forParams(params), snapshotCallback);
    }

    /**
     * Synchronized with trySendPingMessage. A thread is started only while connected and none
     * exists; quiet suppresses only the "already pinging" error, while the "not connected" error
     * is logged in every case.
     */
    public final synchronized void startPinging(long sleepTime, long heartbeatTimeout, String tag, boolean quiet)
    {
        if (logger.extLogEnabled()) {
            logger.log("startPinging: sleepTime=" + sleepTime + ", heartbeatTimeout=" + heartbeatTimeout);
        }
        if (connected) {
            if (pingThread == null) {
                dispatch.PingThread thread = new dispatch.PingThread(sleepTime, heartbeatTimeout, tag);
                if (logger.extLogEnabled()) {
                    logger.log(" start ping with " + sleepTime + " delay");
                }
                thread.start();
                pingThread = thread;
            } else if (!quiet) {
                logger.err("Can't start pinging, already pinging");
            }
        } else {
            logger.err("Can't start pinging, not connected");
        }
    }

    public String getSelectedExchange()
    {
        return selectedExchange;
    }

    /** The account orders go to by default (the defaultAccount id the server named), null while none. */
    public account.Account defaultAccount()
    {
        // Looks up the stored id each time through Account.find, so the result follows the account
        // list currently known.
        return defaultAccount != null ? account.Account.find(defaultAccount) : null;
    }

    public Record getRecordForCode(String combinedCodeString)
    {
        // Unlike getRecord, which uses the portfolio store, this looks the code up in the order
        // store, which is created on first use.
        return getOrderStoreLazy().getRecord(combinedCodeString);
    }

    public portfolio.PortfolioUpdates getPortfolioUpdates()
    {
        return portfolioUpdates;
    }

    public void requestMarketData(scanner.ScanParams params, scanner.ScanCallback listener)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher == null) {
            return;
        }
        scanner.ScannerCommand scannerSnapshotCallback = createScannerCallback(listener);
        ScannerMessage message = ScannerMessage.forParams(params);
        // The scanner market-data command is installed on the dispatcher before the scan is sent,
        // so data streamed for the scan reaches the scanner results store.
        dispatcher.setScannerCommand(getScannerMarketDataCommand());
        sendMessage(message, scannerSnapshotCallback);
    }

    public final void stopPinging()
    {
        if (logger.extLogEnabled()) {
            logger.log("stopPinging");
        }
        // The thread is destroyed and the field set back to null, so a later startPinging can
        // create a new one.
        dispatch.PingThread thread = pingThread;
        if (thread != null) {
            thread.destroy();
            pingThread = null;
        }
    }

    public void changeDevice()
    {
        // Runs only the task installed by the last login; without one nothing happens beyond the
        // error log.
        Runnable task = changeDeviceTask;
        if (task != null) {
            logger.log(".changeDevice: requested 2-nd factor auth 'Change Device'", true);
            task.run();
        } else {
            logger.err("Control.changeDevice failed due missing task");
        }
    }

    /**
     * Set from the login flow through setImpactUserInfo; volatile so readers on other threads see
     * the latest value.
     */
    private volatile ImpactUserInfo impactUserInfo;
    private final CloudState cloudState = new CloudState();
    private final state.SessionStateHolder sessionState = new state.SessionStateHolder();
    /**
     * A copy-on-write list, so notifyLoginStatus can iterate it while listeners are added or
     * removed.
     */
    private final java.util.List<login.LoginListener> loginListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile Object pendingNavigation;
    private volatile String whiteLabelLogoUrl;

    /** A logged-in session of a paying user (not the demo). */
    public boolean isPaidAccount()
    {
        // True only while logged in and the build is not the demo variant.
        return loggedIn && !isDemoMode();
    }

    /** After a login: the session's user-specific connection state starts (once per credentials). */
    public void prepareSession()
    {
        BaseClient client = BaseClient.getInstance();
        if (client != null) {
            // Nothing happens when no client instance exists yet.
            client.connectionMgr.connect();
        }
    }

    /** The socket to the server is open (connected, logged in or not). */
    public boolean isSocketConnected()
    {
        // Requires both the connected flag and a connection object.
        return connected && getConnection() != null;
    }

    public CloudState getCloudState()
    {
        return cloudState;
    }

    /** The state of the logged in session; reset when a login's status arrives. */
    public control.StateController getSessionState()
    {
        return sessionState;
    }

    /** A contract-documents build (FEATURES flag "isContractBuild"): its login starts on the contract screen. */
    public static boolean isContractBuild()
    {
        return getInstance().getStateHolder().has("isContractBuild");
    }

    /** Switches the session's access: read-only pauses the stores, read-write resumes them. */
    public void setReadOnlyMode(boolean readOnly)
    {
        stateHolder.setState(readOnly ? ControlFlags.READ_ONLY : ControlFlags.READ_WRITE);
        // The stores are paused for read-only and resumed for read-write after the flag is set,
        // and only stores that already exist are touched.
        updateStoresReadOnly(readOnly);
    }

    /** The login flow has finished (the first screen is shown): the session no longer waits for read-only. */
    public void onLoginCompleted()
    {
        clearReadOnlyPending();
        logger.log("login completed", true);
    }

    /** The server accepted the session's authentication. */
    public boolean isAuthenticated()
    {
        // Reads the same validated flag that accessToken(boolean) sets and logout clears.
        return com.connection.auth2.AuthTokenState.isValidated();
    }

    /** A screen to open once logged in (a link the app was started with), null when none. */
    public void setPendingNavigation(Object destination)
    {
        pendingNavigation = destination;
    }

    public boolean hasPendingNavigation()
    {
        return pendingNavigation != null;
    }

    public void setWhiteLabelLogoUrl(String url)
    {
        whiteLabelLogoUrl = url;
    }

    public String whiteLabelLogoUrl()
    {
        return whiteLabelLogoUrl;
    }

    /** The white-label logo was loaded already (the session keeps it). */
    public static boolean isWhiteLabelLogoCached()
    {
        cylerel.shared.app.BaseClient client = cylerel.shared.app.BaseClient.getInstance();
        // True only when a client instance exists and it already holds a logo bitmap.
        return client != null && client.getLogoBitmap() != null;
    }

    /** Usage analytics are on for the user (FEATURES flag "analytics"). */
    public boolean analyticsEnabled()
    {
        return stateHolder.has("analytics");
    }

    /** The features switched on for the session (login FEATURES). */
    /** A status subscription of the order with that id (the server's order id text; a bad id gives none). */
    public orders.OrderSubscription createOrderSubscription(String orderId)
    {
        Long id = null;
        try {
            // The text is trimmed before parsing: " 42 " gives 42, "abc" is logged and gives a
            // null id, and a null text gives a null id without a log.
            id = orderId != null ? Long.valueOf(orderId.trim()) : null;
        } catch (NumberFormatException e) {
            logger.err("createOrderSubscription: bad order id " + orderId);
        }
        return new orders.OrderSubscription(id);
    }

    /** As features(): the session's server-enabled features. */
    public SessionFeatures getFeatures()
    {
        return features();
    }

    /** The session's capabilities (its server-enabled features). */
    public SessionFeatures capabilities()
    {
        return features();
    }

    /** The session's allocation data (accounts, allocations and how they are shown). */
    public AllocationDataHolder allocations()
    {
        return allocationHolder;
    }

    public SessionFeatures features()
    {
        // A new wrapper over the same state holder on every call, so it always reflects the
        // current flags.
        return new SessionFeatures(stateHolder);
    }

    public CcpCloud ccpCloud()
    {
        // Wraps the same state holder as features(); a new object is returned on each call.
        return new CcpCloud(stateHolder);
    }

    /** Told of each login's status (read-only or full access). */
    public void addLoginListener(login.LoginListener listener)
    {
        // The contains check keeps each listener registered once.
        if (!loginListeners.contains(listener)) {
            loginListeners.add(listener);
        }
    }

    public void removeLoginListener(login.LoginListener listener)
    {
        loginListeners.remove(listener);
    }

    /** Told after each login; only a login that ends a reconnect is announced ("The connection is back."). */
    final void notifyLoginStatus(boolean readOnly)
    {
        // The reconnecting flag is read and cleared before the listeners run, so only the first
        // login after a reconnect passes notify true; for example, with reconnecting true, the
        // listeners get true and a second call passes false.
        boolean notify = reconnecting;
        reconnecting = false;
        for (login.LoginListener l : loginListeners) {
            l.onLoginStatus(readOnly, notify);
        }
    }

    /** The impact user information of the login (null before it came). */
    public ImpactUserInfo getImpactUserInfo()
    {
        return impactUserInfo;
    }

    public void setImpactUserInfo(ImpactUserInfo info)
    {
        impactUserInfo = info;
    }

    /** Sends a web-driven request; its JSON answer (JSON_DATA) goes to the callback. */
    public void sendWebDrivenRequest(webdrv.WebDrivenRequest request, final webapi.JsonCallback callback)
    {
        // The handler passes the JSON reply and a header built from the same message to the
        // callback.
        String id = sendMessage(request, new handlers.BaseHandler() {
            @Override
            public void onResponse(org.json.JSONObject response, messages.AccountMessage msg)
            {
                callback.onJson(response, new messages.ResponseHeader(msg));
            }

            @Override
            public void onError(String error)
            {
                callback.onFailed(error);
            }
        });
        // sendMessage returns null whenever the handler was not registered: not connected, not
        // logged in or no dispatcher; each of these is reported to the callback as "not
        // connected".
        if (id == null) {
            callback.onFailed("not connected");
        }
    }

    /** The session's loaded-data view (login loaded, connection closed, paper/demo). */
    public OrderCache getOrderCache()
    {
        // A new view over this controller on every call.
        return new OrderCache(this);
    }

    public OrderStore getOrderStoreLazy()
    {
        // Created on first call; resetServicesState sets it back to null, so a later call builds
        // an empty store.
        OrderStore store = this.orderStore;
        if (store == null) {
            store = new OrderStore();
            this.orderStore = store;
        }
        return store;
    }

    public void setPortfolioUpdates(portfolio.PortfolioUpdates updates)
    {
        portfolioUpdates = updates;
    }

    public void requestMarketDataSymbol(String symbol, scanner.ScanCallback listener)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher == null) {
            return;
        }
        scanner.ScannerCommand scannerSnapshotCallback = createScannerCallback(listener);
        ScannerMessage message = ScannerMessage.forSymbol(symbol);
        // As in requestMarketData, the scanner market-data command is installed before the symbol
        // scan is sent.
        dispatcher.setScannerCommand(getScannerMarketDataCommand());
        sendMessage(message, scannerSnapshotCallback);
    }

    public notices.NoticeConfig getNoticeConfig()
    {
        return noticeConfig;
    }

    public subscriptions.SubscriptionState getSubscriptionState()
    {
        return subscriptionState;
    }

    public PortfolioStore getSecondaryStoreLazy()
    {
        PortfolioStore store = secondaryStore;
        if (store == null) {
            // The secondary store is created as a SecondaryPortfolioStore and dropped together
            // with the other stores by resetServicesState.
            store = new SecondaryPortfolioStore();
            secondaryStore = store;
        }
        return store;
    }

    public cache.SessionCache getSessionCache()
    {
        return sessionCache;
    }

    public String requestSymbolSearch(String pattern, search.SymbolSearchHandler.Callback callback)
    {
        return sendMessage(new search.SymbolSearchRequest(pattern), new search.SymbolSearchHandler(callback));
    }

    /** Marks whether the server has accepted the session's token (true once logged in). */
    public void accessToken(boolean validated)
    {
        com.connection.auth2.AuthTokenState.setValidated(validated);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void resetActivityCheck()
    {
        // Only while logged in: the primary token store is touched and the check time stamped;
        // onDisconnected calls this before clearing loggedIn, so a drop still records the time.
        if (loggedIn) {
            BaseClient.getInstance().getPrimaryTokenStore().touch();
            lastCheckTime = System.currentTimeMillis();
        }
    }

    public SessionTracker getSessionTracker()
    {
        // Created on first call and kept for the life of the controller.
        if (sessionTracker == null) {
            sessionTracker = new SessionTracker();
        }
        return sessionTracker;
    }

    public String getUserName()
    {
        return userName;
    }

    public void requestScannerParams(boolean all, scanner.ScannerParamsCallback callback)
    {
        // The handler wraps the callback; the boolean tells the request whether to ask for all
        // parameters.
        scanner.ScannerParamsHandler handler = new scanner.ScannerParamsHandler(callback);
        sendMessage(scanner.ScannerParamsRequest.create(all), handler);
    }

    /** The account's trades (35=t), then new ones as they come; the request id, null when not sent. */
    public String requestScannerParams(String accountId, fields.FieldKind kind, int maxResults, String secType,
            String exchange, long timeWindow, messages.TradesRequestCallback callback)
    {
        return sendMessage(messages.TradesMessage.create(accountId, kind, maxResults, secType, exchange, timeWindow),
                new messages.TradesHandler(callback));
    }

    /** When the session's last (SDSA) challenge came, in ms (0 before any). */
    public volatile long lastActivityTime;

    public long getLastActivityTime()
    {
        return lastActivityTime;
    }

    public String getSessionChallenge()
    {
        return sessionChallenge;
    }

    public void updateStoresReadOnly(boolean readOnly)
    {
        // Each store is copied to a local and touched only when it already exists; this method
        // never creates a store.
        PortfolioStore store = portfolioStore;
        if (store != null) {
            store.setPaused(readOnly);
        }
        PortfolioStore secStore = secondaryStore;
        if (secStore != null) {
            secStore.setPaused(readOnly);
        }
        OrderStore orders = this.orderStore;
        if (orders != null) {
            orders.setPaused(readOnly);
        }
    }

    public final login.LoginCredentials applyLoginRedirect(login.LoginCredentials data)
    {
        // With a redirect set, the redirect value replaces the credentials' first field while
        // secret, tokens and extras are kept; otherwise the same object is returned.
        return loginRedirect != null
                ? new login.LoginCredentials(loginRedirect, data.getSecret(), data.getTokens(), data.getExtras())
                : data;
    }

    /** The name of the host the session is connected to (the gateway's host, without its port). */
    public String getServerHostName()
    {
        // A single colon after the first character is a port separator: "gw1:4001" gives "gw1".
        // Text with several colons, a leading colon or no colon is returned whole, and null stays
        // null.
        String host = gatewayHost;
        int colon = host != null ? host.lastIndexOf(':') : -1;
        return colon > 0 && host.indexOf(':') == colon ? host.substring(0, colon) : host;
    }

    /** The server's data center; none is reported in this build (the cloud address then has none). */
    public String getDataCenterCode()
    {
        return null;
    }

    /**
     * The session user's cloud storage (settings and watchlist files on the server host); null when
     * there is no session host or user.
     */
    public utils.JsonUtils getSessionInfo()
    {
        // Combines the host name, the user id, the data-center code and the paper flag of a new
        // order cache view.
        return utils.JsonUtils.create(null, getServerHostName(), getUserIdentifier(), getDataCenterCode(), getOrderCache().isPaper());
    }

    /** No session runs: not connected and not logged in (login settings then migrate whatever the login type). */
    public boolean isStopped()
    {
        return !connected && !loggedIn;
    }

    public String getUserIdentifier()
    {
        return userId;
    }

    public String requestExchangeList(String conid, String[] locales, search.ExchangeListHandler.Callback callback)
    {
        try {
            // A JSONException thrown while building the request goes to the callback's onError and
            // the method returns null, so callers see no exception.
            return sendMessage(new search.ExchangeListRequest(conid, locales), new search.ExchangeListHandler(callback));
        } catch (JSONException ex) {
            callback.onError("Failed to create message to send. Reason: " + ex.getMessage());
            return null;
        }
    }

    public String getSessionToken()
    {
        return sessionToken;
    }

    public final void disconnectCleanup()
    {
        // A non-full session reset: the dispatcher is not drained, the task queue kept and the web
        // socket left open; the search-mode event is then told of the disconnect.
        resetSessionState(false);
        LocalSearchModeSetEvent.getInstance().onDisconnected();
    }

    /**
     * Picks the mask bits sent with the login, in this order of cases. Skip-mask params give 0. A
     * switch to read-write gives the TST and permanent bits the callback may use, plus the
     * soft-token bit when that feature is on. A secure reconnect with secure connect and no PIN
     * token gives the soft-token bit alone. A same-session login that is not an FA login, or no
     * login in progress, gives 0. Otherwise the permanent bit, the optional TST bit and the
     * soft-token bit when enabled.
     */
    public final long computeMask(boolean switchToRW, boolean sameSession, boolean faLogin, boolean loggingIn,
            boolean canUsePermanentToken, boolean canUseTstToken, MobileAuthParams mobileAuthParams,
            boolean secureReconnect)
    {
        long mask = 0L;
        if (mobileAuthParams.isSkipMask()) {
            return 0L;
        }
        if (switchToRW) {
            if (canUseTstToken) {
                mask = XYZSessionTokenType.TST_TOKEN.xyzMaskId();
            }
            if (canUsePermanentToken) {
                mask |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
            }
            return features.FeatureFlags.isSoftTokenEnabled() ? mask | XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() : mask;
        }
        if (secureReconnect && mobileAuthParams.isSecureConnect() && !mobileAuthParams.hasPinToken()) {
            return XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
        }
        // Precedence reads as (sameSession and not faLogin) or not loggingIn; either case returns
        // 0.
        if (sameSession && !faLogin || !loggingIn) {
            return 0L;
        }
        long xyzMaskId = XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
        if (canUseTstToken) {
            xyzMaskId |= XYZSessionTokenType.TST_TOKEN.xyzMaskId();
        }
        return features.FeatureFlags.isSoftTokenEnabled()
                ? xyzMaskId | XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() : xyzMaskId;
    }

    public void requestRiskData(utils.RiskParams params, risk.RiskCallback callback)
    {
        sendMessage(risk.RiskRequest.create(params), new risk.RiskHandler(callback));
    }

    public account.Account getPendingAccount()
    {
        return pendingAccount;
    }

    /**
     * Resets what belongs to one connection. Persistent settings are flushed and the chart cache
     * reset first, then pinging stops. A full reset also drains the dispatcher, clears the task
     * queue and closes the web socket. Labels, brand, settings builder, halted contracts, pending
     * tasks and allocation data are cleared and the login callback is told of the disconnect in
     * every case.
     */
    public final void resetSessionState(boolean full)
    {
        cylerel.shared.persistent.PersistentStore.flush();
        cylerel.shared.chart.ChartCache.reset();
        stopPinging();
        dispatcherCleanup(full);
        sessionLabel = null;
        sessionDescription = null;
        brandName = null;
        sessionOption = null;
        settingsBuilder = null;
        clearHaltedContracts();
        if (full) {
            // Queued tasks survive a non-full reset, so a ConnectTask queued before a drop still
            // runs.
            taskQueue.clear();
        }
        changeDeviceTask = null;
        authRetryTask = null;
        allocationHolder.cleanUp(AllocationDataHolder.CleanUpCommand.CLEAN_ON_DISCONNECT);
        cylerel.shared.activity.login.LoginCallback callback = loginCallback;
        if (callback != null) {
            callback.onDisconnected();
        }
        // The socket is checked again under the class lock that getOrCreateWebSocket also uses, so
        // a socket created between the two checks is still closed.
        if (full && webSocket != null) {
            synchronized (WebSocketConnection.class) {
                WebSocketConnection socket = webSocket;
                if (socket != null) {
                    socket.close();
                    webSocket = null;
                }
            }
        }
    }

    public WebSocketConnection getOrCreateWebSocket()
    {
        // Checked again under the WebSocketConnection class lock, so two callers racing here
        // create only one socket.
        if (webSocket == null) {
            synchronized (WebSocketConnection.class) {
                if (webSocket == null) {
                    webSocket = new WebSocketConnection();
                }
            }
        }
        return webSocket;
    }

    public void putCachedMap(String key, Map map)
    {
        // A concurrent map, so puts and reads from different threads need no other lock.
        cachedMaps.put(key, map);
    }

    public void requestContractFields(String conidEx, SecType secType, String fields, app.contract.ContractFieldsCallback callback)
    {
        sendMessage(ContractRequest.create(conidEx, secType, fields), new ContractFieldsHandler(callback));
    }

    public void setPendingAccount(account.Account pending)
    {
        pendingAccount = pending;
    }

    public void clearHaltedContracts()
    {
        synchronized (haltedContracts) {
            haltedContracts.clear();
        }
    }

    public boolean hasPendingOrders()
    {
        AllocationDataHolder holder = allocationHolder;
        List list;
        if (holder != null) {
            list = holder.getAccounts();
        } else {
            list = null;
        }
        // True as soon as any account in the allocation holder's list is active; a null or empty
        // list gives false.
        if (!LogUtils.isEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                if (((account.Account) list.get(i)).isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Integer getNextOrderId()
    {
        return nextOrderId;
    }

    public String requestResponse(ResponseHandler.Callbacks callback)
    {
        return sendMessage(app.contract.ResponseRequest.create(), new ResponseHandler(callback));
    }

    /** Sends the answer to an order question (orders.OrderQuestion); its reply, an order reply, goes to the handler. */
    /** What the order screens ask about the session: decision makers, accounts still to come. */
    public final class Session
    {
        /** Advisors (a master account) pick a decision maker for their orders. */
        public boolean decisionMakersEnabled()
        {
            account.Account current = currentAccount;
            // Only a master account enables decision makers; no current account gives false.
            return current != null && current.isMaster();
        }

        /** The account list has not come yet: account-dependent requests wait for it. */
        public boolean waitForAccounts()
        {
            return account.AllocationDataHolder.accounts().isEmpty();
        }
    }

    public Session session()
    {
        // A new view on each call; its methods read the controller's fields when called, not when
        // the view is made.
        return new Session();
    }

    /** Sends a request; its replies go to the handler (as sendMessage, whose request id it returns). */
    public String sendRequest(com.connection.connect.BaseMessage request, commands.Command handler)
    {
        return sendMessage(request, handler);
    }

    public void sendOrderReply(orders.OrderQuestion reply, commands.Command handler)
    {
        sendMessage(reply, handler);
    }

    public void requestOrderFill(orders.OrderDetails order, orders.OrderSubmitCallback callback)
    {
        sendMessage(OrderSubmitMessage.createOrderSubscription(order), new orders.OrderSubmitHandler(callback));
    }

    public void clearReadOnlyPending()
    {
        readOnlyPending = false;
    }

    /** True while the session is read-only: a screen that trades is then started through the read-only/read-write switch. */
    public boolean needsRoRwSwitch()
    {
        return stateHolder.isReadOnly();
    }

    public boolean isReadOnlyPending()
    {
        return readOnlyPending;
    }

    public String searchContracts(String rule, ContractMessage.SearchBy searchBy, String field,
            app.contract.ContractSearchCallback handler, ContractMessage.SearchType searchType, String secType,
            String useSelectedFilters)
    {
        app.contract.ContractSearchHandler callback = new app.contract.ContractSearchHandler(handler);
        // The second argument of the contract message is passed as false here; the handler wraps
        // the caller's callback.
        return sendMessage(ContractMessage.create(rule, false, searchBy, field, searchType, secType, useSelectedFilters),
                callback);
    }

    public void requestOrderCancel(orders.CancelOrderData order, orders.OrderSubmitCallback callback)
    {
        sendMessage(OrderSubmitMessage.forCancel(order), new orders.OrderSubmitHandler(callback));
    }

    /**
     * Clears the logged-in session's attributes. Retry is only ever switched on here, never off.
     * With keepAccount the current and pending accounts, the allocation data and the
     * pending-disconnect mark stay; everything else listed is cleared whatever the params,
     * including caches, portfolios, tokens and settings.
     */
    public final void clearSessionAttributes(LogoutParams params)
    {
        logger.log(".clearSessionAttribs params: " + params);
        defaultAccount = null;
        loggedIn = false;
        if (params.enableRetry()) {
            retryEnabled = true;
        }
        selectedExchange = null;
        if (!params.keepAccount()) {
            currentAccount = null;
            pendingAccount = null;
            allocationHolder.cleanUp(AllocationDataHolder.CleanUpCommand.CLEAN_ON_LOGOUT);
            pendingDisconnect = false;
        }
        loginAccount = null;
        serverName = null;
        subscribedContracts = "";
        userId = null;
        stateHolder.reset();
        timeSeriesManager.clear();
        noticeConfig = null;
        preferredAccountCode = null;
        sessionData.clear();
        mainPortfolio = null;
        optionExercisePortfolio = null;
        totalsPortfolio = null;
        portfolioUpdates = null;
        reconnecting = false;
        pendingLogin.set(false);
        utils.SecureLoginSettings.reset();
        clarification.ClarificationCache.getInstance().clear();
        QuoteCache.getInstance().clear();
        AlertCache.getInstance().clear();
        changeDeviceTask = null;
        authRetryTask = null;
        pendingSessionKey = null;
        pendingSessionHandler = null;
        pb.OrderPreviewMessages.clear();
        // The trade account manager is reset through its apply hook with reset as the action.
        TradeAccountManager.getInstance().apply((Consumer<TradeAccountManager>) TradeAccountManager::reset);
    }

    public void postToDispatch(Runnable runnable)
    {
        // The login callback must be set: there is no null check, and every account notification
        // goes through here.
        loginCallback.runOnUi(runnable);
    }

    /**
     * Synchronized on the controller, the same monitor resetServicesState uses, so a store is not
     * created while the stores are being dropped.
     */
    public synchronized PortfolioStore getPortfolioStoreLazy()
    {
        if (portfolioStore == null) {
            portfolioStore = new PortfolioStore();
        }
        return portfolioStore;
    }

    public void requestDepthSubscribe(String exchangeName, String conidEx, marketdata.RequestOptions options,
            depth.DepthCallback depthSubscriptionHandler)
    {
        depth.DepthHandler cb = new depth.DepthHandler(depthSubscriptionHandler);
        sendMessage(depth.DepthRequest.create(exchangeName, conidEx, options), cb);
    }

    public void requestSnapshot(String conidEx, SnapshotCallback snapshotCallback, UpdateIntervals updateIntervals)
    {
        requestSnapshotInternal(conidEx, snapshotCallback, updateIntervals);
    }

    public void connect(com.connection.connect.ConnectParams params)
    {
        // Only queues the task; the serial queue runs ConnectTask.execute after any task queued
        // earlier.
        taskQueue.add(new ConnectTask(params));
    }

    public boolean isAccountSwitching()
    {
        return accountSwitching;
    }

    public void unregisterAccountListener(account.AccountListener listener)
    {
        // Logs the new count even when the listener was not registered.
        accountListeners.remove(listener);
        logger.log("AccountListeners count(remove):" + accountListeners.size() + ":" + listener, true);
    }

    public String requestScanLocations(String conidEx, marketdata.SearchParams filter, int limit, String locationCode,
            String scannerName, long params, depth.ScanLocationsCallback listener)
    {
        depth.ScanLocationsHandler locationsCb = new depth.ScanLocationsHandler(listener);
        return sendMessage(depth.ScanLocationsRequest.create(conidEx, filter, limit, locationCode, scannerName, params),
                locationsCb);
    }

    public boolean isTradingEnabled()
    {
        return tradingEnabled;
    }

    public DispatchingConnection getConnection()
    {
        return connection;
    }

    public void setPendingDisconnect(boolean value)
    {
        this.pendingDisconnect = value;
    }

    public void changeSubscription(String subscription)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.changeSubscription(subscription);
        }
    }

    public void resetLastCheck()
    {
        lastCheckTime = 0L;
    }

    public TimeSeriesManager getTimeSeriesManager()
    {
        return timeSeriesManager;
    }

    public void setConnectListener(ConnectListener listener)
    {
        connectListener = listener;
    }

    public boolean isPendingDisconnect()
    {
        return pendingDisconnect;
    }

    public void removeConnectionListener(com.connection.connect.ConnectionListener listener)
    {
        connectionListeners.remove(listener);
    }

    public final synchronized void resetServicesState()
    {
        // Drops all three stores; the lazy getters build empty ones on next use.
        portfolioStore = null;
        secondaryStore = null;
        orderStore = null;
    }

    public utils.ValueList getOrderTypes()
    {
        return orderTypes;
    }

    public void setHaltListener(HaltListener handler)
    {
        this.haltListener = handler;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public final String requestAccountChange(account.Account selected, account.AccountSelectCallback callback)
    {
        // The selected account must not be null; its id is sent and the reply goes to the handler,
        // which wraps the callback.
        return sendMessage(account.AccountSelectRequest.create(selected.getId()), new account.AccountSelectHandler(callback));
    }

    public final void resetServices()
    {
        logger.log(".resetServices", true);
        // The subscribed-contract list is emptied before listeners get onServicesReset.
        subscribedContracts = "";
        notifyConnectListeners();
    }

    public synchronized void trySendPingMessage()
    {
        // Synchronized with startPinging so the ping thread cannot be replaced while a ping is
        // sent; both missing states are only logged.
        if (connected) {
            dispatch.PingThread thread = pingThread;
            if (thread != null) {
                thread.sendPing();
                if (logger.extLogEnabled()) {
                    logger.log(".trySendPingMessage done");
                }
            } else {
                logger.err("Can't start pinging, PingThread is null");
            }
        } else {
            logger.err("Can't start pinging, not connected");
        }
    }

    public settings.ConfigHolder createConfigHolder()
    {
        return new settings.ConfigHolder();
    }

    public boolean isHalted()
    {
        return haltedFlag;
    }

    public String requestAccountPosition(account.Account selected, String mode, account.AccountPositionCallback handler)
    {
        return sendMessage(account.AccountPositionRequest.create(selected.getId(), mode),
                new account.AccountPositionHandler(handler));
    }

    public void clearSettingsBuilder()
    {
        settingsBuilder = null;
    }

    /**
     * Returns the cached portfolio for the type when it belongs to the same account and type;
     * otherwise a new one is built and stored in that type's slot. For example, asking the totals
     * type for account B while the cached totals belong to A replaces the totals slot only.
     */
    public UPortfolio getOrCreatePortfolio(account.Account selected, UPortfolioType type)
    {
        UPortfolio result = getPortfolio(type);
        if (result == null || result.getAccount() == null || !result.getAccount().equals(selected)
                || !result.getType().equals(type)) {
            result = new UPortfolio(selected, type);
            if (type == UPortfolioType.TOTALS_ONLY) {
                totalsPortfolio = result;
            } else if (type == UPortfolioType.OPTION_EXERCISE) {
                optionExercisePortfolio = result;
            } else {
                mainPortfolio = result;
            }
        }
        return result;
    }

    public pending.PendingState getPendingState()
    {
        pending.PendingState state = pendingState;
        // Created on first call; each later call resets the same object before returning it, so
        // callers share one instance.
        if (state == null) {
            state = new pending.PendingState();
            pendingState = state;
        } else {
            state.reset();
        }
        return state;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    /** The server's session token of the current login. */
    public void setSessionToken(String token)
    {
        sessionToken = token;
    }

    /** The FYI log id a screen opened from a notification was started with. */
    public void setFyiLogId(String logId)
    {
        fyiLogId = logId;
    }

    public String getFyiLogId()
    {
        return fyiLogId;
    }

    /**
     * A screen needs the user's session: the user name it is (or, after the next connect's full
     * relogin, will be) logged in for; null when no user is known (the user must log in).
     */
    public String forceRelogin()
    {
        if (isLoggedIn()) {
            // A logged-in session with no user name gives "" rather than null, so callers can tell
            // it from "no user known".
            return userName != null ? userName : "";
        }
        if (userName != null) {
            // A known user that is not logged in is marked for a forced relogin before the name is
            // returned.
            setForceRelogin(true);
        }
        return userName;
    }

    public void resendRecords(Record unit)
    {
        List listRecords = new ArrayList<>();
        // Each leg becomes a record paired with the unit's code and keyed by the unit's exchange;
        // they are then sent as a multi-leg request for the unit.
        for (app.contract.ConidExchange.Leg leg : unit.getConidExchange().getLegs()) {
            listRecords.add(buildRecordPair(leg.getConidExchange(), unit.getConidExchange(), unit.getExchange()));
        }
        sendRecordsWithAccount(true, listRecords, unit);
    }

    public void clearLoginRedirect()
    {
        loginRedirect = null;
    }

    public UPortfolio getPortfolio(UPortfolioType type)
    {
        // Types other than totals-only and option-exercise all map to the main portfolio slot.
        return type == UPortfolioType.TOTALS_ONLY ? totalsPortfolio
                : type == UPortfolioType.OPTION_EXERCISE ? optionExercisePortfolio : mainPortfolio;
    }

    public final ConnectListener createConnectListener(com.connection.connect.ConnectParams connectParams,
            Connection newConnection)
    {
        // Every event reads connectListener anew, so replacing the outer listener also redirects
        // events from connections already open.
        return new ConnectListener() {
            @Override
            public void onReset()
            {
                ConnectListener l = connectListener;
                if (l != null) {
                    l.onReset();
                }
            }

            @Override
            public void onStatus(String status)
            {
                com.connection.connect.ConnectionEvents l = connectListener;
                if (l != null) {
                    l.onStatus(status);
                }
            }

            @Override
            public boolean isActive()
            {
                ConnectListener l = connectListener;
                return l != null && l.isActive();
            }

            @Override
            public void onConnecting()
            {
                com.connection.connect.ConnectionEvents l = connectListener;
                if (l != null) {
                    l.onConnecting();
                }
            }

            @Override
            public void onConnected(long time, boolean backgroundConn)
            {
                if (logger.extLogEnabled()) {
                    logger.log(".connect.onConnected " + time);
                }
                // The flag is set before the connection is marked and before the outer listener
                // runs, so sendMessage works inside onConnected.
                connected = true;
                newConnection.markConnected();
                ConnectListener l = connectListener;
                if (l != null) {
                    l.onConnected(time, backgroundConn);
                }
                connectionMonitor.onStateChanged();
            }

            @Override
            public void onDisconnected(com.connection.connect.DisconnectEvent error, Connection conn)
            {
                logger.log(".connect.onDisconnected() error=" + error, true);
                // Runs while loggedIn is still true, so the activity time is recorded for a
                // session that was logged in.
                resetActivityCheck();
                if (error.hasServerMessage()) {
                    LocalSearchModeSetEvent.getInstance().showServerMessage(error.getServerMessage());
                }
                getSessionTracker().onDisconnect();
                // The previous states are captured before both flags are cleared; the checks below
                // depend on them.
                boolean wasConnected = connected;
                boolean wasLoggedIn = loggedIn;
                connected = false;
                loggedIn = false;
                if (wasConnected) {
                    ClientIdentity.getInstance().resetSession();
                }
                connectionMonitor.onStateChanged();
                // The drop counts as a connection drop only when the login callback reports it is
                // reconnecting.
                connectionDropped = loginCallback != null && loginCallback.isReconnecting();
                loggedOutByUserFlag = false;
                disconnectCleanup();
                resetServices();
                cylerel.shared.activity.login.LoginCallback callback = loginCallback;
                com.connection.connect.DisconnectEvent finalError = null;
                // a drop shortly after the login message is treated as a rejected login
                if (wasConnected && !wasLoggedIn && error.isDropped() && loginStartedAt != 0L && !readOnlyPending
                        && !connectParams.isSilent()) {
                    long afterLoginMsgTime = System.currentTimeMillis() - loginStartedAt;
                    boolean loginInProgress = callback != null && callback.isLoggingIn();
                    // For example, a drop 1800 ms after the login message during a login not
                    // started by the user marks the dispatcher INTERRUPTED and clears the error,
                    // so the listener gets null; a drop after 3000 ms keeps the error.
                    if (afterLoginMsgTime < 2500L && !error.isUserInitiated() && loginInProgress) {
                        LogUtils.logWarning("connection is dropped in " + afterLoginMsgTime + "ms after sending login msg");
                        com.connection.connect.BaseDispatcher dispatcher = conn.getDispatcher();
                        if (dispatcher != null) {
                            dispatcher.setDisconnectCause(DisconnectCause.INTERRUPTED);
                            error = null;
                        }
                    }
                }
                // When reconnecting is not allowed, interceptDisconnect marks the dispatcher
                // interrupted and the error is dropped; without a dispatcher the error is passed
                // on.
                if (error != null && error.isReconnectable() && callback != null && !callback.isReconnectAllowed()) {
                    logger.err("Finish connection. Reconnect is not allowed");
                    if (!interceptDisconnect(conn)) {
                        finalError = error;
                    }
                } else {
                    finalError = error;
                }
                // A reconnectable error that ends a login in progress resets the connect logic's
                // login state.
                if (wasConnected && !wasLoggedIn && loginStartedAt != 0L && finalError != null
                        && finalError.isReconnectable()) {
                    BaseConnectLogic.getInstance().resetLogin();
                }
                ConnectListener l = connectListener;
                if (l != null) {
                    l.onDisconnected(finalError, conn);
                }
                // Code 4 also triggers onReset on this listener after the outer listener has been
                // told.
                if (finalError != null && finalError.getCode() == 4) {
                    onReset();
                }
                WebSocketConnection socket = webSocket;
                if (socket != null) {
                    socket.onDisconnected(finalError);
                }
            }

            @Override
            public void onMessage(core.ConnectionMessage message)
            {
                com.connection.connect.ConnectionEvents l = connectListener;
                if (l != null) {
                    l.onMessage(message);
                }
            }

            public final boolean interceptDisconnect(Connection conn)
            {
                com.connection.connect.BaseDispatcher dispatcher = conn.getDispatcher();
                if (dispatcher != null) {
                    dispatcher.setDisconnectCause(DisconnectCause.INTERRUPTED);
                }
                return dispatcher != null;
            }

            @Override
            public void log(String msg)
            {
                if (logger.extLogEnabled()) {
                    logger.log(".connect.log " + msg);
                }
                ConnectListener l = connectListener;
                if (l != null) {
                    l.log(msg);
                }
            }
        };
    }

    /**
     * Builds the login mask from the stored and given tokens. A stored token that is neither
     * permanent nor TST gives the soft-token bit; otherwise the credentials' session token type
     * bit is used, or 0. The permanent and TST bits are OR-ed in when the credentials or the
     * callback hold such a token, for example a session token plus a permanent token gives the
     * session type bit OR the permanent bit.
     */
    public final long computeLoginMaskId(login.LoginCredentials realCreds)
    {
        com.connection.auth2.StoredTokenData secStore = com.connection.auth2.AuthManager.getSecureStore();
        long customMaskIdLogin;
        if (secStore != null && !secStore.getTokenType().isPermanentOrTstToken()) {
            customMaskIdLogin = XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
        } else if (realCreds.hasSessionToken()) {
            customMaskIdLogin = realCreds.getTokens().getSessionToken().getType().xyzMaskId();
        } else {
            customMaskIdLogin = 0L;
        }
        if (realCreds.hasPermanentToken() || loginCallback != null && loginCallback.hasPermanentToken()) {
            customMaskIdLogin |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
        }
        return realCreds.hasTstToken() || loginCallback != null && loginCallback.hasTstToken()
                ? customMaskIdLogin | XYZSessionTokenType.TST_TOKEN.xyzMaskId() : customMaskIdLogin;
    }

    public final void sendAccountLists(account.Account selected, List mktData)
    {
        // The market-data requests go out under the selected account's id, using the shared
        // market-data command.
        sendMessage(marketdata.MarketDataMessage.create(selected.getId(), mktData), getMarketDataCommand());
    }

    public void setAuthSwitchListener(login.AuthSwitchListener listener)
    {
        authSwitchListener = listener;
    }

    /** Drops the reply handler of that request (its replies are ignored from now on); null or unknown ids do nothing. */
    public void cancelRequest(String requestId)
    {
        if (StringUtils.isEmpty(requestId)) {
            return;
        }
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.unregister(requestId);
        }
    }

    public void unsetCommand(commands.Command command)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.unsetCommand(command);
        } else {
            logger.err("Can't unset command. Dispatcher is null. command:" + command);
        }
    }

    public long getLastCheckTime()
    {
        return lastCheckTime;
    }

    public void sendRecordUpdate(Record unitRecord)
    {
        // An empty selection list with isMv false sends only the record's own data-key requests.
        sendRecordsWithAccount(false, new ArrayList<>(), unitRecord);
    }

    /** As sendRecordUpdate, for the given account instead of the selected one (an expanded row of that account). */
    public void updateAccountRecordSubscription(Record unitRecord, String accountId)
    {
        // Secondary records use the secondary store, created when needed; other records need an
        // existing portfolio store, or nothing is sent.
        PortfolioStore store = unitRecord.isSecondary() ? getSecondaryStoreLazy() : portfolioStore;
        if (store != null && accountId != null) {
            sendMessage(marketdata.MarketDataMessage.create(accountId, collectRecords(false, new ArrayList<>(), unitRecord, store)),
                    getMarketDataCommand());
        }
    }

    public void runFixMessageTimer(String name, long time)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.runFixMessageTimer(name, time);
        } else {
            logger.err("Can't run FixmessageTimer: Dispatcher is null");
        }
    }

    public void requestSnapshotFor(String conidEx)
    {
        requestSnapshotInternal(conidEx, null, null);
    }

    public orders.OrderSubscription createOrderIdObject(Long orderId)
    {
        return new orders.OrderSubscription(orderId);
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    /**
     * Sends the data requests of all given records in one message under the selected account. The
     * secondary store is created first if needed; nothing is sent without a portfolio store or a
     * selected account.
     */
    public void sendRecordsList(List records)
    {
        PortfolioStore store = portfolioStore;
        PortfolioStore secStore = getSecondaryStoreLazy();
        account.Account selected = currentAccount;
        if (store != null && secStore != null && selected != null) {
            List mktData = new ArrayList<>();
            for (Record unitRecord : (List<Record>) records) {
                mktData.addAll(collectRecords(false, null, unitRecord, unitRecord.isSecondary() ? secStore : store));
            }
            sendAccountLists(selected, mktData);
        }
    }

    public void applySettings(settings.ServerConfig config)
    {
        // Null values keep the earlier order types and server settings; order types are split at
        // commas.
        String types = config.getOrderTypes();
        if (types != null) {
            orderTypes = StringUtils.split(types, ",");
        }
        String tifs = config.getTifs();
        if (tifs != null) {
            serverSettings = new server.ServerSettings(tifs);
        }
    }

    public void clearScanner()
    {
        account.Account selected = currentAccount;
        CommandDispatcher dispatcher = getDispatcher();
        // Only with results, a selected account and a dispatcher: the scanner command is removed
        // first, the cancel is sent, and the results store is dropped.
        if (scannerResults != null && selected != null && dispatcher != null) {
            ScannerMessage cancel = ScannerMessage.cancel();
            dispatcher.setScannerCommand(null);
            sendMessage(cancel, getScannerMarketDataCommand());
            scannerResults = null;
        }
    }

    public LiveOrdersStorage createLiveOrdersStorage(String data)
    {
        return new LiveOrdersStorage(data);
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Chooses the secondary store, created when needed, or the existing portfolio store, and sends
     * only when a store and a selected account exist.
     */
    public final void sendRecordsWithAccount(boolean isMv, List list, Record unitRecord)
    {
        PortfolioStore store;
        if (unitRecord.isSecondary()) {
            store = getSecondaryStoreLazy();
        } else {
            store = portfolioStore;
        }
        if (store != null) {
            account.Account selected = currentAccount;
            if (selected != null) {
                sendAccountLists(selected, collectRecords(isMv, list, unitRecord, store));
            }
        }
    }

    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }

    public void updateServerTimeDiff(long serverTime)
    {
        // Positive when the server is ahead: a server time 1500 ms ahead of the local clock stores
        // 1500.
        long diff = serverTimeDiff = serverTime - System.currentTimeMillis();
        logger.log("updateServerTimeDiff=" + diff);
    }

    public final scanner.ScannerCommand createScannerCallback(scanner.ScanCallback listener)
    {
        return new scanner.ScannerCommand(new scanner.ScannerListener() {
            @Override
            public void onError(String[] errorMessages)
            {
                listener.onError(errorMessages);
            }

            @Override
            public void onResult(scanner.ScanResponse scanResponse)
            {
                // The shared store is updated first, then the listener gets its exchange,
                // instrument and location values.
                scanner.ScannerResultsStore scannerResultsStore = getScannerResultsStore();
                scannerResultsStore.update(scanResponse);
                listener.onResult(scannerResultsStore.getExchange(), scannerResultsStore.getInstrument(),
                        scannerResultsStore.getLocation());
            }
        });
    }

    public String getSessionTag()
    {
        return sessionTag;
    }

    public void sendRecordForAccount(Record unitRecord, String conidEx)
    {
        account.Account selected = currentAccount;
        PortfolioStore store = portfolioStore;
        if (selected != null && store != null) {
            // The single record is turned into leg requests against the given combined code and
            // sent with the legs flag set to true.
            List recordsList = new ArrayList<>(1);
            recordsList.add(unitRecord);
            List mktData = store.buildLegRequests(recordsList, new app.contract.ConidExchange(conidEx));
            sendMessage(marketdata.MarketDataMessage.createForLegs(selected.getId(), mktData, true),
                    getMarketDataCommand());
        }
    }

    public void changeAccount(account.Account newAccount, boolean forceApply)
    {
        // Acts only when an account is already selected, or the session is connected and logged
        // in, and the new account differs from the current one. The current account is switched
        // before any request goes out, and the pending account is cleared.
        if ((currentAccount != null || connected && loggedIn) && !StringUtils.areEqual(currentAccount, newAccount)) {
            currentAccount = newAccount;
            pendingAccount = null;
            if (forceApply) {
                accountSwitching = true;
                // An empty or null request id means nothing was sent: the switching flag is
                // cleared at once and listeners are not told, although the current account already
                // changed.
                if (StringUtils.isEmpty(requestAccountChange(newAccount, new account.AccountSelectCallback() {
                    @Override
                    public void onError(String reason)
                    {
                        logger.err("AccountChange Error: " + reason);
                        complete();
                    }

                    @Override
                    public void onSelected(control.AccountData data)
                    {
                        logger.log("Account changed to: " + String.valueOf(newAccount), true);
                        complete();
                    }

                    public final void complete()
                    {
                        accountSwitching = false;
                        // Both the error and the success reply end the switch and notify listeners
                        // of the account now current.
                        notifyAccountSelected();
                    }
                }))) {
                    accountSwitching = false;
                }
            } else {
                logger.log("Account changed to (no request): " + newAccount, true);
                notifyAccountSelected();
            }
        }
    }

    /** How old a record's snapshot may get before the order ticket asks for a new one (as Record.snapshotOutdated). */
    public long snapshotInterval()
    {
        return Record.SNAPSHOT_MAX_AGE_MS;
    }

    /** The contract's awaited snapshots are no longer wanted (the order ticket closed). */
    public void unsubscribeSnapshot(int conid)
    {
        getOrderStoreLazy().cancelSnapshots(conid);
    }

    /** The session follows the contract's order data: it joins the subscribed contracts (told to the connect listeners). */
    public void subscribeOrderData(int conid)
    {
        addSubscribedContract(String.valueOf(conid), 0);
    }

    /** The contract leaves the subscribed contracts (one entry; the connect listeners are told). */
    public void unsubscribeOrderData(int conid)
    {
        String entry = String.valueOf(conid);
        // Only the first matching entry is removed: "12;34;12" without "12" becomes "34;12", and
        // an unknown entry changes nothing and notifies nobody.
        List<String> entries = new ArrayList<>(java.util.Arrays.asList(subscribedContracts == null || subscribedContracts.isEmpty()
                ? new String[0] : subscribedContracts.split(";")));
        if (entries.remove(entry)) {
            subscribedContracts = android.text.TextUtils.join(";", entries);
            notifyConnectListeners();
        }
    }

    /** Asks a one-off snapshot of the contract with the given fields too; the listener gets the record when it arrived. */
    public void subscribeSnapshot(String conidEx, RecordListener listener, fields.FieldSet fields)
    {
        requestSnapshotInternal(conidEx, listener::onRecordUpdate, UpdateIntervals.SNAPSHOT, fields);
    }

    public void requestSnapshotForRecord(String conidEx, SnapshotCallback snapshotCallback)
    {
        Record unit = getRecordForCode(conidEx);
        // Lets the order store handle the callback for a snapshot that was not requested.
        getOrderStoreLazy().onSnapshotSkipped(unit, snapshotCallback);
    }

    public void disconnectWithReason(String reason, boolean isRemote)
    {
        // A non-full disconnect that keeps the session.
        disconnectInternal(reason, isRemote, false);
    }

    public long getSessionTime()
    {
        return sessionTime;
    }

    public String requestOrdersData(app.contract.ConidExchange conIdEx, List accounts, boolean primary, boolean secondary,
            orders.OrdersCallback handler)
    {
        return sendMessage(new orders.OrdersRequest(conIdEx, accounts, primary, secondary), new orders.OrdersHandler(handler));
    }

    public void requestWebDriverStatus(webdrv.WebDrivenCallback callback)
    {
        sendMessage(dispatch.WebDriverStatusRequest.create(),
                callback != null ? new dispatch.WebDriverStatusHandler(callback) : null);
    }

    public void setExtendedMode(boolean value)
    {
        this.extendedMode = value;
    }

    public final void disconnectInternal(String reason, boolean isRemote, boolean full)
    {
        // A disconnect that keeps the session; full decides whether the reset drains the
        // dispatcher and closes the web socket.
        disconnectFull(reason, isRemote, full, true);
    }

    public void requestContractInfo(String conidEx, contract.ContractInfoHandler.Callback callback)
    {
        sendMessage(contract.ContractInfoRequest.create(conidEx), new contract.ContractInfoHandler(callback));
    }

    public String sendWatchlistBatch(cloud.BatchMessage message, ccpcloud.WatchlistStorageHandler.Callback callback)
    {
        return sendMessage(message, new ccpcloud.WatchlistStorageHandler.BatchHandler(callback));
    }

    public boolean isExtendedMode()
    {
        return extendedMode;
    }

    /**
     * The session state is reset first, then the flags are cleared and the connection read under
     * connectionLock, and only then is the connection told to disconnect. The event carries the
     * reason, a code that differs for full and non-full disconnects, the keep-session choice and
     * whether the cause was remote.
     */
    public final void disconnectFull(String reason, boolean isRemote, boolean full, boolean keepSession)
    {
        if (logger.extLogEnabled()) {
            logger.log(".disconnect " + reason + " " + String.valueOf(isRemote));
        }
        resetSessionState(full);
        Connection current;
        synchronized (connectionLock) {
            resetActivityCheck();
            connected = false;
            loggedIn = false;
            current = connection;
        }
        if (current != null) {
            com.connection.connect.DisconnectEvent event =
                    DispatchingConnection.createDisconnectEvent(null, reason, full ? 6 : 1);
            event.setKeepSession(keepSession);
            event.setRemote(isRemote);
            current.disconnect(event);
        }
    }

    public void requestOrderRequest(messages.BaseRequest request, orders.OrderRequestCallback callback)
    {
        sendMessage(request, new orders.LightOrdersCommand(callback, null));
    }

    public String sendWatchlistStorage(WatchlistStorageMessage message, ccpcloud.WatchlistStorageHandler.Callback callback)
    {
        return sendMessage(message, new ccpcloud.WatchlistStorageHandler(callback));
    }

    public final QuoteService quoteService = new QuoteService();

    /** The usage telemetry service. */
    public QuoteService getQuoteService()
    {
        return quoteService;
    }

    public SessionData getSessionData()
    {
        return sessionData;
    }

    public void pingMissed()
    {
        Connection current;
        synchronized (connectionLock) {
            current = connection;
        }
        // A connection already closing is left alone, so a missed ping does not start a second
        // disconnect.
        if (current != null && !current.isClosing()) {
            current.disconnect(DispatchingConnection.createDisconnectEvent(null, "ping missed", 1));
        }
    }

    public void setDispatcherSuspended(boolean suspended)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.setSuspended(suspended);
        }
    }

    public void requestStreamingData(streaming.StreamingRequest request, streaming.StreamingCallback callback)
    {
        sendMessage(request, new streaming.StreamingHandler(callback));
    }

    public String logRemote(String level, LoggingMessage.Severity severity)
    {
        // Sent without a reply handler; level is the logged text and the severity is passed on.
        return sendMessage(LoggingMessage.create(level, null, null, severity), null);
    }

    public PendingSessionHandler getPendingSessionHandler()
    {
        return pendingSessionHandler;
    }

    public boolean isConnectionDropped()
    {
        return connectionDropped;
    }

    /**
     * Starts the login sequence on the current connection.
     */
    public void login(login.LoginCredentials realCreds, long connId, boolean faLogin, boolean paperTrading,
            String secExchId, boolean forceNewSession, boolean confirmationWindowMode, utils.UiScheduler scheduler,
            marketdata.SearchParams searchParams, boolean switchToRW, Integer accountType,
            subaccounts.SubaccountsContext subaccountsContext, boolean documentViewer)
    {
        // Prepares and sends the login on the current connection. The paper-trading mark is
        // sticky, and without a CommandDispatcher the login is abandoned with an error.
        paperTradingUsed = paperTradingUsed || paperTrading;
        Connection current;
        synchronized (connectionLock) {
            current = connection;
        }
        CommandDispatcher dd;
        if (current == null) {
            dd = null;
        } else {
            dd = (CommandDispatcher) current.getDispatcher();
        }
        if (dd == null) {
            logger.err("Unable to start login! Dispatcher not ready");
            return;
        }
        this.uiScheduler = scheduler;
        // The same client id as the last login marks a reconnect; without forceNewSession it is
        // the same session, which also makes read-only pending.
        boolean connectWithSameClientID = loginId == connId;
        boolean sameSession = connectWithSameClientID && !forceNewSession;
        readOnlyPending = sameSession;
        if (!sameSession || switchToRW) {
            // The seamless timestamp is reset for a new session or a switch to read-write, but
            // kept for a same-session reconnect.
            BaseClient.resetSeamlessTimestamp();
        }
        loginId = connId;
        // Trading is enabled by a switch to read-write, or kept from before on a same-session
        // reconnect: with readOnlyPending true and trading earlier on, it stays on.
        tradingEnabled = switchToRW || readOnlyPending && tradingEnabled;
        LocalSearchModeSetEvent.getInstance().setTradingEnabled(tradingEnabled);

        login.LoginHandler loginHandler = new ControlLoginHandler(this, realCreds);
        dd.setLoginHandler(loginHandler);
        ChartConfig config = chartConfig;
        if (config != null) {
            dd.setChartSettings(config.getSettings());
        }
        // On a read-write switch the state becomes read-write on the UI scheduler when one is set;
        // the auth switch listener is told only when the session was read-only before.
        dd.setSwitchHandler(new login.ReadWriteSwitchHandler(new login.ReadWriteSwitchListener() {
            @Override
            public void onReadWriteSwitch()
            {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        boolean readOnly = stateHolder.isReadOnly();
                        logger.log("RW switch received: RO=" + readOnly, true);
                        stateHolder.setState(ControlFlags.READ_WRITE);
                        login.AuthSwitchListener listener = authSwitchListener;
                        if (listener != null && readOnly) {
                            listener.onAuthSwitch(false, true);
                        }
                    }
                };
                if (uiScheduler != null) {
                    uiScheduler.post(runnable);
                } else {
                    runnable.run();
                }
            }
        }));
        // The links command installed here only logs its results and failures.
        dd.setLinksCommand(new links.AsyncLinksRequestCommand(new links.LinksListener() {
            @Override
            public void onFail(String reason)
            {
                logger.err("AsyncLinksRequestCommand: fail: " + reason);
            }

            @Override
            public void onLinks(Map onLinks)
            {
                logger.log("AsyncLinksRequestCommand: onLinks=" + onLinks, true);
            }
        }, "", true));

        login.LoginResultHandler resultHandler = new login.LoginResultHandler(loginHandler);
        String deviceTag = ClientIdentity.getInstance().getDeviceTag();
        // The redirect is applied before the masks are computed, so masks and message use the same
        // credentials.
        login.LoginCredentials credentials = applyLoginRedirect(realCreds);
        cylerel.shared.activity.login.LoginCallback callback = loginCallback;
        boolean secureReconnect = callback != null && callback.isSecureReconnectSupported();
        com.connection.auth2.MaskBuilder authMask = com.connection.auth2.MaskBuilder.create();
        long customMaskId = computeAuthMask(switchToRW, credentials, connectWithSameClientID, secureReconnect, authMask);
        long customMaskIdLogin = computeLoginMaskId(credentials);

        MobileAuthParams mobileAuthParams = new MobileAuthParams()
                .setCustomMaskId(customMaskId)
                .setLoginMaskId(customMaskIdLogin);
        // Key tokens are loaded from the cache only for a same-session reconnect with a callback
        // and key tokens flagged in the state.
        if (callback != null && readOnlyPending && getStateHolder().hasKeyTokens()) {
            mobileAuthParams.setKeyTokens(MobileAuthParams.buildKeyTokens(customMaskId,
                    callback.loadKeyTokens(LoadedTokenDataList.ReadTokensMode.UseCacheTokens)));
        }
        // Once enabled, secure login stays on across logins; only its reset in
        // clearSessionAttributes turns it off again.
        if (!utils.SecureLoginSettings.isEnabled()) {
            utils.SecureLoginSettings.setEnabled(features.FeatureFlags.isSoftTokenEnabled()
                    && realCreds.isSecureLoginEnabled());
        }
        mobileAuthParams.setAuthProtocol(new com.connection.auth2.AuthProtocol(38,
                features.FeatureFlags.getAuthVersion(utils.SecureLoginSettings.isEnabled())));
        // readOnlyPending serves as the same-session argument, and the callback's abilities
        // default to false without a callback.
        mobileAuthParams.setXyzMask(computeMask(switchToRW, readOnlyPending, faLogin,
                callback != null && callback.isLoggingIn(),
                callback != null && callback.canUsePermanentToken(),
                callback != null && callback.canUseTstToken(),
                mobileAuthParams, secureReconnect));
        if (features.FeatureFlags.isSoftTokenEnabled()) {
            mobileAuthParams.setTokens(authMask.build());
        }
        // A same-session reconnect that is not a switch to read-write and has no auth protocol
        // stops here: the callback is told and no login message is sent.
        if (!switchToRW && mobileAuthParams.hasNoAuthProtocol() && readOnlyPending && callback != null) {
            logger.log(String.format("Control.login: stopped on reconnecting NO switchToRW, NO authentication protocol %s",
                    mobileAuthParams), true);
            callback.onLoginStopped();
            return;
        }
        loginHandler.setAuthParams(mobileAuthParams);
        login.LoginMessage loginMessage = login.LoginMessage.create(credentials, connId, faLogin, deviceTag, paperTrading,
                secExchId, mobileAuthParams, confirmationWindowMode, searchParams, switchToRW, accountType,
                subaccountsContext, documentViewer);
        if (logger.extLogEnabled()) {
            StringBuilder loginLogMsg = new StringBuilder(100)
                    .append(String.format("Control.login: loginCommand %s available", "is"))
                    .append("; BaseDeviceInfo=").append(ClientIdentity.getInstance())
                    .append("; deviceTag=").append(deviceTag)
                    .append("; Created loginMessage=").append(loginMessage);
            logger.log(loginLogMsg.toString());
            logger.log("Control.login:" + mobileAuthParams, true);
        }
        logger.log(mobileAuthParams.toString(), true);
        current.setSecExchId(secExchId);
        // Both tasks are bound to this login's handler, so changeDevice and an auth retry act on
        // the login in progress.
        changeDeviceTask = new Runnable() {
            @Override
            public void run()
            {
                loginHandler.changeDevice();
            }
        };
        authRetryTask = new Runnable() {
            @Override
            public void run()
            {
                loginHandler.retryAuth();
            }
        };
        // Stamped just before sending; onDisconnected uses it for its 2500 ms early-drop check.
        loginStartedAt = System.currentTimeMillis();
        sendMessage(loginMessage, resultHandler);
        LocalSearchModeSetEvent.getInstance().onLoginSent(faLogin, mobileAuthParams.getProtocolVersion(),
                StringUtils.isNotEmpty(mobileAuthParams.getTokenValue()));
    }

    public void requestSymbolLookup(String symbol, lookup.LookupCallback callback)
    {
        sendMessage(lookup.LookupRequest.create(symbol), new lookup.LookupHandler(callback));
    }

    /**
     * The logoff is sent only when the params ask for it; the login callback must be set, and
     * pinging stops after the callback is told.
     */
    public final void cleanupLoginSession(LogoutParams params)
    {
        getSessionTracker().onLogout();
        login.LoginResultHandler logoffCommand = new login.LoginResultHandler(login.LoginHandler.LOGOFF);
        loggedOutByUserFlag = true;
        if (params.sendLogoff()) {
            sendMessage(login.LoginMessage.logoff(), logoffCommand);
        }
        loginCallback.onLogout();
        stopPinging();
    }

    public void setPendingSessionHandler(PendingSessionHandler handler)
    {
        pendingSessionHandler = handler;
    }

    public final CommandDispatcher getDispatcher()
    {
        // The connection is copied under the lock, and its dispatcher is read outside it.
        DispatchingConnection current;
        synchronized (connectionLock) {
            current = connection;
        }
        return current != null ? current.getDispatcher() : null;
    }

    public void setLoginCallback(cylerel.shared.activity.login.LoginCallback callback)
    {
        loginCallback = callback;
    }

    public void requestPriceData(String conidEx, ContractClarificationOrigin detOrigin, long orderType,
            OrderSide quantity, orders.OrderTypeWithFlags limits, app.contract.ConidExchange legs,
            TimeInForce timeInForce, clarification.ClarificationCallback handler)
    {
        sendMessage(clarification.ClarificationRequest.createRequest(conidEx, detOrigin, orderType, quantity, limits, legs,
                timeInForce), new clarification.ClarificationListener(handler));
    }

    /**
     * Returns the registered request id, or null when nothing was registered.
     */
    public String sendMessage(com.connection.connect.BaseMessage message, commands.Command command)
    {
        boolean isConnected = connected;
        String requestId = null;
        if (isConnected) {
            // Before login only PreLoginMessage instances may go out; other messages are dropped
            // with a warning.
            if (!(message instanceof com.connection.connect.PreLoginMessage) && !loggedIn) {
                LogUtils.logWarning("Skipping sendMessage due to not logged in: " + message);
            } else {
                Connection current;
                synchronized (connectionLock) {
                    CommandDispatcher dispatcher = connection.getDispatcher();
                    if (command != null && dispatcher != null) {
                        requestId = message.getRequestId();
                        // A command is registered only under a non-empty request id; the message
                        // is still sent when the id is empty.
                        if (StringUtils.isNotEmpty(requestId)) {
                            dispatcher.register(requestId, command);
                        }
                    } else if (dispatcher == null) {
                        logger.err("Attempt to send message before dispatching started !");
                    }
                    current = connection;
                }
                // The send happens outside the lock, on the connection copied while holding it.
                current.send(message);
            }
        } else {
            LogUtils.logWarning("Unable to send message - not connected: " + message);
        }
        return requestId;
    }

    public String getDisplayServerName()
    {
        // A hidden watermark gives null; otherwise a branded white-label session shows the app
        // name, others the display name for the server, falling back to the raw server name when
        // empty.
        if (PersistentConfig.instance.isWatermarkHidden()) {
            return null;
        }
        String value;
        if (ControlFlags.isBranded() && isWhiteLabeled()) {
            value = strings.ResourceStrings.format(res.StringIds.APP_NAME, "${mobileTws}");
        } else {
            value = build.ServerNames.getDisplayName(serverName);
        }
        return !StringUtils.isNotEmpty(value) ? serverName : value;
    }

    public final void dispatcherCleanup(boolean drain)
    {
        // Only a drain request cleans the dispatcher.
        if (drain) {
            CommandDispatcher dispatcher = getDispatcher();
            if (logger.extLogEnabled()) {
                logger.log("dispatcherCleanup " + dispatcher);
            }
            if (dispatcher != null) {
                dispatcher.cleanup();
            }
        }
    }

    public void handleLogout(LogoutParams params)
    {
        // The logoff steps run only for a logged-in session, while the session attributes are
        // cleared in every case.
        if (isLoggedIn()) {
            cleanupLoginSession(params);
        }
        clearSessionAttributes(params);
        if (logger.extLogEnabled()) {
            logger.log("Control logged out");
        }
    }

    public void requestContractStatus(String value, app.contract.ConidExchange conid, clarification.ClarificationCallback callback)
    {
        requestPriceData(value, null, 0L, null, null, conid, null, callback);
    }

    public void sendOrderAction(String id)
    {
        sendMessage(orders.OrderActionMessage.create(id), null);
    }

    public webdrv.WebDrivenMessage requestWebDrivenCommand(webdrv.WebDrivenCallback callback, String code,
            String symbol, String externalId, boolean loginRequired)
    {
        webdrv.WebDrivenMessage header = webdrv.WebDrivenMessage.create(code, symbol, externalId, loginRequired);
        // Without a callback nothing is registered; the message is returned so the caller can read
        // its fields.
        sendMessage(header, callback != null ? new WebDrivenCommand(callback, code, externalId) : null);
        return header;
    }

    public void doSecureConnect()
    {
        // The connection must exist here: it is read without a null check and without the lock.
        com.connection.connect.BaseDispatcher dispatcher = connection.getDispatcher();
        if (dispatcher != null) {
            sendMessage(dispatcher.createSecureConnectMessage(), null);
        } else {
            logger.err("Control.doSecureConnect failed due missing Dispatcher");
        }
    }

    public void logoutAndDisconnect(LogoutParams params)
    {
        // The logout state is cleared first, then a full disconnect runs that keeps the session
        // only when the params ask for it.
        resetState(params);
        disconnectFull("logoutAndDisconnect", false, true, params.keepSession());
        if (logger.extLogEnabled()) {
            logger.log("disconnected");
        }
    }

    public void requestContractDetails(String conidEx, app.contract.ContractDetailsCallback callback, String orderTime)
    {
        sendMessage(app.contract.ContractDetailsRequest.create(conidEx, orderTime), new app.contract.ContractDetailsHandler(callback));
    }

    public void sendOrderCancel(String id)
    {
        sendMessage(orders.OrderActionMessage.createCancel(id), null);
    }

    public void sendWebDriven(String code, String symbol, String externalId, boolean loginRequired)
    {
        sendMessage(webdrv.WebDrivenMessage.create(code, symbol, externalId, loginRequired), null);
    }

    public final void resetState(LogoutParams params)
    {
        handleLogout(params);
        // The account updates dispatcher and the record stores are reset only when the account is
        // not kept; the subscription cache is reset in every case.
        if (!params.keepAccount()) {
            account.AccountUpdates.Dispatcher.reset();
            resetServicesState();
        }
        subscriptions.SubscriptionCache.reset();
        if (logger.extLogEnabled()) {
            logger.log("Control reset state");
        }
    }

    public void requestTextData(List names, app.commands.EntriesProcessor textDataHandler)
    {
        sendMessage(app.commands.StringCommand.createFromList(names), new app.commands.CustomStringCommand(textDataHandler));
    }

    public final void requestSnapshotInternal(String conidEx, SnapshotCallback snapshotCallback,
            UpdateIntervals updateIntervals)
    {
        // Delegates with no extra fields.
        requestSnapshotInternal(conidEx, snapshotCallback, updateIntervals, null);
    }

    /** As above; the fields (null: none) are asked besides those the record's listeners want. */
    public final void requestSnapshotInternal(String conidEx, SnapshotCallback snapshotCallback,
            UpdateIntervals updateIntervals, fields.FieldSet fields)
    {
        OrderStore store = getOrderStoreLazy();
        Record unit = getRecordForCode(conidEx);
        CommandDispatcher dispatcher = getDispatcher();
        account.Account selected = currentAccount;
        // Sent only with a dispatcher, a selected account and the order store agreeing that a
        // snapshot is due; otherwise a waiting callback is handed to the order store instead.
        if (dispatcher != null && selected != null && store.prepareSnapshot(unit, snapshotCallback, updateIntervals)) {
            String accountId = selected.getId();
            // A SNAPSHOT interval asks for a one-off snapshot, and only then is the request time
            // stamped on the record.
            boolean snapshot = StringUtils.areEqual(UpdateIntervals.SNAPSHOT, updateIntervals);
            List<marketdata.MarketDataRecord> requests = store.buildRequests(unit.getDataKeys());
            if (fields != null) {
                for (marketdata.MarketDataRecord request : requests) {
                    // The extra fields are added to every request built for the record.
                    request.getFields().addAll(fields);
                }
            }
            marketdata.MarketDataMessage mktData = marketdata.MarketDataMessage.createSnapshot(accountId,
                    requests, snapshot, getSelectedExchange());
            long requestTime = System.currentTimeMillis();
            if (snapshot) {
                unit.setSnapshotRequestTime(requestTime);
            }
            sendMessage(mktData, getMarketDataCommand());
        } else if (snapshotCallback != null) {
            logger.err("ERROR: request snapshot skipped for conidEx=" + conidEx + ": snapshotRequestSent="
                    + unit.isSnapshotRequestSent());
            requestSnapshotForRecord(conidEx, snapshotCallback);
        }
    }

    public final commands.Command getLoginResultHandler()
    {
        CommandDispatcher dispatcher = getDispatcher();
        // Returns the dispatcher's LoginResultHandler command, or null without a dispatcher.
        return dispatcher != null
                ? (login.LoginResultHandler) dispatcher.getCommand(login.LoginResultHandler.class) : null;
    }

    public boolean isLoggedOutByUser()
    {
        return loggedOutByUserFlag;
    }

    public void requestVariant(app.commands.StringEntry textType, app.commands.EntriesProcessor textDataHandler)
    {
        sendMessage(app.commands.StringCommand.createFromEntry(textType), new app.commands.CustomStringCommand(textDataHandler));
    }

    public String saveWatchlist(WatchlistStorageMessage message, ccpcloud.WatchlistStorageHandler.Callback callback)
    {
        return sendMessage(message, new ccpcloud.WatchlistStorageHandler(callback));
    }

    public boolean isPaperTradingUsed()
    {
        return paperTradingUsed;
    }

    public String getPendingSessionKey()
    {
        return pendingSessionKey;
    }

    public void requestPriceProbe(subscriptions.PriceProbeCallback callback, String conid, long value)
    {
        sendMessage(subscriptions.PriceProbeRequest.create(conid, value), new subscriptions.PriceProbeHandler(callback));
    }

    public String getGatewayHost()
    {
        return gatewayHost;
    }

    public String getSessionLabel()
    {
        return sessionLabel;
    }

    public void markHalted()
    {
        haltedFlag = true;
    }

    public void setPendingSessionKey(String key)
    {
        pendingSessionKey = key;
    }

    public String requestAuth(app.contract.AuthInfoHandler.Callback callback)
    {
        return sendMessage(app.contract.AuthInfoRequest.create(), new app.contract.AuthInfoHandler(callback));
    }

    public String getSecondaryHost()
    {
        return secondaryHost;
    }

    public String getSessionDescription()
    {
        return sessionDescription;
    }

    public void setForceRelogin(boolean value)
    {
        forceRelogin = value;
    }

    public DataHolder getUnusedHolder()
    {
        return null;
    }

    public String requestLookup(String label, labels.LabelCallback callback)
    {
        return sendMessage(labels.LabelRequest.create(label), new labels.LabelHandler(callback));
    }

    public String getServerTag()
    {
        return serverTag;
    }

    public String getBrandName()
    {
        return brandName;
    }

    public boolean isForceRelogin()
    {
        return forceRelogin;
    }

    public void handleNoOp(DataHolder data) {}

    public void requestLegsMarketData(List legs, app.contract.ConidExchange conidEx)
    {
        sendRecordsForOrders(true, legs, conidEx);
    }

    public String getDefaultAccount()
    {
        return defaultAccount;
    }

    public utils.UiScheduler getUiScheduler()
    {
        return uiScheduler;
    }

    public String getPreferredAccountCode()
    {
        return preferredAccountCode;
    }

    public server.ServerSettings getServerSettings()
    {
        // Built with empty settings on first call when the server sent none; applySettings
        // replaces it when the server sends TIF values.
        if (serverSettings == null) {
            serverSettings = new server.ServerSettings("");
        }
        return serverSettings;
    }

    /**
     * Asks whether orders for that contract may go to that account (server command
     * "order.accountCheck", params {conidEx, account}; result {error, warning, account}).
     */
    public void checkOrderAccount(String conidEx, account.Account account, orders.OrderActionCallback callback)
    {
        org.json.JSONObject params = new org.json.JSONObject();
        // A JSONException is rethrown unchecked; with a null account the null value is passed to
        // put, which in org.json leaves the key out.
        try {
            params.put("conidEx", conidEx);
            params.put("account", account != null ? account.accountCode() : null);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        requestCommandData(new app.contract.CommandData("order.accountCheck", params), new app.contract.CommandDataCallback() {
            @Override
            public void onResult(org.json.JSONObject result)
            {
                if (callback != null) {
                    // Missing fields in the result reach the callback as null; a null callback
                    // drops both results and errors.
                    callback.onMessages(result.optString("error", null), result.optString("warning", null), result.optString("account", null));
                }
            }

            @Override
            public void onError(String error)
            {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void requestCommandData(app.contract.CommandData request, app.contract.CommandDataCallback handler)
    {
        sendMessage(app.contract.CommandDataRequest.create(request), new app.contract.CommandDataHandler(handler));
    }

    public long getServerTimeDiff()
    {
        return serverTimeDiff;
    }

    public void setPreferredAccountCode(String code)
    {
        this.preferredAccountCode = code;
    }

    public boolean hasNoActiveAccount()
    {
        // True without a selected account or when the selected account is not active.
        account.Account selected = getSelectedAccount();
        return selected == null || !selected.isActive();
    }

    public void refreshAccountList()
    {
        // Requests data for every record in the portfolio and order stores.
        sendRecordsForOrders(false, null, null);
    }

    public void noopStatus(String data) {}

    public int getSessionType()
    {
        return sessionType;
    }

    public ChartConfig getChartConfig()
    {
        return chartConfig;
    }

    /**
     * Sends one market-data message for the selected account. With isMv the combined code must be
     * a combo and legs must not be empty, or the call is logged and dropped; otherwise the
     * portfolio store's requests and the order store's requests are merged, so the list from
     * getAllRequests must accept addAll.
     */
    public final void sendRecordsForOrders(boolean isMv, List legs, app.contract.ConidExchange conidEx)
    {
        PortfolioStore store = portfolioStore;
        account.Account selected = currentAccount;
        if (store != null && selected != null) {
            List mktData;
            if (isMv) {
                if (conidEx == null || !conidEx.isCombo() || legs.isEmpty()) {
                    logger.err("No legs found for conidex: " + conidEx);
                    return;
                }
                mktData = store.buildLegRequests(legs, conidEx);
            } else {
                mktData = store.getAllRequests();
                mktData.addAll(getOrderStoreLazy().getAllRequests());
            }
            sendMessage(marketdata.MarketDataMessage.createForAll(selected.getId(), mktData), getMarketDataCommand());
        }
    }

    public void resetNow(String server, int port)
    {
        notifyConnectListeners();
    }

    public Map getCachedMap(String key)
    {
        Map map;
        if (StringUtils.isNotEmpty(key)) {
            map = (Map) cachedMaps.get(key);
        } else {
            map = null;
        }
        // A missing or empty key gives the immutable Collections.EMPTY_MAP rather than null.
        return map == null ? Collections.EMPTY_MAP : map;
    }

    public void setChartConfig(ChartConfig config)
    {
        chartConfig = config;
    }

    /**
     * Set through the setChartConfig overload that takes a notification center; volatile so other
     * threads see it.
     */
    private volatile AsyncNotificationCenter notificationCenter;

    /** The session's notification center (the login flow hands it over; LoginSubscription calls it so). */
    public void setChartConfig(AsyncNotificationCenter center)
    {
        notificationCenter = center;
    }

    public AsyncNotificationCenter getNotificationCenter()
    {
        return notificationCenter;
    }

    public String requestComboQuote(ComboLegs legs, combo.ComboQuoteCallback callback)
    {
        return sendMessage(legs, new combo.ComboQuoteHandler(callback));
    }

    public void setCommand(commands.Command command)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.setCommand(command);
        } else {
            logger.err("Can't set command. Dispatcher is null. command:" + command);
        }
    }

    public Record buildRecordWithTwo(String code1, String code2, String key)
    {
        return buildRecordPair(new app.contract.ConidExchange(code1), new app.contract.ConidExchange(code2), key);
    }

    public final void resubscribeListeners()
    {
        // Runs on the UI runner and tells only listeners that implement AccountStateListener that
        // accounts were reset.
        postToDispatch(new Runnable() {
            @Override
            public void run()
            {
                accountListeners.forEachItem(new CallbackList.ItemVisitor() {
                    @Override
                    public void visit(Object item)
                    {
                        visitAccount((account.AccountListener) item);
                    }

                    public void visitAccount(account.AccountListener listener)
                    {
                        if (listener instanceof account.AccountStateListener) {
                            ((account.AccountStateListener) listener).onAccountsReset();
                        }
                    }
                });
            }
        });
    }

    public void requestComboData(ComboLegs legs, combo.ComboDataCallback callback)
    {
        sendMessage(legs, new combo.ComboDataHandler(callback));
    }

    public void setRolloverProcessor(marketdata.RolloverProcessor processor)
    {
        CommandDispatcher dispatcher = getDispatcher();
        if (dispatcher != null) {
            dispatcher.setRolloverProcessor(processor);
        } else {
            logger.err("No dispatched to set rolloverProcessor");
        }
    }

    public Record buildRecordPair(app.contract.ConidExchange con1, app.contract.ConidExchange con2, String key)
    {
        return buildRecordFull(con1, null, con2, key);
    }

    public final void notifyAccountSelected()
    {
        postToDispatch(new Runnable() {
            @Override
            public void run()
            {
                // The stores learn of the change before any listener, and currentAccount is read
                // when the task runs, not when it was posted.
                PortfolioStore store = portfolioStore;
                if (store != null) {
                    store.onAccountChanged();
                }
                PortfolioStore secStore = secondaryStore;
                if (secStore != null) {
                    secStore.onAccountChanged();
                }
                PortfolioStore orders = orderStore;
                if (orders != null) {
                    orders.onAccountChanged();
                }
                accountListeners.forEachItem(new CallbackList.ItemVisitor() {
                    @Override
                    public void visit(Object item)
                    {
                        visitAccount((account.AccountListener) item);
                    }

                    public void visitAccount(account.AccountListener listener)
                    {
                        listener.accountSelected(currentAccount);
                    }
                });
            }
        });
    }

    public void requestComboAlert(ComboLegs legs, combo.ComboAlertCallback callback)
    {
        sendMessage(legs, new combo.ComboAlertHandler(callback));
    }

    public void setGatewayHost(String srv)
    {
        if (StringUtils.isNotEmpty(srv)) {
            gatewayHost = srv;
        }
    }

    public final marketdata.MarketDataCommand getMarketDataCommand()
    {
        marketdata.MarketDataCommand command = marketDataCommand;
        if (command == null) {
            command = new marketdata.MarketDataCommand(new marketdata.MarketDataListener() {
                @Override
                public void onFail(String reason)
                {
                    logger.err("MarketDataCommand.fail: " + reason);
                }

                @Override
                public int getType()
                {
                    return 1;
                }

                @Override
                public void onData(marketdata.MarketDataMessage message)
                {
                    PortfolioStore store = portfolioStore;
                    if (store != null) {
                        store.onMarketData(message);
                    }
                }
            });
            marketDataCommand = command;
        }
        return command;
    }

    public final void notifyPendingAccount(account.Account pending)
    {
        postToDispatch(new Runnable() {
            @Override
            public void run()
            {
                accountListeners.forEachItem(new CallbackList.ItemVisitor() {
                    @Override
                    public void visit(Object item)
                    {
                        visitAccount((account.AccountListener) item);
                    }

                    public void visitAccount(account.AccountListener listener)
                    {
                        // Only listeners that implement PendingAccountListener receive the pending
                        // account.
                        if (listener instanceof account.PendingAccountListener) {
                            ((account.PendingAccountListener) listener).onPendingAccount(pending);
                        }
                    }
                });
            }
        });
    }

    public String requestComboLink(ComboLegs legs, combo.ComboLinkCallback callback)
    {
        return sendMessage(legs, new combo.ComboLinkHandler(callback));
    }

    public String requestComboIdentifier(ComboLegs legs, chain.ComboIdentifierCallback callback)
    {
        return sendMessage(legs, new chain.ComboIdentifierHandler(callback));
    }

    public void setSecondaryHost(String srv)
    {
        if (StringUtils.isNotEmpty(srv)) {
            secondaryHost = srv;
        }
    }

    public account.Account getSelectedAccount()
    {
        return currentAccount;
    }

    public void registerAlertListener(alerts.AlertListener listener)
    {
        // Created once and installed on the current dispatcher; ConnectTask.perform installs it
        // again on each new connection.
        if (alertProcessor == null) {
            alertProcessor = new alerts.AlertProcessor();
            setCommand(alertProcessor);
        }
        alertProcessor.addListener(listener);
    }

    public final void notifyConnectListeners()
    {
        // Each registered connection listener gets onServicesReset in turn.
        connectionListeners.forEachItem(new CallbackList.ItemVisitor() {
            @Override
            public void visit(Object item)
            {
                ((com.connection.connect.ConnectionListener) item).onServicesReset();
            }
        });
    }

    public String sendOrderRequestLong(Long orderId, boolean onAlpha, long requestAt, orders.OrderStatusCallback callback)
    {
        // The handler is told the same alternate-data flag as the request.
        return sendMessage(orders.OrderRecord.create(orderId, onAlpha, requestAt),
                new orders.OrderEventHandler(callback, onAlpha));
    }

    public void setServerTag(String tag)
    {
        if (StringUtils.isNotEmpty(tag)) {
            serverTag = tag;
        }
    }

    /**
     * Replaces the current connection: an existing one is closed first, then a new one is created.
     */
    public class ConnectTask extends UiConditionParam
    {
        /**
         * The connection being replaced, handed to the new connection in perform; it stays null
         * when no connection existed.
         */
        public DispatchingConnection previousConnection;
        public final com.connection.connect.ConnectParams connectParams;

        public ConnectTask(com.connection.connect.ConnectParams params)
        {
            connectParams = params;
        }

        @Override
        public void execute()
        {
            // Services reset first; then, under the lock, the old connection is marked
            // disconnected and remembered. An existing connection is closed with proceed as the
            // close action's callback, and disconnectCleanup runs right after the close call;
            // without one, proceed runs at once.
            resetServices();
            DispatchingConnection current;
            synchronized (connectionLock) {
                loggedOutByUserFlag = false;
                current = connection;
                if (current != null) {
                    logger.log("Existing connection clean up new connection:" + connectParams, true);
                    connected = false;
                    loggedIn = false;
                    previousConnection = current;
                }
            }
            if (current != null) {
                current.close(new Connection.CloseAction(new Runnable() {
                    @Override
                    public void run()
                    {
                        ConnectTask.this.proceed();
                    }
                }));
                disconnectCleanup();
            } else {
                proceed();
            }
        }

        @Override
        public void perform()
        {
            // Under the lock the new connection is built with the previous one, given its listener
            // and the alert processor, and only then published in the connection field.
            synchronized (connectionLock) {
                logger.log("Control. Creating new connection:" + connectParams, true);
                DispatchingConnection newConnection = new DispatchingConnection(connectParams, previousConnection, true);
                newConnection.setConnectListener(createConnectListener(connectParams, newConnection));
                if (alertProcessor != null) {
                    newConnection.getDispatcher().setCommand(alertProcessor);
                }
                connection = newConnection;
            }
        }
    }

    /** The session's account settings (single account mode etc.): the session's flags. */
    public ControlFlags accountSettings() {
        // Returns the current flags from ControlFlags rather than this controller's stateHolder
        // field.
        return ControlFlags.current();
    }
}
