/*
 * Builds the process-wide platform singleton and runs application start-up on a background thread.
 * init creates the instance once, and startPlatform registers the network receiver and spawns a
 * thread that runs initializeApp, registers the screen receiver, sets the initialized flag,
 * broadcasts readiness and runs postInit. Screen-off, screen-on and time-tick broadcasts feed
 * onScreenOff, onScreenOn and onTick, which pause, resume and tick both the lifecycle field and
 * the shared subscription manager. destroyApp and shutdownPlatform tear the services down and
 * clear the flag.
 */
package app.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bootstrap.Bootstrap;

import com.connection.connect.BaseConnectLogic;

import connection.ConnectionCallback;
import connection.ConnectionChecker;

import localization.ContractStrings;

import control.Control;
import control.ControlFlags;
import control.LogoutOptions;

import app.broker.DialogFactory;

import cylerel.activity.base.DebugHotKeys;
import cylerel.app.TwsApp;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.ConnectLogic;
import resources.LayoutIds;
import cylerel.shared.app.NetworkStateReciever;
import cylerel.shared.app.SslSupport;
import cylerel.shared.app.ViewHelper;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.FileOpener;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.SharedPersistentStorage;
import cylerel.shared.ui.component.GuardedWebView;
import cylerel.shared.ui.tooltip.TooltipFactory;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.PictureInPictureUtils;

import java.util.Objects;

import login.LoginCredentials;

import postinit.PostInitTasks;

import preload.Preloader;

import resources.ResourceCache;

import utils.UiScheduler;
import scheduler.UiSchedulerHost;

import cache.SessionCache;

import theme.ThemeColors;

import util.StringUtils;

import utils.ClientIdentity;
import utils.LogManager;
import utils.LogUtils;

/**
 * Responsibility: Application level initialization and generic services.
 *      -creates all top level services
 */
public class TwsPlatform extends BaseTwsPlatform {
    /**
     * Written by the platform init thread and by shutdownPlatform and read from other threads;
     * volatile makes each change visible without locking. It stays false until initializeApp and
     * the screen receiver setup have finished.
     */
    public static volatile boolean initialized = false;

    /**
     * Created in the constructor and driven alongside the instance from
     * AccountSubscriptionKeys.getInstance() on pause, resume and tick.
     */
    public final AccountSubscriptionKeys lifecycle;
    public final NetworkStateReciever networkReceiver;

    public volatile ScreenReceiver screenReceiver;

    /**
     * Set by init before start-up finishes, so it can be non-null while isInitialized is still
     * false.
     */
    public static TwsPlatform instance;


    public TwsPlatform(PlatformContext cx) {
        super(cx);
        networkReceiver = new NetworkStateReciever();

        lifecycle = new AccountSubscriptionKeys();
    }

    public static void setInitialized(boolean initialized) {
        TwsPlatform.initialized = initialized;
    }

    public static TwsApp getTwsApp() {
        return getApp();
    }

    public static TwsApp getApp() {
        return TwsApp.getInstance();
    }

    public static Context getContext() {
        return getApp().getApplicationContext();
    }

