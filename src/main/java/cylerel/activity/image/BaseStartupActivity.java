/*
 * Runs the full-screen startup step and routes the app onward to the welcome screen, the login
 * screen or a startup mode. onCreateGuarded makes sure a shared account subscription exists and
 * shows the fragment that the subclass supplies. Each resume rereads that subscription and replays
 * its state into onStateChange: state 1 posts platform initialisation once, and state 2 clears the
 * subscription, may show the RTL intro, and then calls continueAppLaunch. The static helpers hold
 * the routing rules, and other activities reuse them; RtlFeatureIntroActivity, for example, calls
 * continueAppLaunch when the user is done.
 */
package cylerel.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.connection.auth2.XYZSessionTokenType;

import control.ControlFlags;

import d8.StartupIntentHelper;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.DescriptionProvider;
import cylerel.app.R;
import cylerel.impact.welcome.ImpactWelcomeActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.BackgroundRunner;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import la.ActivityDescription;

import app.login.AccountSubscriptionKeys;

import app.broker.AppServices;

import utils.LogUtils;
import localization.ContractStrings;

/**
 * This activity appears before the Login activity. It shows the
 * full screen startup image and performs the app startup logic,
 * then continues to the welcome or login screen.
 */
public abstract class BaseStartupActivity extends BaseActivity<Subscription> implements DescriptionProvider {
    /**
     * Set in preOnCreateGuarded and never cleared in this class, so it stays true for the process
     * once any startup activity has begun creating.
     */
    private static boolean s_started;
    /**
     * A non-null value marks a pending impact-welcome wait. startImpactWelcomeIfNeeded acts only
     * while it is set and then clears it, so only the first of the timer or the background
     * response starts the welcome.
     */
    private static Timer s_restReqTimer;
    /**
     * 3 seconds, so 3000 ms, which is how long the timer waits before it starts the impact welcome
     * anyway.
     */
    public static final long REST_AB_FEATURES_LOADING_DELAY = TimeUnit.SECONDS.toMillis(3); // time allowed for the REST request to finish

    /**
     * Static, so every startup instance posts the same task from onStateChange.
     */
    private static final Runnable PLATFORM_INIT_TASK = () -> {
        AppServices.setPlatformContext(BaseTwsPlatform.PlatformContext.TwsApp);
    };

    /**
     * Created on the first state-1 callback, which means the platform init task is posted at most
     * once per activity instance.
     */
    private Handler m_handler;
    /**
     * Refreshed from locateSubscription on every resume and may be null; getSubscription and
     * onBackPressed both allow for that.
     */
    private Subscription m_subscription;

    public static void finishAndStartWelcomeActivity(Context context) {
        finishAndStartWelcomeActivity(context, true, true);
    }

