package cylerel.shared.app;

import android.app.Application;

/**
 * Hands the app's platform services to code that registers it (PlatformRegistry) and may not
 * reach the app classes directly: the platform, the Application, the UI thread and the
 * background executor.
 */
public class AppPlatformProvider {

    public BaseTwsPlatform getPlatform() {
        return BaseTwsPlatform.getInstance();
    }

    public Application getApplication() {
        return BaseTwsPlatform.application();
    }

    public boolean isReady() {
        return BaseTwsPlatform.isReady();
    }

    public boolean isInBackground() {
        return BaseTwsPlatform.isInBackground();
    }

    public void runOnUiThread(Runnable task) {
        BaseTwsPlatform.runOnUiThread(task);
    }

    public void execute(Runnable task) {
        BaseTwsPlatform.execute(task);
    }
}
