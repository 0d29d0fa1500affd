/*
 * Runs the app's login as a state machine: the connection and auth layers call in (onLogin, the
 * on*Auth methods, loginError, authError, logout), and the nested states decide what the bound
 * screen shows, from the progress dialog through second-factor, token, upgrade, competition and
 * error states. After a successful login, onLoginImp starts a chain on the worker thread: columns
 * descriptor, config migration, LoginStep2Task, loadMobileTour, preloadHomepage and finishLogin.
 * That chain ends in FinishLoginState, which navigates to the home screens. State changes are
 * mostly posted to the worker thread and screen work to the UI thread, and both share the
 * credentials, connect mode and several flags.
 */
package app.login;

import account.AccountUpdates;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.connection.auth2.AuthEvents;
import com.connection.auth2.AuthFlags;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.ChallengeAuth;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PermanentToken;
import com.connection.auth2.SecondFactorAuth;
import com.connection.auth2.TwoFactorAuth;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.ConnectMode;
import com.connection.connect.ConnectParams;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionStatus;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;

import control.Control;
import control.LogoutReason;
import control.ControlFlags;
import control.ImpactUserInfo;
import control.LinksManager;
import control.LoginErrorCodes;
import control.SessionError;
import control.StartupMetrics;

import cqe.HttpRequestExecutorProvider;

import cylerel.activity.account.AccountFragment;
import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.PaperDisclaimerHost;
import cylerel.activity.config.LoginOptionsActivity;
import cylerel.activity.ibkey.challenge.IbKeyChallengeActivity;
import cylerel.activity.ibkey.landing.IbKeyLandingActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.activity.login.AuthActivity;
import cylerel.activity.login.AuthResultHost;
import cylerel.activity.login.BaseFullAccessLoginActivity;
import cylerel.activity.login.BaseMainLoginActivity;
import cylerel.activity.login.InvalidLoginDialog;
import cylerel.activity.login.LoginActivity;
import cylerel.activity.login.UnsupportedAccountBottomSheetDialog;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.navmenu.NavigationMenuItems;
import cylerel.activity.partitions.PartitionedPortfolioFragment;
import cylerel.activity.pdf.PdfContractActivity;
import cylerel.activity.portfolio.PortfolioContainerActivity;
import cylerel.activity.portfolio.PortfolioContainerFragment;
import cylerel.activity.portfolio.PortfolioFragment;
import cylerel.activity.webdrv.restapiwebapp.lens.LensStatesManager;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.impact.login.HsbcLoginActivity;
import cylerel.impact.login.ImpactLoginActivity;
import cylerel.impact.login.ImpactLoginConfig;
import cylerel.impact.login.ImpactLoginHelpActivity;
import cylerel.impact.userapplstatus.UserApplicationStateManager;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ConfigMigrationState;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.login.CredentialsFactory;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.activity.login.LanguagesCallback;
import cylerel.shared.activity.login.LocaleHelper;
import cylerel.shared.activity.login.LoginController;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.AppHelper;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.AppThreads;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.AuthUrlListener;
import cylerel.shared.app.AutoLogoutMgr;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.CertificateProblems;
import cylerel.shared.app.DailyReminder;
import cylerel.shared.app.LoginCallbacks;
import cylerel.shared.app.LoginCancellation;
import cylerel.shared.app.LoginProgressConfig;
import cylerel.shared.app.InNutshellFyiHandler;
import cylerel.shared.app.LogoutHelper;
import cylerel.shared.app.TradeDataRefresher;
import cylerel.shared.app.UserDemoMailConfirmation;
import cylerel.shared.auth.ADsaManager;
import cylerel.shared.auth.AuthTypes;
import cylerel.shared.auth.token.OauthDhRestAPI;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import chart.ChartSettings;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.FeatureIntro;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import cylerel.shared.ui.TextProgressBar;
import cylerel.shared.ui.component.GuardedWebView;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.util.BaseUIUtil;
import app.broker.ContextAction;
import cylerel.shared.web.News2Urls;
import cylerel.shared.web.WebAppOptions;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoTypes;

import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

import utils.TwsLocalBroadcastObserver;
import utils.WorkerHandle;

import util.ErrorInfo;
import util.LogSink;
import util.StringUtils;

import webdrv.ColumnsDescriptor;
import webdrv.RestWebAppType;
import webdrv.WebAppDescriptor;
import webdrv.WebAppDescriptorsMetaData;
import webdrv.WebDrivenCommand;
import webdrv.WebDrivenRequest;

import login.LoginCredentials;
import login.LoginInfo;
import login.LoginListener;
import login.UpgradeTypes;

import notification.NotificationCenter;

import rest.ApiRequest;
import rest.ApiResponseHandler;

import app.broker.AppServices;
import app.broker.DialogFactory;

import secondfactor.DeviceInfo;
import secondfactor.SecondFactorNavigator;

import api.ApiHolder;
import features.FeatureFlags;
import localization.Texts;
import strings.ResourceStrings;
import links.LinkItem;
import links.LinksCallback;
import messages.ResponseHeader;
import webapi.JsonCallback;
import tokenauth.TokenCopier;
import tokenauth.TokenAuthDialog;
import autoreconnect.AutoReconnectAware;
import reconnect.ReconnectState;
import tracking.ScreenTracker;
import threads.ThreadChecks;
import lifecycle.ActivityEvents;
import cache.CacheCleaner;
import logo.LogoDownloader;
import net.HttpLoader;
import threading.NamedThread;
import privacy.UserNames;
import progress.BaseProgressDialog;
import cylerel.shared.ui.ProgressDialog;
import session.ServerState;
import watchlist.WatchlistExporter;

