package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectMode;

import control.Control;

import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;

import login.LoginCredentials;

import util.StringUtils;

/**
 * DRAFT (03-login): the app's session client, the concrete BaseClient. TwsApp.onCreate calls
 * init(), which creates the one instance (BaseClient's constructor registers it as
 * BaseClient.getInstance()). It owns the LoginSubscription that runs log in / log out and answers
 * the session questions of the screens. Waits for BaseClient (04), Control (02), LoginSubscription.
 *
 * Still to write once those compile (callers in brackets): loginHandler() [IbKeyLanding*:
 * loginTracker(), isRememberMeIntroDisplayed(), setShowMenuBack(), setRecurringInvestmentsOrderAds(),
 * onB2fRoClick()], getAccountState() [hasSession, getSessionTokenType, hasStoredTokens, clear],
 * getServerState() [loginCredentials()], getAuthManager() [sendB2fReadOnly, clear],
 * getTradingSession() [logout], getTokenStore()/getLoginStore() [clear], getSender() [FyiListSubscription],
 * loadTokens(mode), loadedTokens(), getAvailableTokens(), showTokenAuth(dialog), setLoginFeatures(..),
 * redirect(hostPort), isRedirecting(), isAuthRunning(), connectParams(), session(), disconnect(LogoutOptions),
 * closeSession(), upgrade(), update(), needsDataAvailabilityCheck(), onCompetitionConfirmed(),
 * canOpenDestination(), and BaseClient's abstract performLogin/connectWithCallback/getConnectionState.
 */
public class AccountSession extends BaseClient {

    private static volatile AccountSession s_instance;

    public final LoginSubscription loginSubscription;
    private Bitmap m_whiteLabelLogo;
    private String m_upgradeUrl;
    private String m_lastUserName;
    private long m_lastLoginTime;
    private boolean m_fullAccessLogin;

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
        loginSubscription = new LoginSubscription(this);
    }

    // ---- the login subscription

    public LoginSubscription getLoginSubscription() {
        return loginSubscription;
    }

    public LoginSubscription getMainSubscription() {
        return loginSubscription;
    }

    public AsyncHost getHost() {
        return loginSubscription;
    }

    public void initForActivity(Activity activity) {
        loginSubscription.bind(activity);
    }

    /** Starts a login with the credentials, in the given connect mode. */
    public void applyLogin(LoginCredentials credentials, ConnectMode mode) {
        m_lastUserName = credentials != null ? credentials.getUserName() : null;
        m_lastLoginTime = System.currentTimeMillis();
        Control.getInstance().login(credentials, mode);
    }

    // ---- simple session facts

    public String lastUserName() {
        return m_lastUserName;
    }

    public String currentUserName() {
        LoginCredentials c = loginSubscription.getLoginCredentials();
        return c != null ? c.getUserName() : m_lastUserName;
    }

    public long lastLoginTime() {
        return m_lastLoginTime;
    }

    public boolean isFullAccessLogin() {
        return m_fullAccessLogin;
    }

    public void setFullAccessLogin(boolean fullAccess) {
        m_fullAccessLogin = fullAccess;
    }

    public boolean isPaper() {
        return isPaperTrading();
    }

    public boolean isLive() {
        return isLoggedIn() && !isPaperTrading() && !isDemo();
    }

    public boolean isGuest() {
        return isDemo();
    }

    public boolean isOverviewMode() {
        return isReadOnly();
    }

    // ---- branding and upgrade

    public void setWhiteLabelLogo(Bitmap logo) {
        m_whiteLabelLogo = logo;
    }

    public Bitmap getCompanyLogo() {
        return m_whiteLabelLogo;
    }

    public void setUpgradeUrl(String url) {
        m_upgradeUrl = url;
    }

    /** Opens a link: in the app's browser screen when inApp, else in the system browser. */
    public void openUrl(String url, boolean inApp) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Activity top = loginSubscription.activity();
        Context context = top != null ? top : BaseTwsPlatform.s_app;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (top == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- BaseClient

    @Override
    public Context getAppContext() {
        return BaseTwsPlatform.s_app;
    }

    @Override
    public boolean hasExistingLogin() {
        return loginSubscription.getLoginCredentials() != null;
    }

    @Override
    public boolean isBulletinCapable() {
        return true;
    }

    @Override
    public void onSessionReset() {
        m_fullAccessLogin = false;
    }
}