    /**
     * If welcome is not allowed, nothing is started and only an error is logged, yet the caller is
     * still finished when finish is true. The impact welcome path ignores destroyOnBack.
     */
    public static void finishAndStartWelcomeActivity(Context context, boolean finish, boolean destroyOnBack) {
        if (ControlFlags.allowWelcome()) {
            if (ControlFlags.isImpactWelcomeEnabled()) {
                ImpactWelcomeActivity.startActivity(context, false);
            } else {
                WelcomeActivity.startWelcomeActivity(context, destroyOnBack);
            }
        } else {
            LogUtils.logError("finishAndStartWelcomeActivity(...) is called while allowWelcome() is false. Technically it is possible, but it should not happen with current business logic.");
        }
        // The instanceof check is needed because callers pass a plain Context, and only an
        // Activity can be finished.
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void startImpactWelcome(final Context context, boolean finish) {
        startImpactWelcomeIfNeeded(context, finish);
    }

    /**
     * Races a 3-second timer against a background task. Both post to the UI thread and end in
     * startImpactWelcomeIfNeeded, whose s_restReqTimer check lets exactly one of them start the
     * welcome.
     */
    private static void checkRestAbFeatureAndStartImpactWelcome(final Context context, final boolean finish) {
        // Assigning the timer arms the guard in startImpactWelcomeIfNeeded before either path can
        // fire.
        s_restReqTimer = new Timer();

        TimerTask task = new TimerTask() {
            public static void startImpactWelcomeFromTimer(Context context, boolean finishActivity) {
                startImpactWelcome(context, finishActivity);
            }
            @Override
            public void run() {
                BaseUIUtil.runOnUiThread(() -> startImpactWelcomeFromTimer(context, finish));
            }
        };
        s_restReqTimer.schedule(task, REST_AB_FEATURES_LOADING_DELAY);
        final Runnable onResponseTask = () -> BaseUIUtil.runOnUiThread(() -> startImpactWelcomeIfNeeded(context, finish));
        BackgroundRunner.instance.execute(onResponseTask);
    }


    /**
     * With no startup mode, it picks welcome or login. LOGIN_REQUIRED opens login.
     * NO_LOGIN_REQUIRED goes to welcome or login when the mode handles an in-app notification, and
     * otherwise lets the mode proceed and finishes. DROP_TO_WELCOME opens welcome. A loginMode
     * matched by no case leaves the activity open.
     */
    public static void continueAppLaunch(final Activity context) {
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        if (startupMode == null) {
            finishAndStartWelcomeOrLogin(context);
            return;
        }

        switch (startupMode.loginMode()) {
            case LOGIN_REQUIRED:
                startLoginActivity(context, true);
                break;
            case NO_LOGIN_REQUIRED:
                if (startupMode.handlesInAppNotification()) {
                    finishAndStartWelcomeOrLogin(context);
                } else {
                    startupMode.proceedInMode(context);
                    context.finish();
                }
                break;
            case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                finishAndStartWelcomeActivity(context);
                break;
        }
    }

    /**
     * CLEAR_TOP brings an existing login activity in the task to the front and removes the
     * activities above it, instead of stacking a second login.
     */
    private static Intent createStartLoginIntent(Activity context) {
        final Class<?> loginClass = AppServices.getRouter().getLoginActivityClass();
        final Intent intent = new Intent(context, loginClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Login wins if the welcome was already passed, welcome is disallowed, or welcome is not
     * needed. For example, with the flag false, allowWelcome true and shouldShowWelcome true, it
     * opens welcome.
     */
    private static void finishAndStartWelcomeOrLogin(Activity context) {
        if (PersistentConfig.instance.isRtaoWelcomeScreen()
                || !ControlFlags.allowWelcome() || !WelcomeActivity.shouldShowWelcome()) {
            startLoginActivity(context, true);
        } else {
            finishAndStartWelcomeActivity(context);
        }
    }

    /**
     * Finishes this screen first, then asks the service to exit the whole app.
     */
    private void finishApp() {
        finish();
        service().exitApp(true);
    }

    public static boolean isStarted() {
        return s_started;
    }

    /**
     * Clears the timer after starting, so a late timer or response finds the guard null and does
     * nothing.
     */
    private static void startImpactWelcomeAndFinish(Context context, boolean finish) {
        ImpactWelcomeActivity.startActivity(context, false);
        s_restReqTimer = null;
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static void startImpactWelcomeIfNeeded(final Context context, final boolean finish) {
        if(s_restReqTimer != null) { // the timer is cleared once the welcome has been started
            // Cancelling stops the timer, so its scheduled task does not fire after the welcome
            // has already started.
            s_restReqTimer.cancel();
            startImpactWelcomeAndFinish(context, finish);
            s_restReqTimer = null;
        }
    }

    /**
     * Takes the Zenith auth-code route only when zenithAuthStarted holds; otherwise it sends a
     * plain login intent.
     */
    public static void startLoginActivity(final Activity context, boolean finishStartup) {
        if (zenithAuthStarted()) {
            startLoginWithDhRestAuth(context, finishStartup);
        } else {
            final Intent ai = createStartLoginIntent(context);
            startLoginImpl(context, finishStartup, ai);
        }
    }

    /**
     * The three extras carry credentials for automatic login. startLoginImpl then adds the
     * startup-mode or login-form extras and starts the activity.
     */
    public static void startLoginActivityAndAuthenticate(final Activity context, boolean finishStartup, String username, String matrixPassword, long tokenTypeFlag) {
        final Intent ai = createStartLoginIntent(context);

        ai.putExtra("cylerel.paid.auto.login.credentials", username);
        ai.putExtra("cylerel.paid.auto.login.token", matrixPassword);
        ai.putExtra("cylerel.paid.auto.login.token.type.flag", tokenTypeFlag);

        startLoginImpl(context, finishStartup, ai);
    }

    /**
     * With a startup mode, it copies the mode into the intent, starts login, and always finishes,
     * whatever finishStartup says. Without one, it marks the form, defaults auto-login, and
     * finishes only if asked. Both branches then record that the welcome was passed, so
     * finishAndStartWelcomeOrLogin picks login afterwards.
     */
    private static void startLoginImpl(Activity context, boolean finishStartup, Intent loginIntent) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
            if (mode != null) {
                loginIntent.putExtra("cylerel.startup-mode.name", mode.name());
                StartupIntentHelper.putStartupMode(mode, loginIntent);
                context.startActivity(loginIntent);
                context.finish();
            } else {
                loginIntent.putExtra("cylerel.form.login.ro", true);
                // The key check keeps a value the caller set explicitly, such as the false set by
                // startLoginWithDhRestAuth, and only defaults auto-login to true when it is
                // absent.
                if (loginIntent.getExtras() == null || !loginIntent.getExtras().containsKey("cylerel.paid.auto.login")) {
                    loginIntent.putExtra("cylerel.paid.auto.login", true);
                }

                StartupIntentHelper.prepareLogin(context, loginIntent);
                context.startActivity(loginIntent);
                if (finishStartup) {
                    context.finish();
                }
            }
        PersistentConfig.instance.setRtaoWelcomeScreen(true);
    }

    /**
     * Reads the auth code from the startup params before consumeStartupParams is called, and
     * disables the generic auto-login flag for this route.
     */
    private static void startLoginWithDhRestAuth(Activity context, boolean finishStartup) {
        final Intent loginIntent = createStartLoginIntent(context);

        loginIntent.putExtra("cylerel.paid.auto.login.dh.auth_code", AppStartupParamsMgr.getDhParams().getAuthCode());
        loginIntent.putExtra("cylerel.paid.auto.login.token.type.flag", XYZSessionTokenType.ZENITH_KEY.xyzMaskId());
        loginIntent.putExtra("cylerel.paid.auto.login", false);

        AppStartupParamsMgr.consumeStartupParams();

        startLoginImpl(context, finishStartup, loginIntent);
    }

    /**
     * Both conditions must hold: the feature flag is on and the current startup mode is
     * DH_AUTHENTICATION.
     */
    public static boolean zenithAuthStarted() {
        return ControlFlags.isZenithAuthEnabled()
               &&  AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION;
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the subscription reaches state 2; after that it exits the app
        // rather than returning anywhere.
        if (m_subscription != null && m_subscription.getState() == 2) {
            finishApp();
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return AccountSubscriptionKeys.ACCOUNT_KEY;
    }

    @Override
    public Subscription getSubscription() {
        // Never returns null; Subscription.EMPTY stands in before the first resume or when none
        // was located.
        return m_subscription != null ? m_subscription : Subscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);

        // Creates and registers a subscription only when none exists, so a recreated activity
        // reuses the one already in progress. m_subscription itself is picked up later, in
        // onResumeGuarded.
        final Subscription originalSub = locateSubscription();
        if (originalSub == null) {
            AccountSubscriptionKeys.setSubscription(new Subscription(createSubscriptionKey()));
        }

        setContentView(R.layout.single_fragment);
        // A recreated activity keeps its restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            final Fragment fragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
        }
        ContractStrings.init();
    }

    public abstract Fragment createFragment();

    @Override
    public void onResumeGuarded() {
        // Rereads the subscription on every resume and then replays its current state, so a state
        // reached while the activity was paused is still acted on.
        m_subscription = locateSubscription();
        super.onResumeGuarded();
        if (m_subscription != null) {
            onStateChange(m_subscription.getState());
        }
    }

    /**
     * Only states 1 and 2 are acted on. For example, an existing user on automatic Arabic who has
     * not seen the intro gets the RTL intro; a new user goes straight to continueAppLaunch. The
     * seen flag is set in both branches, so the intro appears at most once.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onStateChange(int newState) {
        if (newState == 1) {
            if (m_handler == null) {
                m_handler = new Handler();
                // Posts the platform context setup 50 ms later, on the thread that created the
                // handler.
                m_handler.postDelayed(PLATFORM_INIT_TASK, 50);
            }
        } else if (newState == 2) {
            // Clears the shared subscription for this key before navigating away from startup.
            AccountSubscriptionKeys.clearSubscription(createSubscriptionKey());

            if (BaseTwsPlatform.getUpgradeState() != BaseTwsPlatform.UpgradeState.NEW_USER
                    && LanguageManager.isArabicAutomatic()
                    && !PersistentConfig.instance.isRtlFeatureIntroSeen()) {
                PersistentConfig.instance.setRtlFeatureIntroSeen(true);
                // This screen is not finished here; the intro's Done button continues the launch
                // itself by calling continueAppLaunch.
                RtlFeatureIntroActivity.startNewFeatureActivity(this);
            } else {
                PersistentConfig.instance.setRtlFeatureIntroSeen(true);
                continueAppLaunch(this);
            }
        }
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Set before the base class runs, so isStarted already reports true during the rest of
        // creation.
        s_started = true;
        super.preOnCreateGuarded(savedInstanceState);
    }

    @Override public ActivityDescription description() {
        return ActivityDescription.DEFAULT;
    }
}