public class LoginSubscription extends StatefulSubscriptionActivity implements AsyncHost {
    /**
     * Activity classes that count as a portfolio-style start screen for startup metrics;
     * finishLogin checks the landing activity against this set. The first entry comes from the
     * router when the class loads.
     */
    public static final Set HOME_ACTIVITIES = new HashSet<>(Arrays.asList(new Class[]{AppServices.getRouter().getHomeActivityClass(),
            PortfolioContainerActivity.class}));
    /**
     * Checked instead of HOME_ACTIVITIES when the landing activity is RootContainerActivity, where
     * the saved fragment class decides whether the startup counts as a portfolio start.
     */
    public static final Set HOME_FRAGMENTS = new HashSet<>(Arrays.asList(new Class[]{AccountFragment.class, AppServices.getRouter().getAccountActivityClass(),
            PortfolioFragment.class, PartitionedPortfolioFragment.class, PortfolioContainerFragment.class}));
    /**
     * The state fields from here to finishLoginState, and ssoState and syncWatchListState, are
     * created together by initStates and stay null until it runs.
     */
    public TwoFactorState twoFactorState;
    public LaunchAuthActivityState launchAuthActivityState;
    public LandingState landingState;
    public AuthWithPermanentTokenState permanentTokenState;
    /**
     * Holds an InvalidLoginState; initStates uses its being non-null as the sign that the states
     * already exist, so they are built once per subscription.
     */
    public StatefulSubscriptionActivity.TooltipDialogState invalidLoginState;
    public UseSslState useSslState;
    public ProgressDialogState progressDialogState;
    public CompetitionState competitionState;
    public UpgradeState upgradeState;
    public AuthErrorState authErrorState;
    public FinishLoginState finishLoginState;
    /**
     * Set at the very end of FinishLoginState.showImpl and cleared by FinishLoginState.restart, so
     * it is false while the post-login navigation and hooks are still running.
     */
    public boolean loginFinished;
    /**
     * An error text kept for later: onConnectionStatus and authError fill it, and
     * showPendingMessage shows it through invalidLoginState and then clears it.
     */
    public String pendingMessage;
    public SsoRedirectState ssoState;
    public SyncWatchListState syncWatchListState;
    /**
     * Created lazily by initOauthDh and dropped by clearOauthDh; stays null when oauthDhCallback
     * is null.
     */
    public OauthDhRestAPI oauthDhRestAPI;
    public LoginCredentials loginCredentials;
    /**
     * FRESH after startLogin, RECONNECT after reconnect; UseSslState reuses it to log in again in
     * the same mode.
     */
    public ConnectMode connectMode;
    /**
     * The impact user-information request, registered as an SSO parameters listener;
     * finishSsoParams unregisters it and sets this back to null before a new one is made.
     */
    public ApiRequest ssoParams;
    public BottomSheetErrorState bottomSheetErrorState;
    /**
     * Created eagerly, unlike the states built by initStates, so startDailyUpgrade can schedule it
     * before initStates has run.
     */
    public DailyUpgradeState dailyUpgradeState = new DailyUpgradeState();
    /**
     * Set by onLoggedIn, and by stopLogin when the login screen is not on top; LoginTracker.reset
     * clears it.
     */
    public boolean loginAttempted = false;
    /**
     * Registered with Control in onLogin. Its screen work runs on the UI thread, while the
     * reconnect notification is dispatched right away on the calling thread, so the two can arrive
     * in either order.
     */
    public final LoginListener loginListener = new LoginListener() {
        @Override
        public void onLoginStatus(boolean readOnly, boolean notify) {
            LoginSubscription.this.postToUi(new Runnable() {
                @Override
                public void run() {
                    // Trade data and the session state are reset before the current screen is
                    // looked at, so whatever the screen does next sees a fresh session.
                    TradeDataRefresher.INSTANCE.reset();
                    control().getSessionState().reset();
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        // At most one branch runs: a full-access login screen is closed; otherwise
                        // a read-only status collapses the stack to the navigation root and sets
                        // Control's read-only mode to false; otherwise a screen that hosts the
                        // paper disclaimer gets the chance to show it.
                        if (activity instanceof BaseFullAccessLoginActivity) {
                            activity.finish();
                        } else if (readOnly) {
                            ActivityCollapser.getInstance().collapseToNavigationRoot(activity, null);
                            Control.getInstance().setReadOnlyMode(false);
                        } else if (activity instanceof PaperDisclaimerHost) {
                            ((PaperDisclaimerHost) activity).showPaperAccountDisclaimerDialogIfNeeded();
                        }
                        // Runs after whichever branch above was taken, including after finish() on
                        // a full-access login screen.
                        if (activity instanceof AutoReconnectAware) {
                            ((AutoReconnectAware) activity).syncAutoReconnectPreference();
                        }
                    }
                }
            });
            if (notify) {
                notificationCenter.dispatchNotify(ReconnectState.of(readOnly));
            }
        }
    };
    /**
     * True once OauthDhCallback.onSucceeded has started the login while the progress state was
     * current. While true, setProgressVisible keeps the current progress instead of resetting it
     * and showLoginCountdown does nothing; onLoggedIn and the callback's onFailed clear it.
     */
    public final AtomicBoolean oauthDhLoginDone = new AtomicBoolean();
    /**
     * Remembers the keepTokens argument of the last logout; startLogin clears it, while reconnect
     * leaves it as it is.
     */
    public final AtomicBoolean keepTokensOnLogout = new AtomicBoolean();
    /**
     * Holds the current auth processor, the auth listeners and the session checks; most
     * auth-related queries here forward to it.
     */
    public final LoginCallbacks loginCallbacks = new LoginCallbacks(this, this);
    public final AccountSession controller;
    public final NotificationCenter notificationCenter;
    /**
     * Null when the OAuth DH flag is off; initOauthDh, startOauthWithAuthCode and
     * startIbrokerDhLogin then do nothing.
     */
    public final OauthDhCallback oauthDhCallback;

    /**
     * Each reported certificate problem is logged with the host and certificate, then handed to
     * the certificate handler of loginCallbacks, which shows the dialog.
     */
    public LoginSubscription(AccountSession controller) {
        super(BaseSubscription.SubscriptionKey.LOGIN);
        this.controller = controller;
        CertificateProblems.register(new CertificateProblems.Listener() {
            @Override
            public void onCertificateProblem(String serverHost, X509Certificate badCertificate, String errMsg) {
                LoginSubscription.this.getLogger()
                        .log("certificateProblem for hostName=" + serverHost + ", show CertificateProblem dialog.\nCertificate="
                        + badCertificate);
                loginCallbacks.getCertificateHandler().showCertificateProblem(serverHost, badCertificate, errMsg);
            }
        });
        // The notification center is built before Control receives it as chart config, and before
        // oauthDhCallback exists.
        notificationCenter = createNotificationCenter();
        control().setChartConfig(notificationCenter);
        oauthDhCallback = ControlFlags.isOauthDhEnabled() ? new OauthDhCallback() : null;
    }

    /**
     * Compares the current activity with this build's login class; loginError passes the negation
     * as its isAuth flag, and stopLogin uses it to decide whether the attempt counts.
     */
    public static boolean isLoginActivityOnTop() {
        return ActivityCollapser.isInstanceOfClass(DialogFactory.getCurrentActivity(), getLoginActivityClass());
    }

    /**
     * Delivered only when the current activity is a main login screen; on any other screen the
     * error is not forwarded.
     */
    public static void notifyLoginError(ErrorInfo error) {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity instanceof BaseMainLoginActivity) {
            ((BaseMainLoginActivity) activity).onLoginError(error);
        }
    }

    /**
     * A contract build always gets the PDF contract screen; an impact build gets one of its two
     * impact login screens, chosen by a second build flag; every other build gets LoginActivity.
     */
    public static Class getLoginActivityClass() {
        if (Control.isContractBuild()) {
            return PdfContractActivity.class;
        }
        return ControlFlags.isImpactBuild() ? ControlFlags.isHsbcBuild() ? HsbcLoginActivity.class : ImpactLoginActivity.class
                : LoginActivity.class;
    }

    public static AppSettings persistentStorage() {
        return AppSettings.INSTANCE;
    }

    private static Control control() {
        return Control.getInstance();
    }

    /**
     * Runs the task inline when already on the login thread, so callers cannot rely on it running
     * later; from any other thread it is posted to the platform.
     */
    @Override
    public void runOnLoginThread(Runnable task) {
        if (ThreadChecks.isLoginThread()) {
            task.run();
        } else {
            BaseTwsPlatform.post(task);
        }
    }

    /**
     * The cloud-state timer is stopped while the user picks a token; AuthWithPermanentTokenState
     * restarts it once a choice or fallback is made.
     */
    @Override
    public void onPermanentTokenReceived(PermanentToken token) {
        Control.getInstance().getCloudState().getTimer().stop();
        permanentTokenState.request(token);
    }

    /**
     * Idempotent: creates the API at most once and only when the callback exists. The first
     * argument is true outside production.
     */
    public final void initOauthDh() {
        if (oauthDhRestAPI == null && oauthDhCallback != null) {
            oauthDhRestAPI = new OauthDhRestAPI(!ImpactLoginConfig.isProduction(), oauthDhCallback);
        }
    }

    /**
     * Does nothing when no request is pending; otherwise it unregisters the pending request before
     * clearing the field, so the manager no longer holds a request this class has dropped.
     */
    public final void finishSsoParams() {
        ApiRequest request = ssoParams;
        if (request != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
            ssoParams = null;
        }
    }

    @Override
    public boolean hasSessionState() {
        return loginCallbacks.hasSession();
    }

    // ---- what the login screens ask (BaseMainLoginActivity, IbKeyLanding*, TwsPlatform)

    public volatile boolean loginStarted;
    /**
     * Volatile because the login screens and the platform read these from other threads.
     * logoutInProgress is raised by onLoggingOut and lowered by onLoggedOut.
     */
    public volatile boolean logoutInProgress;
    public volatile boolean connected;
    public final LoginTracker loginTracker = new LoginTracker();

    /** The login attempt the screens follow; reset when the user leaves it. */
    public final class LoginTracker {
        /**
         * Clears both the started flag and loginAttempted, so the screens treat the next attempt
         * as a new one.
         */
        public void reset() {
            loginStarted = false;
            setLoginAttempted(false);
        }
    }

    /** The login in progress: the login callbacks run its steps (LoginCallbacks is a LoginFlow). */
    @Override
    public cylerel.shared.activity.login.LoginFlow getLoginFlow() {
        return loginCallbacks;
    }

    @Override
    public void showMessage(String message) {
        showMessage(message, false, null);
    }

    @Override
    public boolean isLoggedIn() {
        return controller.isLoggedIn();
    }

    @Override
    public void post(Runnable runnable) {
        postToUi(runnable);
    }

    @Override
    public void setLoginCredentials(LoginCredentials credentials) {
        loginCredentials = credentials;
    }

    /** The state shown now when it is a screen state, else null. */
    @Override
    public StatefulSubscriptionActivity.ActivityState getActivityState() {
        StatefulSubscriptionActivity.State state = currentState();
        return state instanceof StatefulSubscriptionActivity.ActivityState ? (StatefulSubscriptionActivity.ActivityState) state : null;
    }

    /** The server asks the demo user to confirm the e-mail: shown as the message of its confirmation. */
    @Override
    public void showDemoMailConfirmation(UserDemoMailConfirmation view) {
        // The confirmation first goes to onDemoEmailConfirmation, which updates the login
        // callbacks and a LoginActivity on top; the message is shown only when both the view and
        // its message are non-null.
        onDemoEmailConfirmation(view);
        if (view != null && view.message() != null) {
            showMessage(view.message());
        }
    }

    /** Shows the current state again on the bound screen. */
    @Override
    public void refresh() {
        updateState();
    }

    @Override
    public UserDemoMailConfirmation.State getDemoMailConfirmationState(String userName) {
        return demoMailState(userName);
    }

    /** The screen a web app opened from the login returns to: the given one, else this build's login screen. */
    public Class resolveLoginClass(Activity activity) {
        return activity != null ? activity.getClass() : getLoginActivityClass();
    }

    /** The session's Control (LoginStep2Task's post-login steps). */
    public Control getController() {
        return control();
    }

    public static Control getControlManager() {
        return control();
    }

    /** The app's settings the post-login steps update. */
    public static PersistentConfig getUserStorage() {
        return PersistentConfig.instance;
    }

    public ProgressDialogState getProgressState() {
        return progressDialogState;
    }

    public LoginTracker loginTracker() {
        return loginTracker;
    }

    public boolean isLoginStarted() {
        return loginStarted;
    }

    public void setLoginStarted(boolean started) {
        loginStarted = started;
    }

    public boolean isLogoutInProgress() {
        return logoutInProgress;
    }

    /** The platform's connection is up (TwsPlatform). */
    public void setConnected(boolean value) {
        connected = value;
    }

    /** A login screen is the current screen. */
    public boolean isInLoginScreen() {
        return activity() instanceof BaseMainLoginActivity;
    }

    /** The login form's credentials: the login goes ahead with them. */
    public void storeLogin(LoginCredentials credentials) {
        // loginStarted is raised before startLogin, so anything checking isLoginStarted while the
        // connection is set up already sees it.
        loginStarted = true;
        startLogin(credentials);
    }

    public void setShowMenuBack() {
        PersistentConfig.instance.setShowMenuBack(true);
    }

    public boolean isRememberMeIntroDisplayed() {
        return PersistentConfig.instance.isRememberMeIntroDisplayed();
    }

    public void setRecurringInvestmentsOrderAds() {
        PersistentConfig.instance.setRecurringInvestmentsOrderAds(true);
    }

    @Override
    public boolean isLoginFinished() {
        return loginFinished;
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.KEEP_FOREVER;
    }

    public InNutshellFyiHandler createLoginStateHelper() {
        return new InNutshellFyiHandler();
    }

    public void showErrorMessage(String message) {
        showMessage(message, false, null);
    }

    @Override
    public LoginCredentials getLoginCredentials() {
        return loginCredentials;
    }

    /**
     * Posts clearOauthDh to the worker thread instead of running it on the caller.
     */
    public final void scheduleOauthReset() {
        AppThreads.postToWorker(() -> clearOauthDh());
    }

    /**
     * The URL is shown through showErrorMessage before justExit finishes the screen and exits the
     * platform.
     */
    public final void upgradeAndExit(String url) {
        getLogger().log("upgradeAndExit() url=" + url, true);
        showErrorMessage(url);
        justExit();
    }

    /**
     * Goes through loginError with the default error and fresh params, so a pending DSA error
     * still takes precedence over the default.
     */
    @Override
    public void showPendingError() {
        loginError(SessionError.DEFAULT, new MobileAuthParams());
    }

    /**
     * Stores the credentials and FRESH mode before applyLogin reads them, then clears
     * keepTokensOnLogout so a new login does not inherit the keep-tokens choice of the last
     * logout.
     */
    public void startLogin(LoginCredentials credentials) {
        loginCredentials = credentials;
        ConnectMode mode = connectMode = ConnectMode.FRESH;
        AccountSession.getInstance().applyLogin(credentials, mode);
        keepTokensOnLogout.set(false);
    }

    @Override
    public void addAuthListener(AuthEvents.Listener listener) {
        loginCallbacks.addAuthListener(listener);
    }

    public void startAuthError(ErrorInfo error) {
        loginError(error, new MobileAuthParams());
    }

    /**
     * Logs the error, ends the session, then picks what the user sees. A blank error while a
     * second factor is being selected only disconnects; any other error logs out with the auth
     * params.
     */
    public final void onLoginError(ErrorInfo error, boolean isAuth, MobileAuthParams authParams) {
        getLogger().err(new SessionError(error, "LoginListener.error: "));
        // isTwoFactorSelection also resets the auth selection flags when the processor is a
        // SecondFactorAuth, so this check has that side effect even when the error turns out not
        // to be blank.
        if (isTwoFactorSelection() && (error == null || StringUtils.isBlank(error.message()))) {
            getLogger().log(String.format(".error='%s' when 2-nd Factor Selection - reconnection", error), true);
            Control.getInstance().disconnectWithReason("2-factor authentication", false);
        } else {
            LogoutHelper.logoutWithParams(LogoutReason.LOGIN_ERROR, isAuth, error, authParams);
        }
        // The credentials come from the server state; when there is none, login stays null and the
        // error is handled like one from a manual login.
        ServerState serverState = AccountSession.getInstance().getServerState();
        LoginErrorCodes code = null;
        LoginCredentials login;
        if (serverState != null) {
            login = serverState.loginCredentials();
        } else {
            login = null;
        }
        // Auto-login failures get no dialog or error state here; only the login screen
        // notification at the end reaches them.
        if (login == null || !login.isAutoLogin()) {
            if (error != null) {
                code = LoginErrorCodes.fromCode(error.code());
            }
            // Codes that need a dialog go to a bottom sheet that is created on first use and then
            // reused; every other error, including a null one or an unknown code, goes to
            // authErrorState, which allows retry only when isAuth is false.
            if (code != null && code.requiresDialog()) {
                if (bottomSheetErrorState == null) {
                    bottomSheetErrorState = new BottomSheetErrorState();
                }
                BottomSheetErrorState state = bottomSheetErrorState;
                state.reason = code;
                state.start();
            } else {
                authErrorState.onError(error, !isAuth);
            }
        }
        // Runs for every error, auto-login or not, on the UI thread.
        postToUi(() -> notifyLoginError(error));
    }

    @Override
    public boolean isPlatformReady() {
        return BaseTwsPlatform.isReady();
    }

    public void startGuestError(String message) {
        startAuthError(new SessionError(message));
    }

    @Override
    public boolean hasSession() {
        return controller.getAccountState().hasSession();
    }

    public final void runPendingAction(Context context) {
        ContextAction action = AppHelper.instance().pendingAction();
        if (action != null) {
            action.run(context);
        }
    }

    /**
     * A full auth that is already running is resumed even without a context. Otherwise the
     * helper's request pair decides: an Intent in first is sent as a local broadcast, else a
     * ContextAction in second is run; with no context nothing runs and an error is logged.
     */
    public final void startFullAuth(Context context) {
        AppHelper helper = AppHelper.instance();
        if (helper.isFullAuthRunning()) {
            helper.resumeFullAuth();
        } else if (context != null) {
            Pair pair = helper.fullAuthRequest();
            if (pair.first != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast((Intent) pair.first);
            } else {
                Object second = pair.second;
                if (second != null) {
                    ((ContextAction) second).run(context);
                }
            }
        } else {
            getLogger().err(". FullAuth will not be executed due context missed.");
        }
    }

    /**
     * Marks the logout as in progress, lets the watchlist storage react and unregisters any
     * pending SSO request; onLoggedOut clears the flag again.
     */
    @Override
    public void onLoggingOut() {
        logoutInProgress = true;
        WatchlistToCcpStorageMgr.onLogout();
        finishSsoParams();
    }

    /**
     * Records in startup metrics whether the login lands on a portfolio-style screen, then
     * finishes the login for Control and restarts FinishLoginState, which performs the navigation.
     */
    public void finishLogin() {
        if (StartupMetrics.instance().isTracking()) {
            Activity activity = DialogFactory.getCurrentActivity();
            Class fragmentClass = null;
            Class activityClass;
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            // Still being on a login screen means navigation has not happened yet, so the saved
            // home activity and fragment from the user's settings stand in for the landing screen.
            // Example: a saved RootContainerActivity with PortfolioFragment counts as a portfolio
            // start through HOME_FRAGMENTS.
            if (activity instanceof BaseMainLoginActivity) {
                AppSettings storage = UserPersistentStorage.getSettings();
                if (storage != null) {
                    activityClass = storage.getHomeActivityClass();
                } else {
                    activityClass = null;
                }
                if (storage != null) {
                    fragmentClass = storage.getActivityClass();
                }
            }
            // With no landing class known, the portfolio-start flag is left as it was.
            if (activityClass != null) {
                if (activityClass.equals(RootContainerActivity.class)) {
                    StartupMetrics.instance().setPortfolioStartup(HOME_FRAGMENTS.contains(fragmentClass));
                } else {
                    StartupMetrics.instance().setPortfolioStartup(HOME_ACTIVITIES.contains(activityClass));
                }
            }
        }
        // These steps run whether or not metrics are being tracked; restart clears loginFinished
        // before FinishLoginState starts again.
        StartupMetrics.instance().finishLogin();
        resetNavMenu();
        control().onLoginCompleted();
        finishLoginState.restart();
    }

    public final NotificationCenter createNotificationCenter() {
        return new NotificationCenter(this, createLoginStateHelper());
    }

    /**
     * While authentication is running, read-only is always allowed; otherwise the saved login
     * options decide.
     */
    @Override
    public boolean isReadOnlyAllowed() {
        if (isAuthRunning()) {
            return true;
        }
        return PersistentConfig.instance().loginOptions().isReadOnlyAllowed();
    }

    /**
     * Requests SSO parameters for the web apps without using them here: the listener logs either
     * outcome and unregisters itself on its first result.
     */
    public final void requestSsoParams(Activity activity) {
        RestWebAppSsoParamsMgr.ISsoParametersListener listener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override
            public void onError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
                LoginSubscription.this.getLogger().err(".preLoadHomepage SSO error occured: " + error);
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }

            @Override
            public void onParamsReceived(RestWebAppSsoParamsMgr.Params params) {
                LoginSubscription.this.getLogger().log(".preLoadHomepage SSO params received. Params validity: " + params.isValid());
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }
        };
        RestWebAppSsoParamsMgr.requestParams(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
    }

    /**
     * Auto-login is allowed when Control is not yet authenticated, or when the user has enabled it
     * in the settings.
     */
    @Override
    public boolean canAutoLogin() {
        return !Control.getInstance().isAuthenticated() || AppSettings.INSTANCE.autoLoginEnabled();
    }

    /**
     * Every call clears the current state and the auth processor; creating the state objects and
     * loginCallbacks.init happen only on the first call, guarded by invalidLoginState.
     */
    public void initStates() {
        setState(null);
        setAuthProcessor(null);
        if (invalidLoginState != null) {
            return;
        }
        invalidLoginState = new InvalidLoginState();
        useSslState = new UseSslState();
        progressDialogState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        launchAuthActivityState = new LaunchAuthActivityState();
        landingState = new LandingState();
        permanentTokenState = new AuthWithPermanentTokenState();
        competitionState = new CompetitionState();
        upgradeState = new UpgradeState();
        authErrorState = new AuthErrorState();
        finishLoginState = new FinishLoginState();
        ssoState = new SsoRedirectState();
        syncWatchListState = new SyncWatchListState();
        loginCallbacks.init();
    }

    /**
     * The login callbacks always get the confirmation; the screen is told only when LoginActivity
     * is on top, otherwise the arrival is just logged.
     */
    @Override
    public void onDemoEmailConfirmation(UserDemoMailConfirmation confirmation) {
        loginCallbacks.onDemoMailConfirmation(confirmation);
        Activity activity = activity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).onDemoEmailStateUpdated();
        } else {
            getLogger().log("Demo email state arrived while Login screen is not on top", true);
        }
    }

    /**
     * The bound activity must implement PaperDisclaimerHost, since its service supplies the
     * platform; the platform is taken before finish() and told to exit afterwards. With no bound
     * activity only an error is logged.
     */
    public final void justExit() {
        getLogger().log(".justExit()", true);
        Activity activity = activity();
        if (activity != null) {
            BaseTwsPlatform platform = ((PaperDisclaimerHost) activity).service();
            activity.finish();
            platform.exit(true);
        } else {
            getLogger().err(".justExit failed. Activity is null");
        }
    }

    @Override
    public void onLoginActivityStarted(Activity activity) {}

    /**
     * Acts only when an API exists: it drops the API and clears the callback's auth code and URL
     * listener, so a later OAuth login starts without the earlier deep-link data.
     */
    public final void clearOauthDh() {
        if (oauthDhRestAPI != null) {
            oauthDhRestAPI = null;
            OauthDhCallback callback = oauthDhCallback;
            if (callback != null) {
                callback.clear();
            }
        }
    }

    /**
     * A pending DSA error replaces the given error for the logout and the display, while the
     * params keep the original error. isAuth is true when the login screen is not on top.
     */
    @Override
    public void loginError(ErrorInfo error, MobileAuthParams params) {
        String dsaError = ADsaManager.pendingError();
        if (params != null) {
            params.setError(error);
        }
        onLoginError(!StringUtils.isBlank(dsaError) ? new SessionError(dsaError, "auth:internal error") : error, !isLoginActivityOnTop(), params);
    }

    /**
     * The auth code is stored in the callback before start, so onAuthorizationStarted continues
     * with it instead of opening the authorization URL.
     */
    public final void startOauthWithAuthCode(String authCode) {
        initOauthDh();
        if (oauthDhRestAPI != null && oauthDhCallback != null) {
            getLogger().log("OauthDhRestAPI: came auth-code, auth is NOT started. Starting DHRest", true);
            oauthDhCallback.setAuthCode(authCode);
            oauthDhRestAPI.start();
        }
    }

    @Override
    public boolean isAuthRunning() {
        return controller.isAuthRunning();
    }

    public final void onColumnsReady() {
        // The forced reload is cleared before the chain continues, so the next login uses the
        // cached columns unless something sets the flag again.
        AppSettings.INSTANCE.setForceColumnsReload(false);
        // The rest of the chain runs only as the migration's completion callback. If the progress
        // state is no longer current, the migration is not started and the chain stops here.
        // step 2 (LoginStep2Task): the watchlist sync, then the post-login setup (icon, news url, impact info,
        // base logic, mobile tour)
        progressDialogState.migrateApplicantPaperSettingsIfNeeded(new LoginStep2Task(this));
    }

    /**
     * Called when the homepage web view reports back; the login then ends through finishLogin.
     */
    public final void onHomepagePreloaded(String result) {
        StartupMetrics.instance().onHomepagePreloaded();
        finishLogin();
    }

    /**
     * Uses 30 as the step when progress is 0; any other value only raises the progress. Example:
     * with progress at 40, addLoginProgress(0) gives 70 and addLoginProgress(20) leaves 40.
     */
    @Override
    public void addLoginProgress(int progress) {
        progressDialogState.addLoginProgress(progress, 30);
    }

    /**
     * Loads the homepage in an off-screen WebView whose client reports completion through the
     * callback and is exposed to the page's script as $app. Any throwable ends the preload and
     * goes straight to finishLogin, so the login still completes.
     */
    public final void preloadHomepageInWebView(Activity activity, PreloadCallback listener, String url) {
        try {
            StartupMetrics.instance().onHomepagePreloadStarted();
            WebView view = new WebView(activity);
            PreloadWebViewClient client = new PreloadWebViewClient(listener);
            view.getSettings().setJavaScriptEnabled(true);
            view.addJavascriptInterface(client, "$app");
            view.setWebViewClient(client);
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            client.startTimeout();
            view.loadUrl(url);
            getLogger().log(".preLoadHomepage using URL " + url, true);
            LocaleHelper.applyLocale(activity);
        } catch (Throwable e) {
            getLogger().err(".preLoadHomepage. Error occured: " + e.getMessage());
            StartupMetrics.instance().onHomepagePreloaded();
            finishLogin();
        }
    }

    /**
     * Requires oauthDhCallback to be non-null, since initOauthDh leaves the API null otherwise;
     * startIbrokerDhLogin checks that before posting this.
     */
    public final void startOauthDh() {
        initOauthDh();
        oauthDhRestAPI.start();
    }

    /**
     * Like startLogin but in RECONNECT mode, and it leaves keepTokensOnLogout as it is.
     */
    @Override
    public void reconnect(LoginCredentials credentials) {
        loginCredentials = credentials;
        ConnectMode mode = connectMode = ConnectMode.RECONNECT;
        AccountSession.getInstance().applyLogin(credentials, mode);
    }

    public boolean isKeepTokens() {
        return keepTokensOnLogout.get();
    }

    @Override
    public boolean isRedirecting() {
        return controller.isRedirecting();
    }

    /**
     * The cancellation flag is raised first, then the progress state is finished only when it is
     * the current state, and the logout uses LOGIN_CANCELLED with an empty error.
     */
    public final void cancelLogin(Activity activity) {
        LoginCancellation.setCancelled(true);
        StatefulSubscriptionActivity.State state = currentState();
        if (state instanceof ProgressDialogState) {
            state.finish();
        }
        LogoutHelper.logoutWithFlags(LogoutReason.LOGIN_CANCELLED, true, SessionError.EMPTY);
        StartupMetrics.instance().onLoginCancelledByUser();
    }

    @Override
    public XYZSessionTokenType sessionTokenType() {
        return controller.getAccountState().getSessionTokenType();
    }

    @Override
    public void setSsoRedirect(WebAppOptions options) {
        SsoRedirectState state = ssoState;
        if (state != null) {
            state.setOptions(options);
        }
    }

    public final void startDailyUpgrade(LoginInfo info) {
        dailyUpgradeState.schedule(info);
    }

    /**
     * Sends the connection-restored local broadcast for web views; FinishLoginState.onStart calls
     * this each time a login finishes.
     */
    public final void notifyWebViews() {
        LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext())
                .sendBroadcast(new Intent("cylerel.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"));
        getLogger().debug(".notifyWebViews. Reconnect to iServer notification has been sent");
    }

    /**
     * Shows progress, sends the response and clears the processor, so a repeated call logs an
     * error instead of sending a second response.
     */
    public void sendAuthResponse(String response) {
        AuthProcessor processor = authProcessor();
        if (processor != null) {
            setProgressVisible(true);
            processor.sendResponse(response);
            setAuthProcessor(null);
            StartupMetrics.instance().onAuthResponseSent();
        } else {
            getLogger().err("Auth processor is null. Can't send authentication response");
        }
    }

    @Override
    public void onChallengeAuth(ChallengeAuth auth) {
        onAuthRequest(auth, AuthTypes.CHALLENGE);
    }

    @Override
    public boolean isGuestLogin() {
        return controller.isGuest();
    }

    /**
     * Every auth callback funnels here: the cloud timer stops while the user responds, the
     * processor is stored for later responses, second-factor types are reported to startup
     * metrics, and TwoFactorState decides how to present the request.
     */
    public final void onAuthRequest(AuthProcessor processor, int authType) {
        Control.getInstance().getCloudState().getTimer().stop();
        loginCallbacks.setAuthProcessor(processor);
        if (AuthTypes.isSecondFactor(authType)) {
            StartupMetrics.instance().onSecondFactorStarted(processor.challengeName());
        }
        twoFactorState.start(authType);
    }

    @Override
    public void onAuth(AuthProcessor processor) {
        onAuthRequest(processor, 2);
    }

    @Override
    public UserDemoMailConfirmation.State demoMailState(String userName) {
        return loginCallbacks.demoMailState(userName);
    }

    /**
     * On error, showPendingError runs first and the status message is stored afterwards, so the
     * message waits for showPendingMessage rather than being shown by this call.
     */
    public void onConnectionStatus(ConnectionStatus status) {
        if (status.hasError()) {
            showPendingError();
            if (status.hasMessage() && StringUtils.isNotBlank(status.message())) {
                pendingMessage = status.message();
            }
        }
        // For status state 2 the last user name, parsed when present and null otherwise, goes to
        // the language manager, and the progress links are turned on when language selection or
        // extended progress is used.
        if (2 == status.state()) {
            String userName = controller.lastUserName();
            LanguageManager.getInstance().setLoginCredentials(userName == null ? null : LoginCredentials.parse(userName));
            setLinksEnabled(ControlFlags.useLanguageSelection() || LoginProgressConfig.useExtendedProgress());
        }
    }

    public void showLanding() {
        landingState.startLanding();
    }

    /**
     * Registers loginListener, logs the login info, stores the server features, tells the login
     * observers, then branches on the upgrade type before handing the params to loginCallbacks.
     */
    @Override
    public void onLogin(LoginInfo info, MobileAuthParams params) {
        notificationCenter.onLogin();
        control().addLoginListener(loginListener);
        Thread.yield();
        StringBuilder builder = new StringBuilder(100);
        String upgradeType = info.upgradeType();
        builder.append("onLogin: ");
        builder.append(info.summary());
        builder.append("; HeartbeatInterval: ");
        builder.append(info.heartbeatInterval());
        builder.append("; HeartbeatTimeout: ");
        builder.append(info.heartbeatTimeout());
        builder.append("; ReConnect: ");
        builder.append(info.reconnect());
        builder.append("; ServerName: ");
        builder.append(info.serverName());
        builder.append("; WaterMark: ");
        builder.append(info.waterMark());
        builder.append("; UpgradeType: ");
        builder.append(upgradeType);
        builder.append("; UpgradeMessage: ");
        builder.append(info.upgradeMessage());
        builder.append("; UpgradeUrl: ");
        builder.append(info.upgradeUrl());
        builder.append("; RO: ");
        builder.append(info.readOnly());
        builder.append("; snapshotRefreshTimeout: ");
        builder.append(info.snapshotRefreshTimeout());
        builder.append("; refreshTimeout: ");
        builder.append(info.refreshTimeout());
        builder.append("; whiteLabeledUser: ");
        builder.append(info.whiteLabeledUser());
        // The white-label fields are logged only in white-labeled builds.
        if (Control.isWhiteLabeled()) {
            builder.append("; ShortName: ");
            builder.append(info.shortName());
            builder.append("; Name: ");
            builder.append(info.name());
            builder.append("; LogoUrl: ");
            builder.append(info.logoUrl());
        }
        getLogger().log(builder.toString(), true);
        // Features are stored before the observers are notified, so they can already read them.
        controller.setLoginFeatures(info.features());
        LoginObservers.getInstance().dispatcher().onLogin(info);
        // The upgrade type picks how login continues: n offers an optional upgrade at most once a
        // day, f shows the upgrade dialog and the chain waits for the user's answer, sn and
        // unknown types continue with onLoginImp. The URL is kept only for types in WITH_URL, and
        // cleared when there is no type.
        if (StringUtils.isNotBlank(upgradeType)) {
            String upgradeUrl = info.upgradeUrl();
            if (UpgradeTypes.WITH_URL.contains(upgradeType)) {
                controller.setUpgradeUrl(upgradeUrl);
            }
            if ("n".equals(upgradeType)) {
                startDailyUpgrade(info);
            } else if ("f".equals(upgradeType)) {
                upgradeState.showUpgrade(info.upgradeMessage(), info);
            } else if ("sn".equals(upgradeType)) {
                onLoginImp();
            } else {
                getLogger().err("Unknown upgrade type: " + upgradeType);
                onLoginImp();
            }
        } else {
            controller.setUpgradeUrl(null);
            onLoginImp();
        }
        ChartSettings.reset();
        updateLoginState();
        // When analytics is on, the paper or live user name is hashed with the Firebase project id
        // as key before being logged; any exception is logged and an empty name is sent instead.
        if (Control.getInstance().analyticsEnabled()) {
            String userName = "";
            try {
                LoginCredentials credentials = AccountSession.getInstance().getServerState().loginCredentials();
                if (AccountSession.getInstance().isPaper()) {
                    userName = credentials.paperUserName();
                } else {
                    userName = credentials.userName();
                }
                if (StringUtils.isNotBlank(userName)) {
                    userName = StringUtils.hash(userName, FirebaseApp.getInstance().getOptions().getProjectId().getBytes());
                }
            } catch (Exception e) {
                getLogger().err(".onLogin: exception when extracting login name: " + e.getMessage());
            }
            Analytics.log(Analytics.Event.LOGIN, StringUtils.notNull(userName));
        }
        if (ControlFlags.isDdEnabled(ApiHolder.instance(), new DeviceInfo(TwsApp.instance()))) {
            Analytics.log(Analytics.Event.DD_ENABLED, Boolean.toString(true));
        }
        loginCallbacks.onLogin(params);
    }

    /**
     * Broadcasts the logged-in event, runs the navigation and account hooks on the UI thread,
     * marks the attempt, then clears oauthDhLoginDone and schedules the OAuth DH reset so a new
     * OAuth login starts from scratch.
     */
    public void onLoggedIn() {
        TwsLocalBroadcastObserver.broadcast("cylerel.LOGGED_IN");
        postToUi(LoginNavigation::onLoggedIn);
        setLoginAttempted(true);
        postToUi(AccountUpdates.LoginHook::onLoggedIn);
        oauthDhLoginDone.set(false);
        scheduleOauthReset();
    }

    @Override
    public void onTwoFactorAuth(TwoFactorAuth auth) {
        onAuthRequest(auth, AuthTypes.TWO_FACTOR);
    }

    @Override
    public LoadedTokenDataList loadTokens(LoadedTokenDataList.ReadTokensMode mode) {
        return AccountSession.getInstance().loadTokens(mode);
    }

    /**
     * First step of the post-login chain. It returns when there is no worker; a call from another
     * thread is logged but still continues. A lost session shows LOGIN_FAILED and stops the chain.
     */
    public final void onLoginImp() {
        WorkerHandle worker = AppThreads.worker();
        if (worker == null) {
            return;
        }
        if (!worker.isCurrentThread()) {
            getLogger().err(".onLoginImp called outside WorkerThread");
        }
        if (failIfNotLoggedIn()) {
            return;
        }
        Runnable runnable = () -> onColumnsReady();
        WebAppDescriptorsMetaData.Companion companion = WebAppDescriptorsMetaData.Companion;
        boolean loaded = companion.isLoaded();
        boolean forceReload = AppSettings.INSTANCE.forceColumnsReload();
        // With a cached descriptor and no forced reload, onColumnsReady runs right away and the
        // download below gets a null action, so its completion does nothing; otherwise
        // onColumnsReady waits until the download succeeds or fails.
        if (loaded && !forceReload) {
            companion.loadCached();
            runnable.run();
        }
        // a null action means the columns are already in place
        progressDialogState.downloadColumnsDescriptorIfNeeded(loaded && !forceReload ? null : runnable);
    }

    @Override
    public void onSessionStarted() {}

    /**
     * Shows the progress again, reset unless it is already current, and reruns the post-login
     * chain; both steps are posted to the worker, visibility first.
     */
    public final void continueLogin() {
        progressDialogState.setVisible(true);
        AppThreads.postToWorker(() -> onLoginImp());
    }

    public void showConnectingProgress(boolean connecting, boolean redirecting) {
        showConnectingProgress(connecting, redirecting, false);
    }

    @Override
    public void redirect(String hostPort) {
        getLogger().log("redirect: hostPort: " + hostPort);
        controller.redirect(hostPort);
    }

    @Override
    public boolean hasStoredTokens() {
        return controller.getAccountState().hasStoredTokens();
    }

    /**
     * Progress rises to at least 50 while connecting and at least 10 otherwise, never lowering it.
     * The message goes by priority: redirecting, connecting, read-only access for a read-only
     * session that is not a full-access login, else logging in. Example: connecting=false,
     * redirecting=false, read-only, fullAccess=false gives CONNECTING_READ_ONLY_ACCESS.
     */
    public void showConnectingProgress(boolean connecting, boolean redirecting, boolean fullAccess) {
        progressDialogState.setVisible(true);
        progressDialogState.addLoginProgress(connecting ? 50 : 10, 0);
        int messageId = redirecting ? R.string.REDIRECTING
                : connecting ? R.string.CONNECTING
                : controller.isReadOnly() && !fullAccess ? R.string.CONNECTING_READ_ONLY_ACCESS
                : R.string.LOGGING_IN;
        progressDialogState.setMessage(ResourceStrings.get(messageId));
    }

    /**
     * Logs out with AUTH_ERROR and keeps a failure text, read-only or regular, in pendingMessage
     * for showPendingMessage.
     */
    @Override
    public void authError(String message, MobileAuthParams params) {
        getLogger().err("authError: " + message);
        LogoutHelper.logoutWithParams(LogoutReason.AUTH_ERROR, true, SessionError.EMPTY, params);
        pendingMessage = Texts.get(controller.isReadOnly() ? Texts.READ_ONLY_LOGIN_FAILED : Texts.LOGIN_FAILED);
    }

    /**
     * Acts only while LandingState is active; it then starts the auth activity with the landing's
     * auth type, otherwise it only logs.
     */
    public void onTwoFactorClicked() {
        StatefulSubscriptionActivity.State state = activeState();
        LandingState landing = landingState;
        if (state == landing) {
            launchAuthActivityState.start(landing.authType);
        } else {
            getLogger().err("onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good.");
        }
    }

    /**
     * Stops the cloud timer while the user decides; CompetitionState restarts it on yes. The
     * question shown is the fixed competition text from the resources.
     */
    @Override
    public void onCompetition(String message) {
        Control.getInstance().getCloudState().getTimer().stop();
        competitionState.ask(ResourceStrings.get(R.string.COMPETITION));
    }

    /**
     * The notification center follows the same bound screen as the states.
     */
    @Override
    public void bind(Activity activity) {
        super.bind(activity);
        notificationCenter.bind(activity);
    }

    public final void requestNewsBaseUrl() {
        AppSettings storage = UserPersistentStorage.getSettings();
        if (storage != null && !StringUtils.equals(LocaleHelper.currentLanguage(), storage.getUserName())) {
            LinksManager.getInstance().requestLinks("rest_api", new LinksCallback() {
                @Override
                public void onFailed(String error) {
                    LoginSubscription.this.getLogger().err("News2 base url request failed: " + error);
                }

                // A non-blank rest_api link becomes the News2 base URL; a missing or blank one is
                // only logged.
                @Override
                public void onLinks(Map map) {
                    LinkItem link = LinksManager.findLink("rest_api", map);
                    String url;
                    if (link != null) {
                        url = link.url();
                    } else {
                        url = null;
                    }
                    if (StringUtils.isNotBlank(url)) {
                        News2Urls.setBaseUrl(url);
                    } else {
                        LoginSubscription.this.getLogger().err("News2 base url request failed, the provided link does not contain rest_api");
                    }
                }
            });
        }
    }

    @Override
    public String loggerName() {
        return "LoginSubscription";
    }

    @Override
    public boolean canUseReadOnly() {
        return loginCallbacks.canUseReadOnly();
    }

    /**
     * Ends the login at once when preloading is disabled in the settings or no WebView can be
     * used. Otherwise the preload is posted to the UI thread right away, and any SSO request below
     * runs alongside it without being waited for.
     */
    public final void preloadHomepage() {
        AppSettings storage = UserPersistentStorage.getSettings();
        if (storage != null && storage.homepagePreloadDisabled() || !GuardedWebView.isAvailable()) {
            finishLogin();
            return;
        }
        // Without a homepage descriptor or a bound activity the preload is skipped and the login
        // finishes.
        WebAppDescriptor descriptor = WebAppDescriptor.get(RestWebAppType.HOMEPAGE);
        Activity activity = activity();
        if (descriptor != null && activity != null) {
            try {
                String url = descriptor.options().url();
                // Homepages that need SSO get the SSO parameters requested; when the SSO web app
                // has no descriptor yet, its link is fetched first.
                if (!descriptor.options().skipsSso()) {
                    RestWebAppType type = RestWebAppType.DAM_SSO;
                    if (WebAppDescriptor.get(type) != null) {
                        requestSsoParams(activity);
                    } else {
                        StartupMetrics.instance().onSsoLinkRequested();
                        LinksManager.getInstance().requestWebAppLink(type, new LinksCallback() {
                            @Override
                            public void onFailed(String error) {
                                StartupMetrics.instance().onSsoLinkReceived();
                                LoginSubscription.this.getLogger().err(".preLoadHomepage can't receive link for SSO URL. Reason: " + error);
                            }

                            @Override
                            public void onLinks(Map map) {
                                StartupMetrics.instance().onSsoLinkReceived();
                                String defaultUrl = AppHelper.instance().defaultSsoUrl();
                                RestWebAppType ssoType = RestWebAppType.DAM_SSO;
                                LinkItem link = LinksManager.findWebAppLink(ssoType, map);
                                // Falls back to the helper's default SSO URL when the links lack
                                // one, and registers the descriptor before requesting the
                                // parameters.
                                String ssoUrl = link != null ? link.url() : defaultUrl;
                                WebAppDescriptor.put(ssoType, new WebAppOptions().setUrl(ssoUrl));
                                LoginSubscription.this.requestSsoParams(activity);
                            }
                        });
                    }
                }
                // Completion of the preload drives onHomepagePreloaded, which calls finishLogin.
                PreloadCallback listener = result -> onHomepagePreloaded(result);
                activity.runOnUiThread(() -> preloadHomepageInWebView(activity, listener, url));
            } catch (Exception e) {
                getLogger().err("Preload Homepage webapp failed ", e);
                StartupMetrics.instance().onHomepagePreloaded();
                finishLogin();
            }
        } else {
            getLogger().err("Preload Homepage webapp failed. descriptor = " + descriptor + " activity = " + activity);
            StartupMetrics.instance().onHomepagePreloaded();
            finishLogin();
        }
    }

    @Override
    public void onActivityShown(Activity activity) {
        super.onActivityShown(activity);
        ActivityEvents.onActivityShown(activity);
    }

    public final void refreshBaseLogic() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).baseLogic().refreshMenu();
        }
    }

    /**
     * Clears the login store and the per-session caches and managers for the next user. Session
     * cookies are removed only when a WebView is usable; otherwise the failure is logged.
     */
    @Override
    public void onLoggedOut() {
        logoutInProgress = false;
        updateLoginState();
        controller.getLoginStore().clear();
        RestWebAppSsoParamsMgr.reset();
        FeatureFlags.getInstance().reset();
        CacheCleaner.getInstance().clear();
        LensStatesManager.getInstance().reset();
        ScreenTracker.INSTANCE.reset();
        if (GuardedWebView.isAvailableOrOld()) {
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            getLogger().err("Can't clean up cookies on logout. No WebView available");
        }
    }

    @Override
    public void onSubscribed() {}

    /**
     * Returns true, after showing LOGIN_FAILED, when Control has no session; callers stop their
     * step on true.
     */
    public final boolean failIfNotLoggedIn() {
        if (!control().isLoggedIn()) {
            invalidLoginState.showError(Texts.get(Texts.LOGIN_FAILED));
            return true;
        }
        return false;
    }

    /**
     * Sends the read-only choice through the auth manager and clears the processor, in the same
     * way as sendAuthResponse.
     */
    @Override
    public void onB2fRoClick() {
        AuthProcessor processor = authProcessor();
        if (processor != null) {
            setProgressVisible(true);
            AccountSession.getInstance().getAuthManager().sendB2fReadOnly(processor);
            setAuthProcessor(null);
        } else {
            getLogger().err("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    @Override
    public void onUnsubscribed() {}

    /**
     * Continues to preloadHomepage in every case; when the tour intro has not been shown the
     * mobile_tour links are requested first, and the returned links are not read here.
     */
    public final void loadMobileTour() {
        if (FeatureIntro.MOBILE_TOUR_VIDEO.state().isShown()) {
            preloadHomepage();
            return;
        }
        LinksManager.getInstance().requestLinks("mobile_tour", new LinksCallback() {
            @Override
            public void onFailed(String error) {
                LoginSubscription.this.preloadHomepage();
                LoginSubscription.this.getLogger().err("WhiteLabelIconDownloadState: failed to get mobile_tour");
            }

            @Override
            public void onLinks(Map map) {
                LoginSubscription.this.preloadHomepage();
            }
        });
    }

    /**
     * With no worker thread the code is dropped. States are created if needed so the progress can
     * show before the OAuth flow continues with the code on the worker.
     */
    @Override
    public void onAuthCode(String authCode) {
        if (AppThreads.worker() == null) {
            return;
        }
        if (progressDialogState == null) {
            initStates();
        }
        setProgressVisible(true);
        AppThreads.postToWorker(() -> startOauthWithAuthCode(authCode));
    }

    /**
     * A new login may start when no state is active or the active one is none of the five
     * login-flow states. Example: during TwoFactorState it returns false; during CompetitionState
     * it returns true.
     */
    public boolean canStartLogin() {
        StatefulSubscriptionActivity.State state = activeState();
        return state == null || state != finishLoginState && state != twoFactorState && state != launchAuthActivityState
                && state != landingState && state != progressDialogState;
    }

    /**
     * Impact builds with an impact user fetch the rest_api link, then request the user information
     * through an SSO call whose response reaches ImpactUserInfoCallback.
     */
    public final void requestImpactUserInformation() {
        if (ControlFlags.isImpactBuild() && controller.isImpactUser()) {
            LinksManager.getInstance().requestLinks("rest_api", new LinksCallback() {
                @Override
                public void onFailed(String error) {
                    LoginSubscription.this.getLogger().err("Impact User Information base url request failed: " + error);
                }

                @Override
                public void onLinks(Map map) {
                    LinkItem link = LinksManager.findLink("rest_api", map);
                    String url;
                    if (link != null) {
                        url = link.url();
                    } else {
                        url = null;
                    }
                    if (StringUtils.isNotBlank(url)) {
                        // Any earlier pending request is unregistered first, so only the newest
                        // one stays registered and stored.
                        LoginSubscription.this.finishSsoParams();
                        // The endpoint is the rest_api base URL with tws.proxy/impact/user/info
                        // appended directly, with no separator added.
                        LoginSubscription.this.ssoParams = new ApiRequest("ImpactUserInformationRequest", url + "tws.proxy/impact/user/info", null,
                                null, new ApiResponseHandler(new ImpactUserInfoCallback()), HttpRequestExecutorProvider.RequestType.LOGIN) {
                            @Override
                            public String ssoCallbackName() {
                                return "ImpactUserInformationSSOCallback";
                            }
                        };
                        RestWebAppSsoParamsMgr.requestParams(TwsApp.instance(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                                LoginSubscription.this.ssoParams);
                    } else {
                        LoginSubscription.this.getLogger()
                                .err("Impact User Information base url request failed, the provided link does not contain rest_api");
                    }
                }
            });
        }
    }

    @Override
    public void onDsaTokenDelivered() {
        ADsaManager.handleTokenDelivered();
    }

    /**
     * Called when a login ends without success. An aborted login also reports to metrics and
     * startup params, clears the web app descriptors and starts ssoState, which logs out and may
     * open a chosen web app. Progress is always hidden and any watchlist sync finished.
     */
    public void stopLogin(boolean aborted, LogoutReason reason) {
        notificationCenter.onLoginStopped();
        // The attempt counts only when the login screen is not on top.
        if (!isLoginActivityOnTop()) {
            setLoginAttempted(true);
        }
        if (aborted) {
            StartupMetrics.instance().onLoginAborted();
            AppStartupParamsMgr.onLoginStopped(reason);
            WebAppDescriptor.clear();
            ssoState.start();
        }
        progressDialogState.setVisible(false);
        syncWatchListState.finish();
    }

    /**
     * Returns whether the current processor is a SecondFactorAuth, and resets the auth selection
     * flags when it is.
     */
    public boolean isTwoFactorSelection() {
        if (loginCallbacks.authProcessor() instanceof SecondFactorAuth) {
            AuthFlags.resetSelection();
            return true;
        }
        return false;
    }

    public AuthProcessor authProcessor() {
        return loginCallbacks.authProcessor();
    }

    public final void updateLoginState() {}

    /**
     * -1 days takes the expired path: an auth error that carries the reset URL from the config.
     * Any other value is shown as a warning. Example: 5 is put into the will-expire text shown
     * through invalidLoginState.
     */
    @Override
    public void passwordExpiry(long days) {
        if (getLogger().extLogEnabled()) {
            getLogger().log(".passwordExpiry: " + Long.toString(days));
        }
        if (days == -1L) {
            String message = ResourceStrings.get(R.string.YOUR_PWD_IS_EXPIED_2);
            String resetUrl = PersistentConfig.instance().passwordResetUrl();
            startAuthError(new SessionError(100, message, message, true, resetUrl));
        } else {
            String message = ResourceStrings.format(R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf(days));
            invalidLoginState.showError(message);
        }
    }

    public final void setAuthProcessor(AuthProcessor processor) {
        loginCallbacks.setAuthProcessor(processor);
    }

    public void setLinksEnabled(boolean enabled) {
        progressDialogState.setLinksEnabled(enabled);
    }

    /**
     * With the cloud in use the logout goes through LogoutHelper with a reason that says whether
     * tokens are kept; otherwise the trading session logs out directly. Without keepTokens the
     * auth manager, account state and token store are cleared too. The flag is stored last, for
     * isKeepTokens.
     */
    @Override
    public void logout(boolean keepTokens) {
        AccountSession session = AccountSession.getInstance();
        Object[] args = new Object[2];
        boolean ccpCloudInUse = Control.getInstance().ccpCloud().inUse();
        args[0] = ccpCloudInUse;
        args[1] = keepTokens;
        LogUtils.log(String.format("logoutTask.run(): ccpCloudInUse:%s, keep tokens=%s", args), true);
        if (!ccpCloudInUse) {
            session.getTradingSession().logout();
        } else {
            LogoutHelper.logout(keepTokens ? LogoutReason.LOGOUT_KEEP_TOKENS : LogoutReason.LOGOUT);
        }
        if (!keepTokens) {
            session.getAuthManager().clear();
            session.getAccountState().clear();
            session.getTokenStore().clear();
        }
        keepTokensOnLogout.set(keepTokens);
    }

    /**
     * Skipped once the OAuth DH login is done; otherwise shows progress and a countdown to the
     * deadline.
     */
    public void showLoginCountdown(String message, String alternativeMessage, long deadline) {
        if (!oauthDhLoginDone.get()) {
            setProgressVisible(true);
            progressDialogState.showCountdown(message, alternativeMessage, deadline);
        }
    }

    /**
     * Shows the stored error once and clears it, so a second call shows nothing.
     */
    public void showPendingMessage() {
        if (StringUtils.isNotBlank(pendingMessage)) {
            invalidLoginState.showError(pendingMessage);
            pendingMessage = null;
        }
    }

    @Override
    public void onSecondFactorSelection(SecondFactorAuth auth) {
        onAuthRequest(auth, AuthTypes.SECOND_FACTOR_SELECTION);
    }

    /**
     * Opens the challenge screen in its contact-us PIN mode, and only when there is a current
     * activity.
     */
    @Override
    public void openContactUsPin() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, IbKeyChallengeActivity.class);
            intent.putExtra("cylerel.auth.contact.us.pin", true);
            activity.startActivity(intent);
        }
    }

    public void resetNavMenu() {
        NavigationMenuItems.INSTANCE.reset();
    }

    /**
     * Progress is reset on show or hide only while the OAuth DH login is not done, so progress
     * reached by that flow is kept.
     */
    public void setProgressVisible(boolean visible) {
        progressDialogState.setVisible(visible, !oauthDhLoginDone.get());
    }

    /**
     * Push notification takes precedence over QR code, and SWTK is the fallback.
     */
    @Override
    public void onSwtkAuth(AuthProcessor processor, AuthenticationMessageSWTK.Details details) {
        onAuthRequest(processor, details.isPushNotification() ? AuthTypes.PUSH : details.isQrCode() ? AuthTypes.QR_CODE : AuthTypes.SWTK);
    }

    @Override
    public NotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    public void setLoginAttempted(boolean attempted) {
        loginAttempted = attempted;
    }

    public void showError(String message) {
        invalidLoginState.showError(message);
    }

    public boolean isLoginAttempted() {
        return loginAttempted;
    }

    /**
     * The extra tells the menu screen to skip its feature-intro check.
     */
    public final void openNavMenu(Activity activity) {
        Intent intent = new Intent(activity, NavMenuBlankActivity.class);
        intent.putExtra("cylerel.skip_check.feature.intro", true);
        activity.startActivity(intent);
    }

    @Override
    public LoginController getLoginCallbacks() {
        return loginCallbacks;
    }

    /**
     * A missing worker or callback stops this. initStates clears the current state, progress is
     * shown, and the URL listener is set before the worker starts the flow, so
     * onAuthorizationStarted can open the URL.
     */
    public void startIbrokerDhLogin(AuthUrlListener listener) {
        if (AppThreads.worker() == null) {
            return;
        }
        if (oauthDhCallback == null) {
            getLogger().err("startIbrokerDhLogin failed since misconfigured");
            return;
        }
        initStates();
        setProgressVisible(true);
        oauthDhCallback.setAuthUrlListener(listener);
        AppThreads.postToWorker(() -> startOauthDh());
    }

    public void syncWatchList() {
        syncWatchListState.start();
    }

    /**
     * When started, logs out and hands AutoLogoutMgr an intent for the web app chosen with
     * setOptions, or null when none was chosen.
     */
    public class SsoRedirectState extends StatefulSubscriptionActivity.ActivityState {
        /**
         * Holds the WebAppOptions to open after logout; actionImpl takes it with getAndSet(null),
         * so each choice is used at most once.
         */
        public final AtomicReference target = new AtomicReference<>();

        public SsoRedirectState() {
            super();
        }

        @Override
        public void actionImpl() {
            // The logout state is set to OTHER_LOGOUT unless a logout is already running, so a
            // running logout keeps its own state.
            if (!AutoLogoutMgr.isLoggingOut()) {
                AutoLogoutMgr.setState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
            }
            AtomicReference reference = target;
            Intent intent = null;
            WebAppOptions options = (WebAppOptions) reference.getAndSet(null);
            if (options != null) {
                // Internal web apps open in the app with the login screen as the return target;
                // external ones open in a browser, with the no-auth extra when the SSO type is
                // NO_AUTH.
                if (!options.isExternal()) {
                    intent = createWebAppIntent(TwsApp.instance(), LoginSubscription.this.resolveLoginClass(null), options);
                } else {
                    intent = createBrowserIntent(Uri.parse(options.url()));
                    if (StringUtils.equalsIgnoreCase(SsoTypes.NO_AUTH, options.ssoType())) {
                        intent.putExtra("cylerel.activity.login.no_auth", true);
                    }
                }
            }
            AutoLogoutMgr.logout(TwsApp.instance(), intent);
        }

        @Override
        public void showImpl(Activity activity) {
            LoginNavigation.setPendingWebApp(null);
        }

        public void setOptions(WebAppOptions options) {
            target.set(options);
        }
    }

    /**
     * Offers the optional upgrade at most once a day; otherwise the login continues.
     */
    public class DailyUpgradeState extends StatefulSubscriptionActivity.ActivityState {
        public LoginInfo info;

        public DailyUpgradeState() {
            super();
        }

        @Override
        public void onStart() {}

        @Override
        public void showImpl(Activity activity) {
            AppSettings settings = persistentStorage();
            long lastCheck = settings.lastUpgradeCheck();
            // Example: a last check 20 hours ago is 72,000,000 ms, not over 86,400,000, so the
            // login continues; 25 hours ago shows the upgrade and stores the new time.
            long currentTimeMillis = System.currentTimeMillis();
            // offer the optional upgrade at most once a day
            if (currentTimeMillis - lastCheck > 86400000L) {
                settings.setLastUpgradeCheck(currentTimeMillis);
                upgradeState.showUpgrade(info.upgradeMessage(), info);
            } else {
                LoginSubscription.this.continueLogin();
            }
        }

        /**
         * Runs on the worker through schedule: the info is stored before the state becomes current
         * and its action runs, then the screen is refreshed.
         */
        public final void activate(LoginInfo loginInfo) {
            info = loginInfo;
            makeCurrent();
            doAction();
            LoginSubscription.this.updateState();
        }

        public void schedule(LoginInfo loginInfo) {
            AppThreads.postToWorker(() -> activate(loginInfo));
        }
    }

    /**
     * Receives the OAuth DH flow's events: request progress, the authorization URL, success with a
     * token, or failure.
     */
    public class OauthDhCallback implements OauthDhRestAPI.Callback {
        public AuthUrlListener authUrlListener;
        public String authCode;

        public OauthDhCallback() {}

        /**
         * A failed OAuth DH login becomes a login error with the service login message; the done
         * flag is cleared and the OAuth state reset.
         */
        @Override
        public void onFailed(String error) {
            LoginSubscription.this.getLogger().err("BaseStartupActivity.checkRestOauthDhAndStartLogin failed:" + error);
            LoginSubscription.this.startGuestError(ResourceStrings.get(R.string.SERVICE_LOGIN_FAILED));
            oauthDhLoginDone.set(false);
            LoginSubscription.this.scheduleOauthReset();
        }

        /**
         * Starts the real login only if the progress state is still current on the UI thread, so a
         * login cancelled meanwhile is not resumed; the flag records whether it started.
         */
        @Override
        public void onSucceeded(String token, String userName) {
            LoginSubscription.this.getLogger().log("doIbrokerDhLogin succeeded", true);
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean inProgress;
                    if (LoginSubscription.this.currentState() == progressDialogState) {
                        inProgress = true;
                    } else {
                        inProgress = false;
                    }
                    if (inProgress) {
                        LoginSubscription.this.startLogin(CredentialsFactory.create(userName, token, XYZSessionTokenType.ZENITH_KEY, false));
                    } else {
                        LogUtils.warning("LoginSubscription->OauthDhRestAPI succeeded, stopping due login was stopped");
                    }
                    oauthDhLoginDone.set(inProgress);
                }
            });
        }

        /**
         * Each request type sets a progress floor of 2, 5 or 10 percent. Since the values are
         * non-zero, the increment of 10 is not used. Example: at 7 percent a Userinfo start leaves
         * 7 and a Sessions start raises it to 10.
         */
        @Override
        public void onRequestStarted(OauthDhRestAPI.RequestType type) {
            if (type == OauthDhRestAPI.RequestType.Authentication) {
                progressDialogState.addLoginProgress(2, 10);
            } else if (type == OauthDhRestAPI.RequestType.Userinfo) {
                progressDialogState.addLoginProgress(5, 10);
            } else if (type == OauthDhRestAPI.RequestType.Sessions) {
                progressDialogState.addLoginProgress(10, 10);
            }
        }

        /**
         * With an auth code from a deep link the flow continues with it and progress stays
         * visible. Otherwise the URL is opened through the listener when one is set, and progress
         * is hidden either way.
         */
        @Override
        public void onAuthorizationStarted(String url, String state) throws JSONException {
            boolean hasAuthCode = StringUtils.isNotBlank(authCode);
            boolean started = true;
            if (hasAuthCode && oauthDhRestAPI != null) {
                LoginSubscription.this.getLogger().log("OauthDhRestAPI: authCode came from deeplink", true);
                oauthDhRestAPI.continueWithAuthCode(authCode, state);
            } else {
                if (authUrlListener != null) {
                    LoginSubscription.this.getLogger().log("OauthDhRestAPI: open deeplink " + url, true);
                    authUrlListener.openUrl(url);
                } else {
                    LoginSubscription.this.getLogger().err("onAuthorizationStarted failed to continue due missing auth URL listener");
                }
                started = false;
            }
            LoginSubscription.this.setProgressVisible(started);
        }

        public final void setAuthCode(String code) {
            authCode = code;
        }

        /**
         * Forgets both the listener and the code; clearOauthDh calls this.
         */
        public void clear() {
            authUrlListener = null;
            authCode = null;
        }

        public final void setAuthUrlListener(AuthUrlListener listener) {
            authUrlListener = listener;
        }
    }

    /**
     * The last login state: on start it notifies the web views, and when shown it leads the user
     * to the right screen and runs the post-login hooks.
     */
    public class FinishLoginState extends StatefulSubscriptionActivity.ActivityState {
        public FinishLoginState() {
            super();
        }

        @Override
        public void onStart() {
            super.onStart();
            LoginSubscription.this.notifyWebViews();
        }

        @Override
        public void showImpl(Activity activity) {
            AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.startupMode();
            LoginSubscription.this.getLogger().log(".FinishLoginState.showImpl activity: " + activity + " StartupMode : " + mode);
            LoginSubscription.this.setLinksEnabled(false);
            LoginSubscription.this.setProgressVisible(false);
            // A lost session ends here with LOGIN_FAILED, before any navigation or hooks.
            if (LoginSubscription.this.failIfNotLoggedIn()) {
                return;
            }
            String previousUser = AppSettings.INSTANCE.lastUserName();
            String currentUser = controller.currentUserName();
            // A different user than last time clears all cookies; the callback only logs, with
            // masked names.
            if (!StringUtils.equals(previousUser, currentUser)) {
                CookieManager.getInstance().removeAllCookies(value -> onCookiesReset(previousUser, currentUser, value));
            }
            BaseUIUtil.hideKeyboard(activity);
            // The four flags are exclusive: each is computed only when the previous one is false,
            // so at most one is true.
            boolean authHost = activity instanceof AuthResultHost;
            boolean navMenu = !authHost && activity instanceof NavMenuBlankActivity;
            boolean welcome = !navMenu && activity instanceof WelcomeActivity;
            boolean impactHelp = !welcome && activity instanceof ImpactLoginHelpActivity;
            // Leaving this block early skips only the navigation; the hooks after it still run. A
            // LOGIN_REQUIRED startup opens the menu directly; otherwise navigation happens only
            // from a login, auth, menu, welcome or help screen.
            navigation: {
                if (mode != null && mode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
                    LoginSubscription.this.openNavMenu(activity);
                } else if (ActivityCollapser.isInstanceOfClass(activity, getLoginActivityClass()) || authHost || navMenu || welcome || impactHelp) {
                    // A full-access login on an auth host is reported to the host, and navigation
                    // goes on only if the host came from the login screen; otherwise a pending
                    // navigation in Control stops it.
                    if (controller.isFullAccessLogin() && authHost) {
                        AuthResultHost host = (AuthResultHost) activity;
                        host.onAuthenticationOk();
                        if (!host.fromLoginActivity()) {
                            break navigation;
                        }
                    } else if (control().hasPendingNavigation()) {
                        break navigation;
                    }
                    // Contract builds never navigate from here. The menu screen itself opens its
                    // destination only when the controller allows it; any other screen opens the
                    // menu.
                    if (!Control.isContractBuild()) {
                        if (!navMenu) {
                            LoginSubscription.this.openNavMenu(activity);
                        } else if (controller.canOpenDestination()) {
                            NavMenuBlankActivity.openDestinationActivity((AppCompatActivity) activity);
                        }
                    }
                }
            }
            LoginSubscription.this.startFullAuth(activity);
            FeatureFlags.onLoginFinished(activity);
            DailyReminder.instance().ifPresent((Consumer<DailyReminder>) reminder -> reminder.check(System.currentTimeMillis(), true));
            LensStatesManager.getInstance().onLoggedIn();
            UserApplicationStateManager.Companion.getInstance().onLoginFinished(activity);
            ScreenTracker.INSTANCE.start(activity);
            LoginSubscription.this.runPendingAction(activity);
            RecurringInvestmentManager.getInstance().onLoginFinished(activity);
            // Set last, so isLoginFinished turns true only after every hook above has run.
            loginFinished = true;
        }

        /**
         * Clears the finished flag, then starts the state again for this login.
         */
        public final void restart() {
            loginFinished = false;
            start();
        }

        public final void onCookiesReset(String previousUser, String currentUser, Boolean removed) {
            LoginSubscription.this.getLogger()
                    .log(".FinishLoginState.showImpl All cookies has been reset due user change. Prev user: "
                    + UserNames.mask(previousUser) + " Current user: " + UserNames.mask(currentUser));
        }
    }

    /**
     * Routes a new auth request: doAction picks one of three presentations and show carries it out
     * on the bound screen.
     */
    public class TwoFactorState extends StatefulSubscriptionActivity.State {
        public volatile int authType;
        public volatile String challenge;
        public volatile String verifier;
        public volatile boolean hasManyTokens;
        /**
         * The values result can take: -1 unspecified, 0 DSA, 1 auth activity, 2 landing.
         */
        public final int resultUnspecified;
        public final int resultDsa;
        public final int resultAuthActivity;
        public final int resultLanding;
        public volatile int result;

        public TwoFactorState() {
            super();
            resultUnspecified = -1;
            resultDsa = 0;
            resultAuthActivity = 1;
            resultLanding = 2;
            result = -1;
        }

        /**
         * Decides how the second factor is presented. Only CHALLENGE, which onChallengeAuth passes,
         * can use the DSA path or the landing screen; every other type goes to the auth activity.
         */
        @Override
        public void doAction() {
            if (authType == AuthTypes.CHALLENGE) {
                ChallengeAuth auth = (ChallengeAuth) LoginSubscription.this.authProcessor();
                // The DSA path is considered only when DSA can handle this challenge.
                if (ADsaManager.isAvailable(auth)) {
                    String authVerifier = auth.verifier();
                    String authChallenge = auth.challenge();
                    ADsaManager.DsaChallengeProcessor processor = ADsaManager.challengeProcessor(authChallenge, authVerifier);
                    LoginSubscription.this.getLogger().log(".TwoFactorState - sdsaAvailable=" + processor, true);
                    // MERGED keeps the challenge, the verifier and whether more than one token
                    // exists, for the DSA intent built in show.
                    if (processor == ADsaManager.DsaChallengeProcessor.MERGED) {
                        challenge = authChallenge;
                        verifier = authVerifier;
                        List list = auth.tokens();
                        hasManyTokens = !LogUtils.isNullOrEmpty(list) && list.size() > 1;
                        if (AuthFlags.extendedLogging()) {
                            int tokenSubType = auth.tokenSubType();
                            LoginSubscription.this.getLogger()
                                    .log(new StringBuilder().append("LoginSubscription.TwoFactorState - verifier=")
                                    .append(verifier).append(" tokenSubType=").append(tokenSubType)
                                    .append(hasManyTokens ? ";tokens list=" + list : "").toString(), true);
                        }
                        result = resultDsa;
                        return;
                    }
                    // An unverified challenge shows the landing screen when DSA is enabled in the
                    // settings; everything else falls through to the auth activity.
                    if (!processor.challengeVerified() && AppSettings.INSTANCE.dsaEnabled()) {
                        result = resultLanding;
                        return;
                    }
                }
            }
            result = resultAuthActivity;
        }

        @Override
        public void hide() {}

        @Override
        public String name() {
            return "TwoFactorState";
        }

        @Override
        public void show() {
            Activity activity = LoginSubscription.this.activity();
            if (activity != null) {
                BaseUIUtil.hideKeyboard(activity);
                int currentResult = result;
                if (currentResult != resultDsa) {
                    if (currentResult != resultAuthActivity) {
                        if (currentResult != resultLanding) {
                            LoginSubscription.this.getLogger()
                                    .err("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                            return;
                        }
                        // Landing is used only on a main login screen; elsewhere a landing result
                        // falls through to the auth activity.
                        if (activity instanceof BaseMainLoginActivity) {
                            SecondFactorNavigator.prepare(activity);
                            landingState.startLanding(authType);
                            return;
                        }
                    }
                    launchAuthActivityState.start(authType);
                } else {
                    // The DSA screen gets the challenge data, which is then cleared and the state
                    // finished, so the values are not carried into the next request.
                    boolean readOnlyAvailable = LoginSubscription.this.canUseReadOnly();
                    activity.startActivity(SecondFactorNavigator.createDsaIntent(challenge, hasManyTokens, verifier, readOnlyAvailable, activity));
                    challenge = null;
                    verifier = null;
                    hasManyTokens = false;
                    finish();
                }
            } else {
                LoginSubscription.this.getLogger().err(".show Error: activity is absent");
            }
        }

        public void start(int type) {
            authType = type;
            start();
        }
    }

    /**
     * Modal state that opens the auth screen, or the second-factor list dialog, for the stored
     * auth type.
     */
    public class LaunchAuthActivityState extends StatefulSubscriptionActivity.State {
        public int authType;

        public LaunchAuthActivityState() {
            super();
        }

        @Override
        public void doAction() {}

        @Override
        public void hide() {}

        @Override
        public String name() {
            return "LaunchAuthActivityState";
        }

        @Override
        public boolean isModal() {
            return true;
        }

        @Override
        public void show() {
            AuthProcessor processor = LoginSubscription.this.authProcessor();
            // Without a processor the request cannot be answered, so it becomes an internal auth
            // error.
            if (processor == null) {
                LoginSubscription.this.getLogger().err("Auth processor is null. Can't process authentication with type=" + authType);
                LoginSubscription.this.startAuthError(new ErrorInfo(ResourceStrings.get(R.string.AUTH_ERROR), "auth:internal error"));
                return;
            }
            Activity activity = LoginSubscription.this.activity();
            // Nothing opens while the login options screen is on top.
            if (activity instanceof LoginOptionsActivity) {
                return;
            }
            // SECOND_FACTOR_SELECTION comes from onSecondFactorSelection and opens dialog 126 with the list of
            // second factors. AuthErrorState removes the same dialog id on error.
            if (authType == AuthTypes.SECOND_FACTOR_SELECTION) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("cylerel.auth.second_factor.list", new ArrayList<>(processor.secondFactors()));
                activity.showDialog(126, bundle);
            } else if (activity instanceof AuthActivity) {
                // An auth screen already showing the same type starts a new challenge in place; a
                // different type, or a missing intent, closes it and opens a fresh one.
                Intent intent = activity.getIntent();
                int previousType = 0;
                if (intent != null) {
                    previousType = intent.getIntExtra("cylerel.form.login.authenticationType", 0);
                }
                if (intent != null && previousType == authType) {
                    ((AuthActivity) activity).initChallenge();
                } else {
                    LoginSubscription.this.getLogger()
                            .log("LaunchAuthActivityState#show() current auth type - " + authType + ", old auth type - " + previousType);
                    activity.finish();
                    launchAuthActivity(activity, processor);
                }
            } else {
                launchAuthActivity(activity, processor);
            }
        }

        public void start(int type) {
            authType = type;
            start();
        }

        /**
         * Builds the AuthActivity intent with the type, the back behaviour, the DSA ads flag, a
         * change-device flag when more than one second factor exists, and for TWO_FACTOR whether
         * the description is shortened.
         */
        public final void launchAuthActivity(Activity activity, AuthProcessor processor) {
            try {
                int type = authType;
                // The shown count grows only while it is at most 3, so it stops at 4; once above 3
                // the description is shortened. Example: a count of 3 becomes 4, and this launch
                // already gets reduce.bingo.description set to true.
                if (type == AuthTypes.TWO_FACTOR && AppSettings.INSTANCE.bingoShownCount() <= 3) {
                    AppSettings settings = AppSettings.INSTANCE;
                    settings.setBingoShownCount(settings.bingoShownCount() + 1);
                }
                // Back cancels the auth unless the screen was opened from the IbKey landing
                // screen; fromLogin is true from that landing screen or from a main login screen.
                boolean cancelAuthOnBack = !(activity instanceof IbKeyLandingActivity);
                boolean fromLogin = !cancelAuthOnBack || activity instanceof BaseMainLoginActivity;
                // The intent targets the app package through a package context; if that package is
                // not found the exception is logged and nothing opens.
                Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.APP_PACKAGE, 0), AuthActivity.class);
                intent.putExtra("cylerel.form.login.authenticationType", authType);
                intent.putExtra("cylerel.form.login.fromLogin", fromLogin);
                intent.putExtra("cylerel.form.login.cancelAuthOnBack", cancelAuthOnBack);
                intent.putExtra("show.dsa.ads", ADsaManager.showAds());
                List list = processor.secondFactors();
                if (!LogUtils.isNullOrEmpty(list) && list.size() > 1) {
                    intent.putExtra("cylerel.auth.second_factor.change_device", true);
                }
                if (authType == AuthTypes.TWO_FACTOR) {
                    intent.putExtra("reduce.bingo.description", AppSettings.INSTANCE.bingoShownCount() > 3);
                }
                activity.startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                LoginSubscription.this.getLogger().err(e);
            }
        }
    }

    /**
     * Has no screen work of its own; being active and holding the auth type is what
     * onTwoFactorClicked and canStartLogin look at.
     */
    public class LandingState extends StatefulSubscriptionActivity.State {
        public volatile int authType;

        public LandingState() {
            super();
        }

        @Override
        public void doAction() {}

        @Override
        public void hide() {}

        @Override
        public String name() {
            return "LandingState";
        }

        @Override
        public void show() {}

        /**
         * Keeps the auth type from the previous landing.
         */
        public void startLanding() {
            start();
        }

        public void startLanding(int type) {
            authType = type;
            start();
        }
    }

    /**
     * Shows login progress either in the screen's own progress bar or in a dialog, with an
     * optional countdown message.
     */
    public class ProgressDialogState extends StatefulSubscriptionActivity.State {
        public ProgressView progressView;
        /**
         * Kept within 0 to 100; addLoginProgress raises it, resetProgress and a new countdown set
         * it back to 0.
         */
        public int progress;
        public String message;
        public String alternativeMessage;
        public Timer countdownTimer;
        public boolean linksEnabled;
        public boolean languagesLoaded;
        public boolean showRequired;
        /**
         * What to post to the worker when the columns download completes; null makes completion do
         * nothing.
         */
        public Runnable columnsReadyAction;
        /**
         * -1 means no countdown; otherwise the deadline in epoch milliseconds, while messageTime
         * holds when the message was set.
         */
        public long deadline = -1L;
        public long messageTime = -1L;
        public final Runnable updateRunnable;

        public ProgressDialogState() {
            super();
            updateRunnable = () -> updateProgressText();
        }

        /**
         * Only the active progress state asks to be shown again; showRequired makes the next
         * updateState treat it as modal.
         */
        public final void onLanguagesLoaded() {
            if (this == LoginSubscription.this.activeState()) {
                showRequired = true;
                LoginSubscription.this.updateState();
            }
        }

        /**
         * Runs on the worker. Showing resets progress only when the state was not already current,
         * so a visible progress keeps its value; hiding resets when asked, then finishes the
         * state.
         */
        public final void applyVisibility(boolean visible, boolean reset) {
            if (visible) {
                if (reset && LoginSubscription.this.currentState() != this) {
                    resetProgress();
                }
                makeCurrent();
            } else {
                if (reset) {
                    resetProgress();
                }
                finish();
            }
            LoginSubscription.this.updateState();
        }

        /**
         * The migration starts only while this state is current; its constructor receives the step
         * to run when it completes.
         */
        public final void migrateApplicantPaperSettingsIfNeeded(Runnable onDone) {
            if (LoginSubscription.this.currentState() == this) {
                new ConfigMigrationState(onDone);
            } else {
                LoginSubscription.this.getLogger()
                        .err("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Posts the stored action to the worker; with no action the download just ends and metrics
         * are not updated.
         */
        public final void onColumnsDownloaded() {
            if (columnsReadyAction == null) {
                return;
            }
            StartupMetrics.instance().onColumnsDownloaded();
            AppThreads.postToWorker(columnsReadyAction);
        }

        /**
         * Back to the connecting message, with no alternative text and no countdown.
         */
        public final void resetProgress() {
            message = ResourceStrings.get(R.string.CONNECTING);
            alternativeMessage = null;
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            deadline = -1L;
            progress = 0;
        }

        public void setMessage(String text) {
            showCountdown(text, null, -1L);
        }

        /**
         * Only a change counts. With language selection on, the state becomes modal only after the
         * languages load or fail; otherwise right away. Example: enabling links that are already
         * enabled does nothing except clear showRequired.
         */
        public void setLinksEnabled(boolean enabled) {
            boolean changed;
            if (linksEnabled != enabled) {
                changed = true;
            } else {
                changed = false;
            }
            showRequired = changed;
            if (changed) {
                linksEnabled = enabled;
                Runnable onLoaded = () -> onLanguagesLoaded();
                if (ControlFlags.useLanguageSelection()) {
                    showRequired = false;
                    LanguageManager.getInstance().loadLanguages(new LanguagesCallback() {
                        @Override
                        public void onFailed(String error) {
                            languagesLoaded = false;
                            onLoaded.run();
                        }

                        @Override
                        public void onCancelled() {
                            languagesLoaded = false;
                            onLoaded.run();
                        }

                        @Override
                        public void onResult(Object result) {
                            onLanguages((String) result);
                        }

                        public void onLanguages(String languages) {
                            languagesLoaded = true;
                            onLoaded.run();
                        }
                    });
                } else {
                    onLoaded.run();
                }
            }
        }

        /**
         * Makes the state current, with a warning, when another state is current, before showing
         * it.
         */
        public final void setupAndShowLoading() {
            StatefulSubscriptionActivity.State state = LoginSubscription.this.currentState();
            if (state != this) {
                LoginSubscription.this.getLogger().warning("ProgressDialogState.setupAndShowLoading since current=" + state);
                makeCurrent();
            }
            setVisible(true);
        }

        public final void showProgress(boolean update) {
            if (progressView != null) {
                if (update) {
                    updateProgressText();
                }
                progressView.show();
            }
            LoginSubscription.this.getLogger().log("Show login progress dialog");
        }

        public void setVisible(boolean visible) {
            setVisible(visible, true);
        }

        /**
         * Applied later on the worker, not on the calling thread.
         */
        public void setVisible(boolean visible, boolean reset) {
            AppThreads.postToWorker(() -> applyVisibility(visible, reset));
        }

        public final void postUpdate() {
            LoginSubscription.this.postToUi(updateRunnable);
        }

        @Override
        public void reset() {
            progressView = null;
        }

        @Override
        public void doAction() {}

        /**
         * Expects onPrepare to have created the view; reset sets it back to null.
         */
        @Override
        public void hide() {
            progressView.hide();
        }

        @Override
        public String name() {
            return "LoginSubscription.ProgressDialogState";
        }

        /**
         * Modal only when setLinksEnabled or onLanguagesLoaded asked for a new view; onPrepare
         * clears that request while building the view with the current links setting.
         */
        @Override
        public boolean isModal() {
            return showRequired;
        }

        @Override
        public void onPrepare() {
            showRequired = false;
            progressView = new ProgressView(linksEnabled);
        }

        @Override
        public void show() {
            showProgress(true);
        }

        /**
         * Ignored unless this state is current. A value of 0 adds the increment; any other value
         * is a floor that never lowers progress. The result is capped at 100. Example: progress
         * 95, value 0, increment 30 gives 100; progress 60, value 50 stays 60.
         */
        public void addLoginProgress(int value, int increment) {
            StatefulSubscriptionActivity.State state = LoginSubscription.this.currentState();
            if (state != this) {
                LoginSubscription.this.getLogger().warning("ProgressDialogState.addLoginProgress skipped, curent=" + state);
                return;
            }
            if (value == 0) {
                value = progress + increment;
            } else {
                int current = progress;
                if (current > value) {
                    value = current;
                }
            }
            progress = value > 100 ? 100 : value;
            postUpdate();
        }

        /**
         * Replaces any running countdown. Without a deadline it only sets the message; with one,
         * progress starts at 0 and the text is refreshed every second, first after one second.
         */
        public void showCountdown(String text, String alternativeText, long until) {
            Timer timer = countdownTimer;
            if (timer != null) {
                timer.cancel();
            }
            message = text;
            alternativeMessage = alternativeText;
            deadline = until;
            messageTime = System.currentTimeMillis();
            postUpdate();
            if (until != -1L) {
                progress = 0;
                (countdownTimer = new Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ProgressDialogState.this.postUpdate();
                    }
                }, 1000L, 1000L);
            }
        }

        /**
         * Builds the text shown now. With a countdown the alternative text shows for the first 3
         * seconds, then the message gets the seconds left substituted in. Example: a deadline 30 s
         * ahead shows the alternative at 1 s and the message with 25 at 5 s.
         */
        public final void updateProgressText() {
            if (progressView != null) {
                String text = message;
                if (deadline != -1L) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long secondsLeft = (deadline - currentTimeMillis) / 1000L;
                    String alternative;
                    // the alternative text is shown for the first 3 seconds
                    if (currentTimeMillis - messageTime < 3000L && (alternative = alternativeMessage) != null) {
                        text = alternative;
                    } else {
                        // Past the deadline the timer stops and 0 is shown.
                        if (secondsLeft < 0L) {
                            Timer timer = countdownTimer;
                            if (timer != null) {
                                timer.cancel();
                            }
                            secondsLeft = 0L;
                        }
                        text = Texts.substitute(text, String.valueOf(secondsLeft));
                    }
                }
                progressView.update(text, progress);
            }
        }

        /**
         * Runs only while this state is current. The request is sent even with a null action; a
         * failed request or an unparsable reply still completes, so the login goes on either way.
         */
        public void downloadColumnsDescriptorIfNeeded(Runnable onReady) {
            LogSink logger = LoginSubscription.this.getLogger();
            if (LoginSubscription.this.currentState() == this) {
                columnsReadyAction = onReady;
                LoginSubscription.this.updateState();
                WebDrivenRequest request = WebDrivenRequest.create(null, new ColumnsDescriptor().toString(), WebDrivenCommand.Type.COLUMN.type(),
                        false);
                if (columnsReadyAction != null) {
                    StartupMetrics.instance().onColumnsDownloadStarted();
                }
                Control.getInstance().sendWebDrivenRequest(request, new JsonCallback() {
                    @Override
                    public void onFailed(String error) {
                        logger.err("ProgressDialogState.downloadColumnsDescriptor failed:" + error);
                        ProgressDialogState.this.onColumnsDownloaded();
                    }

                    @Override
                    public void onJson(JSONObject object, ResponseHeader header) {
                        logger.log("ProgressDialogState.downloadColumnsDescriptor.processJson: " + object);
                        try {
                            ColumnsDescriptor.parse(object);
                        } catch (Exception e) {
                            logger.err("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + object,
                                    e);
                        }
                        ProgressDialogState.this.onColumnsDownloaded();
                    }
                });
            } else {
                logger.err("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * The downloader starts loading in its constructor, so creating it is enough.
         */
        public final void downloadIconForWhiteLabeledBuildIfNeeded() {
            if (LoginSubscription.this.currentState() == this) {
                new WhiteLabelIconDownloader();
            } else {
                LoginSubscription.this.getLogger()
                        .err("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Wraps either the screen's own progress bar or a progress dialog; at most one of the two
         * is set, and with neither every call does nothing.
         */
        public class ProgressView {
            public TextProgressBar progressBar;
            public BaseProgressDialog dialog;

            /**
             * With no bound activity or no glass progress bar a dialog is created, which is itself
             * null when no activity is bound.
             */
            public ProgressView(boolean withLinks) {
                Activity activity = LoginSubscription.this.activity();
                // the dialog is used only when the screen has no progress bar of its own
                if ((progressBar = (TextProgressBar) (activity == null ? null
                        : activity.findViewById(R.id.glass_progress_bar))) == null) {
                    dialog = createDialog(withLinks);
                }
            }

            /**
             * A plain progress dialog is used while the languages are not loaded and either
             * language selection is on or links are off; otherwise the dialog with links.
             * Cancelling cancels the login.
             */
            public final BaseProgressDialog createDialog(boolean withLinks) {
                Activity activity = LoginSubscription.this.activity();
                BaseProgressDialog result;
                if (activity != null) {
                    ProgressDialog.Listener listener = new ProgressDialog.Listener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            LoginSubscription.this.cancelLogin(activity);
                        }

                        @Override
                        public void onLinkClicked(DialogInterface dialogInterface, String url) {
                            // A clicked link becomes an in-app web app for ssoState to open after
                            // logout, and the dialog is then cancelled.
                            ssoState.setOptions(new WebAppOptions().setUrl(url).setExternal(false));
                            dialogInterface.cancel();
                        }
                    };
                    result = !languagesLoaded && (ControlFlags.useLanguageSelection() || !withLinks)
                            ? new BaseProgressDialog(activity, message, true, true, R.string.CANCEL, listener)
                            : new ProgressDialog(activity, message, true, true, R.string.CANCEL, listener);
                } else {
                    result = null;
                }
                return result;
            }

            /**
             * Releases what it hid, so a second call does nothing.
             */
            public void hide() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    LoginSubscription.this.getLogger().log("Hide login progress dialog");
                } else if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    progressBar = null;
                    LoginSubscription.this.getLogger().log("Hide login progress bar");
                }
            }

            public void update(String text, int value) {
                if (dialog != null) {
                    dialog.setMessage(text);
                    dialog.setProgressValue(value);
                } else if (progressBar != null) {
                    progressBar.setText(text);
                    progressBar.setProgress(value);
                }
            }

            public void show() {
                if (dialog != null) {
                    dialog.show();
                } else if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Asks the competition question: no logs out with COMPETITION, yes restarts the cloud timer
     * stopped by onCompetition and confirms to the session.
     */
    public class CompetitionState extends StatefulSubscriptionActivity.QuestionState {
        public CompetitionState() {
            super();
        }

        @Override
        public void onNo() {
            LogoutHelper.logout(LogoutReason.COMPETITION);
        }

        @Override
        public void onYes() {
            Control.getInstance().getCloudState().getTimer().restart();
            AccountSession.getInstance().onCompetitionConfirmed();
        }

        public void ask(String question) {
            showQuestion(question);
        }

        @Override
        public String name() {
            return "CompetitionState";
        }
    }

    /**
     * Exports the watchlist, then finishes and refreshes the screen; a finish that returns true
     * also logs out.
     */
    public class SyncWatchListState extends StatefulSubscriptionActivity.AsyncState {
        public final Runnable finishAction = new Runnable() {
            @Override
            public void run() {
                SyncWatchListState.this.finish();
                LoginSubscription.this.updateState();
            }
        };

        public SyncWatchListState() {
            super(true, new Runnable() {
                @Override
                public void run() {
                    LoginSubscription.this.syncWatchListState.onExportFinished();
                }
            });
        }

        /**
         * Success and failure both end in onExportFinished, so the state finishes whether or not
         * the export worked.
         */
        @Override
        public void doAction() {
            super.doAction();
            WatchlistExporter.export(false, new WatchlistExporter.Listener() {
                @Override
                public void onSuccess() {
                    SyncWatchListState.this.onExportFinished();
                }

                @Override
                public void onFailure() {
                    SyncWatchListState.this.onExportFinished();
                }
            });
        }

        @Override
        public String name() {
            return "SyncWatchListState";
        }

        /**
         * Returns without doing anything when there is no worker thread.
         */
        public final void onExportFinished() {
            if (AppThreads.worker() == null) {
                return;
            }
            // When finish reports true the export ends with a logout; either way finishAction runs
            // on the worker to finish the state and refresh the screen.
            if (finish()) {
                LogoutHelper.logout(LogoutReason.LOGOUT);
                LoginSubscription.this.getLogger().log("WatchList Export finished with logout.");
            } else {
                LoginSubscription.this.getLogger().log("WatchList Export finished without logout.");
            }
            AppThreads.postToWorker(finishAction);
        }
    }

    /**
     * Shows a login error code that needs a dialog as a bottom sheet, or as a toast when the
     * screen cannot host one.
     */
    public class BottomSheetErrorState extends StatefulSubscriptionActivity.DialogState {
        public LoginErrorCodes reason;
        public final DialogInterface.OnDismissListener dismissListener;

        public BottomSheetErrorState() {
            super(false);
            dismissListener = dialog -> onDismissed(dialog);
        }

        @Override
        public String name() {
            return "BottomSheetErrorState";
        }

        @Override
        public boolean isModal() {
            return true;
        }

        @Override
        public void show() {
            showSheet();
        }

        @Override
        public void actionImpl() {
            showSheet();
        }

        /**
         * When the sheet is dismissed on a screen that is still alive, this state is set as the
         * current state again.
         */
        public final void onDismissed(DialogInterface dialog) {
            Activity ownerActivity = ((BottomSheetDialog) dialog).getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isDestroyed()) {
                LoginSubscription.this.setState(this);
            }
        }

        /**
         * Nothing shows without a reason, and nothing shows when no activity is bound.
         */
        public final void showSheet() {
            if (reason == null) {
                LoginSubscription.this.getLogger().err("BottomSheetState.actionImpl failed: NO reason defined.");
                return;
            }
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof FragmentActivity) {
                UnsupportedAccountBottomSheetDialog.showDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                        reason.title(), reason.message()).setDismissListener(dismissListener);
            } else if (activity != null) {
                LoginSubscription.this.getLogger().err("BottomSheetState_2_null_activity");
                Toast.makeText(activity, reason.message(), 1).show();
            }
        }
    }

    /**
     * Shows a login error picked by onLoginError; some errors lead to a question or a new login
     * instead of a message.
     */
    public class AuthErrorState extends StatefulSubscriptionActivity.ActivityState {
        public boolean allowRetry;
        public ErrorInfo error;

        public AuthErrorState() {
            super();
        }

        /**
         * Missing or non-showable errors skip the base show.
         */
        @Override
        public void show() {
            ErrorInfo current = error;
            if (current != null && current.isShowable()) {
                super.show();
            }
        }

        @Override
        public void actionImpl() {
            ErrorInfo current = error;
            if (current != null && current.isShowable()) {
                // Errors mentioning Locked Out show a generic failure text instead of the server
                // message.
                String message = !error.message().contains("Locked Out") ? error.message() : ResourceStrings.get(R.string.LOGIN_FAILED_1);
                ErrorInfo shown = error;
                // SSL_REQUIRED and RETRY_LOGIN are matched by identity with the error object. A
                // retry logs out and logs in again with the stored credentials in FRESH mode;
                // other errors show the invalid-login message, whose action tells an AuthActivity
                // on top about the failure.
                if (shown == LoginErrorCodes.SSL_REQUIRED) {
                    useSslState.askUseSsl();
                } else if (shown == LoginErrorCodes.RETRY_LOGIN) {
                    LogoutHelper.logout(LogoutReason.RETRY);
                    AccountSession.getInstance().applyLogin(loginCredentials, ConnectMode.FRESH);
                } else {
                    invalidLoginState.setError(error);
                    invalidLoginState.showError(message, new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity activity;
                            if (LoginSubscription.this.activity() instanceof AuthActivity) {
                                activity = (AuthActivity) LoginSubscription.this.activity();
                            } else {
                                activity = null;
                            }
                            if (activity != null) {
                                activity.authenticationError(allowRetry);
                            }
                        }
                    });
                }
            }
            // In every case the second-factor list dialog 126 opened by LaunchAuthActivityState is
            // removed on the UI thread.
            LoginSubscription.this.postToUi(new Runnable() {
                @Override
                public void run() {
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        activity.removeDialog(126);
                    }
                }
            });
        }

        @Override
        public void showImpl(Activity activity) {
            AuthActivity authActivity;
            if (activity instanceof AuthActivity) {
                authActivity = (AuthActivity) LoginSubscription.this.activity();
            } else {
                authActivity = null;
            }
            if (authActivity != null) {
                authActivity.authenticationError(allowRetry);
            }
        }

        /**
         * Runs on the worker through onError: the retry flag and error are stored before the state
         * becomes current and its action runs.
         */
        public final void activate(boolean retry, ErrorInfo errorInfo) {
            allowRetry = retry;
            error = errorInfo;
            makeCurrent();
            doAction();
            LoginSubscription.this.updateState();
        }

        public void onError(ErrorInfo errorInfo, boolean retry) {
            AppThreads.postToWorker(() -> activate(retry, errorInfo));
        }
    }

    /**
     * Shows the upgrade message; its buttons either upgrade and exit, or go on according to the
     * upgrade type.
     */
    public class UpgradeState extends StatefulSubscriptionActivity.MessageDialogState {
        public LoginInfo info;
        public Runnable upgradeAction = new Runnable() {
            @Override
            public void run() {
                UpgradeState.this.dismissAction().run();
                LoginSubscription.this.upgradeAndExit(UpgradeState.this.getInfo().upgradeUrl());
            }
        };
        /**
         * Later continues the login for n and exits for f; any other type only closes the dialog.
         */
        public Runnable laterAction = new Runnable() {
            @Override
            public void run() {
                UpgradeState.this.dismissAction().run();
                String upgradeType = UpgradeState.this.getInfo().upgradeType();
                if ("n".equals(upgradeType)) {
                    LoginSubscription.this.continueLogin();
                } else if ("f".equals(upgradeType)) {
                    LoginSubscription.this.getLogger().log("forced upgrade", true);
                    LoginSubscription.this.justExit();
                }
            }
        };

        public UpgradeState() {
            super();
        }

        public void showUpgrade(String message, LoginInfo loginInfo) {
            setInfo(loginInfo);
            showMessage(message);
        }

        @Override
        public String name() {
            return "UpgradeState";
        }

        @Override
        public Dialog createDialog() {
            Activity activity = LoginSubscription.this.activity();
            Dialog dialog;
            if (activity != null) {
                // Without a URL there is one button, which runs laterAction; with one, Upgrade is
                // offered next to Remind later for n or Quit otherwise.
                if (StringUtils.isBlank(getInfo().upgradeUrl())) {
                    dialog = BaseUIUtil.createMessageDialog(activity, message(), laterAction);
                } else {
                    int laterButton = "n".equals(getInfo().upgradeType()) ? R.string.REMIND_LATER : R.string.QUIT;
                    dialog = BaseUIUtil.createQuestionDialog(activity, message(), R.string.UPGRADE, laterButton, upgradeAction, laterAction);
                }
            } else {
                dialog = null;
            }
            return dialog;
        }

        public LoginInfo getInfo() {
            return info;
        }

        public void setInfo(LoginInfo loginInfo) {
            info = loginInfo;
        }
    }

    /**
     * Lets the user pick a permanent token to authenticate with, then resumes the login with the
     * selection.
     */
    public class AuthWithPermanentTokenState extends StatefulSubscriptionActivity.ActivityState {
        public PermanentToken token;

        public AuthWithPermanentTokenState() {
            super();
        }

        @Override
        public void doAction() {}

        @Override
        public void hide() {}

        @Override
        public String name() {
            return "AuthWithPermanentTokenState";
        }

        @Override
        public void showImpl(Activity activity) {
            LoadedTokenDataList tokens = controller.loadedTokens();
            LogSink logger = LoginSubscription.this.getLogger();
            logger.log("AuthWithPermanentTokenState.showImpl() activity=" + activity);
            // Without a fragment manager no dialog can show, so the fallback tokens are copied
            // into a new list and selected directly.
            if ((activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportFragmentManager()
                    : null) == null) {
                logger.err("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                LoadedTokenDataList fallback = new LoadedTokenDataList();
                TokenCopier.copyFallbackTokens(tokens, fallback);
                onTokenSelected(token.selectTokens(fallback));
                return;
            }
            // The dialog works on a copy, so the loaded tokens are left as they are.
            LoadedTokenDataList copy = tokens.copy();
            TokenAuthDialog dialog = new TokenAuthDialog(copy, (FragmentActivity) activity) {
                @Override
                public void onCredentials(LoginCredentials credentials) {
                    Control.getInstance().getCloudState().getTimer().restart();
                    LoadedTokenDataList selected;
                    // Empty credentials or an empty token list select an empty list, which is
                    // logged as having no fallback.
                    if (!LoginCredentials.isEmpty(credentials) && !credentials.tokens().isEmpty()) {
                        selected = credentials.tokens();
                    } else {
                        selected = new LoadedTokenDataList();
                    }
                    if (selected.isEmpty()) {
                        logger.err("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                    }
                    AuthWithPermanentTokenState state = AuthWithPermanentTokenState.this;
                    state.onTokenSelected(state.token.selectTokens(selected));
                }
            };
            ConnectionInfo info = token.authInfo();
            dialog.setTitle(info.title());
            dialog.setUserName(info.userName());
            dialog.setDescription(info.description());
            controller.showTokenAuth(dialog);
        }

        /**
         * Restarts the cloud timer stopped in onPermanentTokenReceived and finishes; only a
         * successful selection brings the loading progress back.
         */
        public final void onTokenSelected(boolean selected) {
            Control.getInstance().getCloudState().getTimer().restart();
            finish();
            LoginSubscription.this.getLogger().log("AuthWithPermanentTokenState.done->tokenSelected=" + selected);
            if (selected) {
                progressDialogState.setupAndShowLoading();
            }
        }

        /**
         * The token is stored before start, so showImpl can read it.
         */
        public void request(PermanentToken permanentToken) {
            token = permanentToken;
            start();
        }
    }

    /**
     * Shows invalid-login errors as a tooltip on main login screens, as a dialog elsewhere, or
     * through the impact login screen in startup mode.
     */
    public class InvalidLoginState extends StatefulSubscriptionActivity.TooltipDialogState {
        public InvalidLoginState() {
            super();
        }

        @Override
        public Tooltip createTooltip() {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseMainLoginActivity) {
                return ((BaseMainLoginActivity) activity).createProdPaperInvalidLoginTooltip(getAction());
            }
            return null;
        }

        @Override
        public boolean showInStartupMode(AppStartupParamsMgr.StartupMode mode) {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof ImpactLoginActivity) {
                ((ImpactLoginActivity) activity).showLoginErrorInAppStartupMode(message(), getError(), mode);
                return true;
            }
            return false;
        }

        @Override
        public void showTooltip(Tooltip tooltip) {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseMainLoginActivity) {
                ((BaseMainLoginActivity) activity).showProdPaperInvalidLoginTooltip(tooltip);
            }
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return new InvalidLoginDialog(activity);
        }
    }

    /**
     * Asks whether to switch to SSL; yes reconnects over SSL, no does nothing.
     */
    public final class UseSslState extends StatefulSubscriptionActivity.QuestionState {
        public UseSslState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        public void onNo() {}

        /**
         * Saves the SSL setting, points the gateway at the SSL host for the current connect mode,
         * closes an AuthActivity on top, logs out with USE_SSL and logs in again with the same
         * credentials and mode.
         */
        @Override
        public void onYes() {
            LoginSubscription.this.getLogger().log("useSsl confirmed");
            AppSettings.INSTANCE.setUseSsl(true);
            AccountSession session = AccountSession.getInstance();
            ConnectParams params = session.connectParams(connectMode);
            Control.getInstance().setGatewayHost(AppSettings.INSTANCE.sslHostPort(params.hostPort()));
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }
            LogoutHelper.logout(LogoutReason.USE_SSL);
            session.applyLogin(loginCredentials, connectMode);
        }

        public void askUseSsl() {
            showQuestion(ResourceStrings.get(R.string.USE_SSL_CONFIRM));
        }
    }

    /**
     * Parses the impact user information reply, stores it in Control and refreshes the impact
     * state of the screen.
     */
    public class ImpactUserInfoCallback implements ResultCallback {
        public ImpactUserInfoCallback() {}

        @Override
        public void onFailure(String error) {
            LoginSubscription.this.getLogger().err("Impact User Information request failed: " + error);
        }

        @Override
        public void onSuccess(Object result) {
            onResponse((String) result);
        }

        public void onResponse(String response) {
            try {
                ImpactUserInfo info = new ImpactUserInfo(response);
                Control.getInstance().setImpactUserInfo(info);
                // The full reply is logged only with extended logging; otherwise just two of its
                // fields.
                if (AuthFlags.extendedLogging()) {
                    LoginSubscription.this.getLogger().log("Impact user information response: " + response);
                } else {
                    LoginSubscription.this.getLogger()
                            .log("Impact user information response: canFinishApplication = " + info.canFinishApplication() + ", region = "
                            + info.region());
                }
                // The refresh runs on the platform thread and only touches a resumed BaseActivity.
                BaseTwsPlatform.post(() -> refreshImpactState());
            } catch (JSONException e) {
                LoginSubscription.this.getLogger().err("Impact user information parsing failed, unparsed json: " + response, e);
            }
        }

        public final void refreshImpactState() {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (baseActivity.states().isResumed()) {
                    baseActivity.baseLogic().updateImpactState();
                }
            }
        }
    }

    /**
     * Downloads the white-label logo, only in white-labeled builds without a cached logo.
     */
    public class WhiteLabelIconDownloader {
        public WhiteLabelIconDownloader() {
            load();
        }

        public void load() {
            String url;
            if (Control.isWhiteLabeled() && !Control.isWhiteLabelLogoCached()) {
                url = Control.getInstance().whiteLabelLogoUrl();
            } else {
                url = null;
            }
            if (StringUtils.isNotBlank(url)) {
                StartupMetrics.instance().onLogoLoadStarted();
                String logoUrl = url;
                // The download runs on its own named thread; the decoded bitmap goes to the
                // account session.
                new NamedThread("Whitelabeled logo loader") {
                    @Override
                    public void execute() {
                        LoginSubscription.this.getLogger().log("Loading white labeled logo...", true);
                        LogoDownloader.download(null, logoUrl, new HttpLoader.Callback() {
                            @Override
                            public void onLoaded(byte[] data, String type, String error) {
                                if (data != null && data.length > 0) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        AccountSession.getInstance().setWhiteLabelLogo(bitmap);
                                    } catch (Exception e) {
                                        LoginSubscription.this.getLogger().err("Can't create Logo Icon", e);
                                    }
                                }
                                // Recorded for every result, including empty or failed downloads,
                                // so the metrics always see the load end.
                                StartupMetrics.instance().onLogoLoaded();
                            }
                        });
                    }
                }.start();
            }
        }
    }
}
