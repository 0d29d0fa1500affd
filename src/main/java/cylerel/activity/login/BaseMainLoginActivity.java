/*
 * Drives the main login screen: on creation it either tears the app down when asked to shut down,
 * or runs startup steps, possibly a battery-optimization prompt, and then onCreateGuardedInt. That
 * method launches a stored start intent or the key startup handler, and falls back to automatic
 * login when neither launched anything. Login attempts, whether from the paid-login click or with
 * tokens already held by the account session, pass a one-second throttle and a login-screen check
 * before credentials are validated and stored. m_doNotTryAuthenticate is read once from the start
 * intent, kept across recreation through saved state, and decides whether a logout that keeps
 * tokens logs in again. The maintenance banner is looked up in onCreateGuarded and filled by a
 * listener set on each resume.
 */
package cylerel.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.connection.auth2.LoadedTokenDataList;

import cylerel.activity.base.DescriptionProvider;
import cylerel.shared.ui.table.ListItemDecoration;
import cylerel.activity.ibkey.IbKeyFragmentController;
import cylerel.activity.image.BaseStartupActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigDialog;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.activity.login.BaseLoginActLogic;
import cylerel.shared.activity.login.LoginLifecycleManager;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.AutoLogoutMgr;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.WebAppOptions;

import java.util.ArrayList;
import java.util.List;

import login.LoginCredentials;

import app.login.AccountSession;
import app.login.LoginSubscription;
import app.login.TwsPlatform;

import resources.LayoutIds;

import push.IbPushServiceManager;

import la.ActivityDescription;
import screen.ActivityUtils;

import strings.ResourceStrings;

import util.ErrorInfo;
import util.StringUtils;

import utils.LogUtils;

public abstract class BaseMainLoginActivity<T extends BaseLoginActLogic> extends LoginAbstractActivity<T> implements DescriptionProvider, PageConfigProvider {

    /**
     * Set when an automatic login or a stored-token login has been started;
     * activityNotStartedLogin uses it to skip the soft-keyboard check.
     */
    protected boolean m_autoLoginInProgress;
    /**
     * Null until first decided; true makes the next logout-with-kept-tokens check skip login once,
     * after which it is reset to false.
     */
    private Boolean m_doNotTryAuthenticate;
    private TextView m_maintenanceLabel;
    private View m_maintenanceBanner;

    /**
     * Time in milliseconds of the last login attempt that passed the throttle in
     * blockedOrNotAllowed; the initial zero lets the first attempt through.
     */
    protected long m_lastBlockAttempt = 0L;

