/*
 * Keeps the activity resumed last so other code can reach it without a reference: resume sets it,
 * and pause or destroy clears it, each change copied to DialogFactory. The state is one shared
 * volatile static field.
 */
package app.broker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's current activity: the one last resumed, until it is paused or destroyed. Registered
 * with the Application by core.CoreModule; DialogFactory's current activity follows it.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Null from a pause until the next resume.
     */
    private static volatile Activity s_current;

    private ActivityTracker() {
    }

    public static Activity getCurrentActivity() {
        return s_current;
    }

    public static Class getCurrentActivityClass() {
        // Read once into a local so a clear on another thread cannot null it between the check and
        // getClass().
        Activity current = s_current;
        return current != null ? current.getClass() : null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        s_current = activity;
        DialogFactory.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clear(activity);
    }

    private static void clear(Activity activity) {
        // A late destroy of an earlier activity, arriving after a newer one resumed, leaves the
        // newer one current.
        if (s_current == activity) {
            s_current = null;
            DialogFactory.setCurrentActivity(null);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
