package core;

import android.app.Application;

import app.broker.ActivityTracker;

import cylerel.shared.app.BaseTwsPlatform;

import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/**
 * The core services that need the Application, started once from TwsApp.onCreate (after
 * BaseTwsPlatform.init gave it the Application): the identity of this device and install
 * (ClientIdentity) and the tracking of the app's current activity.
 */
public final class CoreModule {

    /** The application the tracking is registered with (a new one, as in tests, registers again). */
    private static Application s_initialized;

    private CoreModule() {
    }

    public static synchronized void init() {
        Application app = BaseTwsPlatform.application();
        if (s_initialized == app || app == null) {
            return;
        }
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        app.registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
        s_initialized = app;
    }
}