    /**
     * Synchronized so concurrent callers cannot both pass the null check; a second call is logged
     * and ignored, leaving the first instance in place.
     */
    public static synchronized void init(PlatformContext cx) {
        if (instance != null) {
            Log.e("aTws", "Duplicate platform init call!");
            LogUtils.logError("Duplicate platform init call!");
            return;
        }
        instance = new TwsPlatform(cx);
        instance.startPlatform();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static TwsPlatform getInstance() {
        return instance;
    }

    public static TwsPlatform requireInstance() {
        return Objects.requireNonNull(instance);
    }

    /**
     * Uses the state cached by initializeApp when present; otherwise compares the stored build id
     * with the current platform string.
     */
    public static UpgradeState getUpgradeState() {
        if (getCurrentUpgradeState() == null) {
            return computeUpgradeState(PersistentConfig.instance.getBuildId(), ClientIdentity.getInstance().getPlatform());
        }
        return getCurrentUpgradeState();
    }

    /**
     * Stored id equal to the platform string gives NORMAL; any other non-empty value gives
     * UPGRADE.
     */
    public static UpgradeState computeUpgradeState(final String oldBuildId, final String platform) {
        if (StringUtils.isEmpty(oldBuildId)) {
            // oldBuildId is empty: first run
            return UpgradeState.NEW_USER;
        } else if (StringUtils.areEqual(oldBuildId, platform)) {
            return UpgradeState.NORMAL;
        } else {
            return UpgradeState.UPGRADE;
        }
    }

    /**
     * Unregisters the network receiver, disconnects push and destroys the UI scheduler on every
     * call; the rest of the teardown runs only if start-up had completed, and the process is
     * killed last when killVM is set.
     */
    @Override
    public void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout) {
        String msgVM = null;
        if (LogManager.getBasicLogger() != null) {
            msgVM = String.format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s, initialized=%s) called",
                    unconditional, killVM, sendClientLogout, initialized);
            LogUtils.logWithFlag(msgVM, true);
        }
        final TwsApp app = getApp();
        app.unregisterReceiver(networkReceiver);

        app.disconnectPushService();

        UiScheduler.destroy();

        if (initialized) {
            LogUtils.logWithFlag("TwsPlatform.onDestroy called on running app", true);
            shutdownPlatform(sendClientLogout);
        }

        if (killVM) {
            killProcess();
        }
    }

    @Override
    public boolean isRunning() {
        return initialized;
    }


    @Override
    public void onPause() {
        super.onPause();
        // While picture-in-picture is active the lifecycle and subscriptions keep running; only
        // the UI scheduler pauses.
        if (!PictureInPictureUtils.isPipActive()) {
            lifecycle.pause();
            subscriptionManager().pause();
        }

        UiScheduler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        lifecycle.resume();
        subscriptionManager().resume();

        UiScheduler.resume();
    }

    /** The platform's subscriptions, paused, resumed and ticked with it. */
    public AccountSubscriptionKeys subscriptionManager() {
        return AccountSubscriptionKeys.getInstance();
    }

    /**
     * The screen receiver is unregistered and connect logic stopped before the session is touched,
     * and initialized is cleared last, so isRunning reports true until every step here has run.
     */
    public final void shutdownPlatform(boolean sendClientLogout) {
        if (screenReceiver != null) {
            screenReceiver.unregister();
            screenReceiver = null;
        }

        BaseConnectLogic.getInstance().shutdown();

        SessionCache.clear();

        // Only when requested, disconnects the main session with reconnect off and logout on, then
        // closes it.
        if (sendClientLogout) {
            AccountSession session = AccountSession.getInstance();
            session.disconnect(new LogoutOptions().setReconnect(false).setLogout(true));
            session.closeSession();
        }

        ResourceCache.release();
        LogManager.getInstance().stopAll();
        LogManager.shutdown();
        SharedPersistentStorage.destroy();
        initialized = false;
    }


    /**
     * Runs on the platform init thread. Theme colours and the resource cache are set up before the
     * base initialization and Bootstrap, and the cache is loaded only after the display density is
     * known.
     */
    @Override
    public void initializeApp() {
        ThemeColors.init();
        ResourceCache.init();
        super.initializeApp();
        Bootstrap.run();

        final Context cx = getContext();
        BaseUIUtil.setDensity(cx.getResources().getDisplayMetrics().density);

        ResourceCache.load();

        // Read before setBuildId below overwrites it; reading it afterwards would compare the
        // platform string with itself.
        final String oldBuildId = PersistentConfig.instance.getBuildId();
        PersistentConfig.instance.setOsVersion(Build.VERSION.RELEASE);
        ClientIdentity clientIdentity = ClientIdentity.getInstance();
        PersistentConfig.instance.setBuildId(clientIdentity.getPlatform());
        PersistentConfig.instance.setVersion("8.4.795");
        PersistentConfig.instance.setBuildDate("08/29/2024 08:58 AM");
        PersistentConfig.instance.setBuildBranch("build_1789_api_34_support");

        LoginCredentials.set(null);

        // Cached so getUpgradeState keeps returning this result after the stored build id has been
        // updated.
        setCurrentUpgradeState(computeUpgradeState(oldBuildId, clientIdentity.getPlatform()));
        LogUtils.logDebug("upgradeState=" + getCurrentUpgradeState());
        // Only NEW_USER or UPGRADE is persisted as the last upgrade state; a NORMAL start leaves
        // the previous value.
        if (getCurrentUpgradeState() != UpgradeState.NORMAL) {
            PersistentConfig.instance.setLastUpgradeState(getCurrentUpgradeState().codeName());
        }
        GuardedWebView.setAcceptFileSchemeCookies();
        DebugHotKeys.init();

        ContextPersistentStorage.initialize(cx);

        ConnectLogic.startConnectLogic();

        LogManager.getInstance().startAll();
        LogManager.getInstance().flushAllWithThreadName();

        AppBuildInfo.init();
        BaseConnectLogic.getInstance().start();

        SslInitializer.installSslInitializer();
        SslSupport.init(null, true, null);

        prepareStorage();

        if (ClientIdentity.getInstance().isEmulator()) {
            ContractStrings.init();
        }

        FileOpener.init(cx);

        BaseClient cl = BaseClient.getInstance();
        if (cl != null) {
            cl.releaseResources(cx);
        }

        PersistentConfig.instance.migrateConfig();
        PersistentConfig.instance.applyUpgradeState(getCurrentUpgradeState());

        TooltipFactory.getInstance();

        AccountSession.getInstance().getMainSubscription().initStates();
    }


    /**
     * Construction registers the receiver; unregister removes it, which shutdownPlatform calls
     * before clearing the field.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        public ScreenReceiver() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);

            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_TIME_TICK);

            getTwsApp().registerReceiverCompat(this, filter, true);
        }

        public void unregister() {
            getTwsApp().unregisterReceiver(this);
        }

        /**
         * The checks are independent, but a broadcast carries one action, so at most one branch
         * runs; ticks go to onTick of the enclosing platform.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtils.logWithFlag("Screen is off", true);
                onScreenOff();
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                LogUtils.logWithFlag("Screen is on", true);
                onScreenOn();
            }
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                LogUtils.logInfo("Tick");
                notifyTick(TwsPlatform.this);
            }
        }
    }

    public static void notifyTick(TwsPlatform instance) {
        instance.onTick();
    }

    public static void setScreenReceiver(TwsPlatform platform, ScreenReceiver screenReceiver) {
        platform.screenReceiver = screenReceiver;
    }


    /**
     * On the caller's thread this only inits ViewHelper and registers the network receiver;
     * everything else happens on the "Platform init" thread, so start-up may still be running when
     * this returns.
     */
    public final void startPlatform() {
        Log.i("aTws", "******* PLATFORM INIT**********");
        ViewHelper.init(this);

        getApp().registerReceiverCompat(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), true);
        new Thread("Platform init") {
            @Override
            public void run() {
                try {
                    initializeApp();
                    // The screen receiver is created only after initializeApp succeeds, so screen
                    // and tick events arrive only once start-up has finished.
                    setScreenReceiver(TwsPlatform.this, new ScreenReceiver());
                    // Set before the readiness broadcast so listeners reacting to it see
                    // isInitialized() as true.
                    setInitialized(true);
                    LogUtils.logWithFlag("******* PLATFORM DONE**********", true);

                    LocalBroadcastManager.getInstance(TwsPlatform.getTwsApp()).sendBroadcast(new Intent(
                            "cylerel.app.service.PLATFORM_READY"
                    ));
                    postInit();
                } catch (Exception e) {
                    LogUtils.logErrorWithCause("Platform init error: " + e, e);
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * Marks the main subscription disconnected and detaches the session callback and subscription
     * listener, then pauses as onPause does.
     */
    public void onScreenOff() {
        LoginSubscription mainAccount = AccountSession.getInstance().getMainSubscription();
        mainAccount.setConnected(false);

        AccountSession.getInstance().setCallback(null);
        AccountSubscriptionKeys.setScreenOn(false);
        AccountSubscriptionKeys.setListener(null);

        onPause();
    }

    /**
     * Reconnects the main subscription and sets screen-on, but resumes the lifecycle and
     * subscriptions only when DialogFactory reports a current activity; the UI scheduler is not
     * resumed here.
     */
    public void onScreenOn() {
        AccountSession.getInstance().getMainSubscription().setConnected(true);

        AccountSubscriptionKeys.setScreenOn(true);

        if (DialogFactory.getCurrentActivity() != null) {

            lifecycle.resume();
            subscriptionManager().resume();
        } else {
            LogUtils.logInfo("Screen is turned on but aTws is in background");
        }
    }

    /**
     * Called on each time-tick broadcast, about once a minute. The lifecycle ticks at once; the
     * subscription manager ticks directly when connected, otherwise after the connection check
     * finishes, whether it succeeds or fails.
     */
    public final void onTick() {
        lifecycle.tick();

        if (Control.getInstance().pinRequired().connected()) {
            subscriptionManager().tick();
        } else {
            ConnectionChecker.check(true, new ConnectionCallback() {
                @Override
                public void onConnected() {
                    TwsPlatform.this.subscriptionManager().tick();
                }

                @Override
                public void onFailed() {
                    TwsPlatform.this.subscriptionManager().tick();
                }
            });
        }
    }
    
    
    /**
     * Runs on the platform init thread after the readiness broadcast. Preloading is limited to the
     * full version, and the UI scheduler is installed last with a host that is always ready and
     * enabled and posts work to the main thread.
     */
    public void postInit() {
        LogUtils.logWithFlag("platformPostInit()", true);

        if (ControlFlags.isFullVersion()) {
            Preloader.start();
            Preloader.prefetch();
        }

        TwsApp.getInstance().startOrStopPushService(null);

        PostInitTasks.run();
        
        UiScheduler.install(new UiSchedulerHost() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void post(Runnable r) {
                BaseTwsPlatform.runOnMainThread(r);
            }
        });

        LogUtils.logWithFlag("platformPostInit() FINISHED", true);
    }
}
