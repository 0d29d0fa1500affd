package cylerel.shared.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the application platform: the process-wide services every screen uses (UI thread
 * posting, a background executor, the foreground/background state, the upgrade state of this
 * start). The concrete platform (TwsPlatform) creates and tears down the top level services.
 */
public abstract class BaseTwsPlatform {

    /** Who started the platform. */
    public enum PlatformContext {
        TwsApp,
        Service
    }

    /** How this start relates to the previous one: first run, same build, or a new build. */
    public enum UpgradeState {
        NORMAL("normal"),
        UPGRADE("upgrade"),
        NEW_USER("new_user");

        public final String codeName;

        UpgradeState(String codeName) {
            this.codeName = codeName;
        }

        public String codeName() {
            return codeName;
        }
    }

    public static volatile BaseTwsPlatform s_instance;
    public static volatile Application s_app;
    public static volatile boolean s_locked;
    public static volatile UpgradeState s_currentUpgradeState;

    public static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService s_executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Platform executor");
        t.setDaemon(true);
        return t;
    });

    public PlatformContext m_context;
    /** True while an activity of the app is started (between onResume and onPause). */
    public volatile boolean m_active;

    public BaseTwsPlatform(PlatformContext context) {
        m_context = context;
        s_instance = this;
    }

    /**
     * Called first thing by the Application: remembers it for the platform services.
     */
    public static void init(Application app) {
        s_app = app;
    }

    /**
     * Called when the Application has finished its onCreate.
     */
    public static void onAppCreated() {
        Log.i("aTws", "BaseTwsPlatform.onAppCreated: platform " + (s_instance == null ? "not yet created" : "already created"));
    }

    public static Application application() {
        return s_app;
    }

    public static BaseTwsPlatform instance() {
        return s_instance;
    }

    public static BaseTwsPlatform getInstance() {
        return s_instance;
    }

    /** The platform is up and its services have been initialized. */
    public static boolean isReady() {
        BaseTwsPlatform p = s_instance;
        return p != null && p.isRunning();
    }

    /** No activity of the app is in the foreground (or there is no platform at all). */
    public static boolean isInBackground() {
        BaseTwsPlatform p = s_instance;
        return p == null || !p.isActive();
    }

    public static boolean isBackgroundMode() {
        return isInBackground();
    }

    /** The app is locked (auto logout screen lock); nothing should be opened on top of it. */
    public static boolean isLocked() {
        return s_locked;
    }

    public static void setLocked(boolean locked) {
        s_locked = locked;
    }

    public static UpgradeState getCurrentUpgradeState() {
        return s_currentUpgradeState;
    }

    public static void setCurrentUpgradeState(UpgradeState state) {
        s_currentUpgradeState = state;
    }

    public static UpgradeState getUpgradeState() {
        return s_currentUpgradeState;
    }

    public static UpgradeState upgradeState() {
        return getUpgradeState();
    }

    /** Features switched on for this session by the server (feature ids like "830.a-928"). */
    public static boolean isFeatureEnabled(String featureId) {
        return features.FeatureFlags.getInstance().isEnabled(featureId);
    }

    /** Settings changed: lets the running platform pick them up. */
    public static void refresh() {
        BaseTwsPlatform p = s_instance;
        if (p != null && p.isRunning()) {
            p.onSettingsChanged();
        }
    }

    // ---- threads

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once when called on the UI thread, else posts to it. */
    public static void runOnUiThread(Runnable r) {
        if (isUiThread()) {
            r.run();
        } else {
            s_uiHandler.post(r);
        }
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMain(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    /** Always posts to the UI thread, so the task runs after the current one. */
    public static void post(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void postToUiThread(Runnable r) {
        post(r);
    }

    public static void postToUi(Runnable r) {
        post(r);
    }

    public static void h(Runnable r) {
        post(r);
    }

    public static void postToUiDelayed(Runnable r, long delayMs) {
        s_uiHandler.postDelayed(r, delayMs);
    }

    public static void runDelayed(Runnable r, long delayMs) {
        postToUiDelayed(r, delayMs);
    }

    public static void removeCallbacks(Runnable r) {
        s_uiHandler.removeCallbacks(r);
    }

    /** Runs the task on the platform's background thread. */
    public static void execute(Runnable r) {
        s_executor.execute(r);
    }

    // ---- instance

    public Context context() {
        return s_app != null ? s_app.getApplicationContext() : null;
    }

    public void switchContext(PlatformContext context) {
        Log.i("aTws", "BaseTwsPlatform.switchContext " + m_context + " -> " + context);
        m_context = context;
    }

    public boolean isActive() {
        return m_active;
    }

    /** An activity of the app came to the foreground. */
    public void onResume() {
        m_active = true;
    }

    /** The app's activity went to the background. */
    public void onPause() {
        m_active = false;
    }

    public abstract boolean isRunning();

    public abstract void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout);

    /** Leaves the app: logs out and tears everything down. */
    public void exit(boolean killVM) {
        destroyApp(true, killVM, true);
    }

    /** Leaves the app (see exit); the screens' "exit" action. */
    public void exitApp(boolean killVM) {
        exit(killVM);
    }

    /** Creates the top level services; runs on the platform init thread. */
    public void initializeApp() {
        Log.i("aTws", "BaseTwsPlatform.initializeApp context=" + m_context);
    }

    /** Settings have changed; the concrete platform re-reads what it caches. */
    public void onSettingsChanged() {
        Log.i("aTws", "BaseTwsPlatform.onSettingsChanged");
    }

    /**
     * Makes sure the app's own folders (files, cache) exist before the services write to them.
     */
    public void prepareStorage() {
        Context cx = context();
        if (cx == null) {
            return;
        }
        File[] dirs = {cx.getFilesDir(), cx.getCacheDir()};
        for (File dir : dirs) {
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Log.e("aTws", String.format(Locale.US, "prepareStorage: failed to create %s", dir));
            }
        }
    }

    public void killProcess() {
        Log.i("aTws", "BaseTwsPlatform.killProcess");
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