    private boolean getBooleanExtra(String argName) {
        return getIntent().getBooleanExtra(argName, false);
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() { return false; }

    @Override
    public boolean isFullAccessLogin() { return false; }

    public void clearPasswordIfNeeded()
    {
        // Acts only after a login has been started: it blanks the password, reloads the username
        // and clears the started flag, so a second error changes nothing more.
        final LoginSubscription sub = AccountSession.getInstance().getLoginSubscription();
        if (sub.isLoginStarted()) {
            editPassword().setText("");
            initUsername();
            sub.setLoginStarted(false);
        }
    }

    public void initToolbar(int toolbarResId) {
        cylerel.shared.ui.TwsToolbar toolbar = (cylerel.shared.ui.TwsToolbar) findViewById(toolbarResId);
        View backButton = toolbar.getNavigationView();
        if (backButton != null) {
            // With no welcome screen to return to, the back arrow is hidden instead of being wired
            // to onBackPressed.
            if (WelcomeActivity.shouldShowWelcome()) {
                backButton.setOnClickListener(v -> onBackPressed());
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Subclasses can override this method to support this functionality.
     */
    public void initUseSsl() { }

    public abstract TwsBottomSheetDialogFragment createMaintenanceBottomSheet();

    @Override
    public List<PageConfigContext> configItemsList() {
        // The first two entries turn the mode chooser off or on through the logic object, and the
        // third opens the paper trading help; the last argument of each is its key string.
        ArrayList<PageConfigContext> items = new ArrayList<>();

        items.add(new PageConfigContext(ResourceStrings.getString(R.string.LIVE_LOGIN),
                PageConfigContext.PageConfigType.ACTION,
                () -> m_logic.setModeChooserEnabled(false),
                null,
                "LIVE_LOGIN"));

        items.add(new PageConfigContext(ResourceStrings.getString(R.string.PAPER_LOGIN),
                PageConfigContext.PageConfigType.ACTION,
                () -> m_logic.setModeChooserEnabled(true),
                null,
                "PAPER_LOGIN"));

        items.add(new PageConfigContext(ResourceStrings.getString(R.string.PAPER_LOGIN_FAQ),
                PageConfigContext.PageConfigType.ACTION,
                () -> m_logic.showPaperTradingHelp(),
                null,
                "PAPER_LOGIN_FAQ"));

        return items;
    }

    public void checkLogoutWithKeepTokens() {
        LoginSubscription sub = AccountSession.getInstance().getLoginSubscription();
        // Does nothing unless a logout is in progress; the skip-login decision comes from the
        // start intent's no_auth extra the first time and is kept afterwards.
        if (sub.isLogoutInProgress()) {
            Intent startIntent =  null;
            Intent intent = getIntent();
            if (intent != null) {
                startIntent = intent.getParcelableExtra("cylerel.activity.login.startIntent");
            }

            if (m_doNotTryAuthenticate == null) {
                m_doNotTryAuthenticate = (null != startIntent) && startIntent.getBooleanExtra("cylerel.activity.login.no_auth", false);
            }
            LogUtils.logWithFlag(String.format("BaseMainLoginActivity.checkLogoutWithKeepTokens:%s",
                    m_doNotTryAuthenticate ? "do NOT login" : "login with available tokens"), true);
            // A skip covers one check only: the flag is reset so that a later check logs in with
            // the kept tokens.
            if (m_doNotTryAuthenticate) {
                m_doNotTryAuthenticate = false;
            }
            else {
                doLoginWithAvailableTokens();
            }

        }
    }

    public void doLoginWithAvailableTokens() {
        LoadedTokenDataList availableTokens = AccountSession.getInstance().getAvailableTokens();
        // With no stored tokens nothing happens and the auto-login flag keeps its previous value.
        if (!availableTokens.isEmpty()) {
            onPaidLoginClick(availableTokens);
            m_autoLoginInProgress = true;
        }
    }

    @Override
    public boolean isHandleStartupMode() { return false; }

    /**
     * Handles startup mode
     * @return true if work was done (i.e. activity was started)
     */
    public boolean handleStartupMode() {
        // Returns false when there is no startup mode or the session is already logged in.
        // Otherwise NO_LOGIN_REQUIRED proceeds in that mode, the drop-to-welcome mode restarts at
        // the welcome screen, and any other mode restarts this login activity only if the mode
        // asks for it and the intent's startup-mode name differs from the mode's name, so an
        // activity already restarted with that name is not restarted again.
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null && !AccountSession.getInstance().isLoggedIn()) {
            switch (mode.loginMode()) {
                case NO_LOGIN_REQUIRED:
                    mode.proceedInMode(this);
                    return true;

                case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                    BaseStartupActivity.finishAndStartWelcomeActivity(this);
                    return true;

                default:
                    if (mode.restartLoginActivity()) {
                        if (!StringUtils.equals(getIntent().getStringExtra("cylerel.startup-mode.name"), mode.name())) {
                            BaseStartupActivity.startLoginActivity(this, true);
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }

    @Override
    public boolean allowedToCreate(boolean recreate) {
        if (BaseUIUtil.s_simulateCollapseAll) {
            LogUtils.logError("not allowed to create - s_simulateCollapseAll on " + this);
        }
        // Creation is refused until the app is initialised, and for as long as the collapse
        // simulation flag is set.
        return TwsApp.isInitialized() && !BaseUIUtil.s_simulateCollapseAll;
    }

    @Override public boolean supportsTooltips() {return true;}

    @Override
    public ActivityDescription description() {
        return ActivityDescription.DEFAULT;
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList availableTokens) {
        // blockedOrNotAllowed runs first and records the attempt time when not throttled; the
        // click is dropped only when it is blocked and the token list is empty, so a token login
        // goes ahead even inside the throttle window.
        if (blockedOrNotAllowed() && StringUtils.isEmpty(availableTokens))
            return;

        doPaidLogin(availableTokens);
    }

    public void onLoginError(ErrorInfo error) {
        clearPasswordIfNeeded();
    }

    /** called from BaseMainLoginActivity.onCreateGuardedInt */
    public void activityNotStartedLogin(Bundle state) {
        // Runs only when neither a start intent nor the key startup handler launched anything; the
        // soft keyboard is checked only if no automatic login began.
        autoLogin(state);
        if (!m_autoLoginInProgress) {
            m_logic.checkSoftKeyboard();
        }
    }

    /**
     * Tries to log in automatically when the startup mode allows it.
     */
    public void autoLogin(Bundle state) {
        final Intent intent = getIntent();
        final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        // A null startup mode counts as allowing auto login. If tryAutoLogin starts nothing, a
        // fresh creation on the login screen whose intent carries the form.login.ro extra logs in
        // with stored tokens instead.
        if (mode == null || mode.autoLoginAllowed()) {
            if (BaseLoginActLogic.tryAutoLogin(state, AccountSession.getInstance().getLoginSubscription().isInLoginScreen(), intent)) {
                m_autoLoginInProgress = true;
            }
            else {
                final Bundle extras = intent.getExtras();
                if (AccountSession.getInstance().getLoginSubscription().isInLoginScreen() && (state == null)&&extras!=null) {
                    if (extras.containsKey("cylerel.form.login.ro")) {
                        doLoginWithAvailableTokens();
                    }
                }
            }
        }
    }

    public boolean blocked() {
        // Example: an attempt 400 ms after the last recorded one is blocked; one after 1000 ms or
        // more passes unless the states report a login in progress.
        return  ((System.currentTimeMillis() - m_lastBlockAttempt) < 1000L
                || (states().isInProgress()));
    }

    public boolean blockedOrNotAllowed() {
        if (blocked()) {
            LogUtils.logInfo("Too frequent attempt to login. Ignoring.");
            return true;
        }
        // The time is recorded before the login-screen check, so an attempt refused by that check
        // still opens a new one-second window.
        m_lastBlockAttempt = System.currentTimeMillis();
        if (!AccountSession.getInstance().getLoginSubscription().isInLoginScreen()) {
            LogUtils.logInfo("Finish login in progress. Ignoring.");
            return true;
        }
        return false;
    }

    private void doPaidLogin(LoadedTokenDataList availableTokens) {
        if (LogUtils.isLogEnabled()) {
            LogUtils.logDebug("loginPressed");
        }
        this.validatePaidUserCredentials(new PaidLoginCallback(availableTokens, this) {
            @Override
            public void onValidated(LoginCredentials resp) {
                // Credentials are saved in the login subscription only when valid; invalid ones
                // are dropped with no further action here.
                if (!LoginCredentials.isInvalid(resp)) {
                    AccountSession.getInstance().getLoginSubscription().storeLogin(resp);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle extras) {
        if (id == 2) {
            return ActivityUtils.createExitDialog(this);
        }
        return super.onCreateDialog(id, extras);
    }

    @Override
    public void onCreateGuarded(Bundle state) {
        Intent i = getIntent();
        // A shutdown extra clears the primary token store before finishing and destroying the app;
        // the rest of creation, including the banner lookup, is then skipped.
        if (i != null && i.hasExtra("cylerel.app.shutdown")) {
            BaseClient bc = BaseClient.getInstance();
            bc.getPrimaryTokenStore().clear();
            finish();
            TwsPlatform.requireInstance().destroyApp(true, true, false);
        } else {
            super.onCreateGuarded(state);
            ActivityDescription.initialize();
            AutoLogoutMgr.start();
            if (state == null) {
                LogUtils.logWithFlag("IBPush-Request-Ignore-Battery-Optimization:" + IbPushServiceManager.getBatteryOptimizationStatus(this), true);
            }
            
            // On first creation, if battery optimisation should be questioned, the state is handed
            // to the logic and dialog 140 is shown, and onCreateGuardedInt is not called from here
            // in that case.
            if (state == null && IbPushServiceManager.shouldAskIgnoreBatteryOptimization(this, false)) {
                m_logic.setSavedState(state);
                showDialog(140);
            }
            else {
                onCreateGuardedInt(state);
            }

            // The banner view must exist in the layout; a click on it opens the maintenance sheet
            // supplied by the subclass.
            m_maintenanceBanner = findViewById(R.id.gstat_maintenance_banner);
            m_maintenanceBanner.setOnClickListener(v -> {
                createMaintenanceBottomSheet().show(getSupportFragmentManager(), "");
            });
            m_maintenanceLabel = m_maintenanceBanner.findViewById(R.id.maintenance_label);

            LoginLifecycleManager.getInstance().onCreate(state);
        }
    }

    @Override
    public void onCreateGuardedInt(Bundle state) {
        initUseSsl();

        boolean startedIntegratedIntent = false;
        // Only a fresh creation initialises the session for this activity and launches a stored
        // start intent; on recreation neither step is repeated.
        if (state == null) {
            AccountSession.getInstance().initForActivity(this);

            final Intent intent = getIntent();
            final Intent startupIntent =  intent.getParcelableExtra("cylerel.activity.login.startIntent");
            if (startupIntent != null) {
                // extras may carry WebAppOptions, so they are read with its class loader
                startupIntent.setExtrasClassLoader(WebAppOptions.class.getClassLoader());
                startActivity(startupIntent);
                startedIntegratedIntent = true;
            }
        }

        boolean startedIkHandler = IbKeyFragmentController.handleIbKeyStartup(this);
        // Both handlers have already run before this test, so the key startup handler runs even
        // when a start intent was launched; login continues only if neither started anything.
        if (!(startedIntegratedIntent | startedIkHandler)) {
            activityNotStartedLogin(state);
        }
    }

    public Tooltip createProdPaperInvalidLoginTooltip(Runnable onDismissListener) {
        // Returns null when the logic object has not been set.
        return (m_logic != null) ? m_logic.createPaperLiveTooltip(onDismissListener) : null;
    }

    public void showProdPaperInvalidLoginTooltip(Tooltip tooltip) {
        if (m_logic != null)
            m_logic.showTooltip(tooltip);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only the page-config dialog with id 82 gets its three label and state pairs refreshed
        // before the superclass prepares it.
        if (id == 82 && dialog instanceof PageConfigDialog) {
            List<Pair<String, Boolean>> pairList = new ArrayList<>(3);
            pairList.add(new Pair(ResourceStrings.getString(R.string.LIVE_LOGIN), m_logic.isModeChooserShown()));
            pairList.add(new Pair(ResourceStrings.getString(R.string.PAPER_LOGIN), m_logic.isLiveLoginShown()));
            pairList.add(new Pair(ResourceStrings.getString(R.string.PAPER_LOGIN_FAQ), m_logic.isModeChooserVisible()));

            ((PageConfigDialog) dialog).setItems(pairList);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onPause() {
        super.onPause();
        LoginLifecycleManager.getInstance().onPause();
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle state) {
        super.onRestoreInstanceStateGuarded(state);
        // Restores the skip-login decision that onSaveInstanceStateGuarded stores under the
        // startIntent key.
        if (state.containsKey("cylerel.activity.login.startIntent")) {
            m_doNotTryAuthenticate = state.getBoolean("cylerel.activity.login.startIntent");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The listener is set again on each resume; the banner's visibility follows the text, with
        // null passed as empty, and the label shows the same text.
        LoginLifecycleManager.getInstance().setMaintenanceListener((text) -> {
            BaseUIUtil.setVisibilityForText(m_maintenanceBanner, StringUtils.orEmpty(text));

            if (m_maintenanceLabel != null) {
                m_maintenanceLabel.setText(text);
            }
        });
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Saved only once decided, so an undecided value stays null after recreation and is read
        // again from the start intent.
        if (null != m_doNotTryAuthenticate) {
            outState.putBoolean("cylerel.activity.login.startIntent", m_doNotTryAuthenticate);
        }
    }

    @Override
    public void onBackPressed() {
        // In exit mode back leaves the app; otherwise the welcome-screen setting is turned off and
        // the welcome activity replaces this one.
        if (AppStartupParamsMgr.isExitMode()) {
            finish();
            TwsPlatform.requireInstance().exit(true);
        } else {
            PersistentConfig.instance.setRtaoWelcomeScreen(false);
            BaseStartupActivity.finishAndStartWelcomeActivity(this, false, false);
        }
    }
}
