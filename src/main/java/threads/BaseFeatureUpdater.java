package threads;

import android.util.Log;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * A one-off background job that refreshes a feature's data: start() runs doWork() on its own named
 * thread. doWork() calls update(); a job overrides one of them. Failures are logged, not thrown.
 */
public abstract class BaseFeatureUpdater {
    public final String name;

    public BaseFeatureUpdater(String name) {
        this.name = name;
    }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                doWork();
            } catch (Throwable e) {
                Log.e("aTws", name + " failed", e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    public void doWork() {
        update();
    }

    public void update() {
    }

    /** Updates run only while the platform is up. */
    public boolean isAllowed() {
        return BaseTwsPlatform.isReady();
    }
}
