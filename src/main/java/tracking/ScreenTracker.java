/*
 * Records the simple class name of each activity as it resumes, in one list shared through
 * INSTANCE. start() hooks lifecycle callbacks onto the application and records the given screen.
 * reset() unhooks them and empties the list, so a later start() registers again. Every access goes
 * through methods synchronized on the instance.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the screens a logged in user opens, from log in (start) until log out (reset).
 */
public final class ScreenTracker {
    public static final ScreenTracker INSTANCE = new ScreenTracker();

    /**
     * Grows on every resume, repeats of the same screen included, until reset() clears it.
     */
    private final List<String> m_screens = new ArrayList<>();
    private Application m_app;
    /**
     * Only the resume event records, so going back to a screen adds its name again.
     */
    private final Application.ActivityLifecycleCallbacks m_callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) {
            record(activity);
        }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    private ScreenTracker() {
    }

    /** Starts tracking with the screen shown after log in. */
    public synchronized void start(Activity activity) {
        // Registering only while m_app is null stops a second start() before reset() from adding
        // the callbacks twice. A null activity neither registers nor records.
        if (m_app == null && activity != null) {
            m_app = activity.getApplication();
            m_app.registerActivityLifecycleCallbacks(m_callbacks);
        }
        record(activity);
    }

    /** Stops tracking and forgets the screens. */
    public synchronized void reset() {
        if (m_app != null) {
            m_app.unregisterActivityLifecycleCallbacks(m_callbacks);
            m_app = null;
        }
        m_screens.clear();
    }

    private synchronized void record(Activity activity) {
        if (activity != null) {
            m_screens.add(activity.getClass().getSimpleName());
        }
    }
}
