package cylerel.shared.app;

/**
 * The running app as seen by model code that has to touch the UI: runs tasks on the UI thread.
 * Null while the platform is not up.
 */
public class AppHost {

    public static final AppHost s_instance = new AppHost();

    public static AppHost getInstance() {
        return BaseTwsPlatform.getInstance() != null ? s_instance : null;
    }

    public void runOnUi(Runnable task) {
        BaseTwsPlatform.runOnUiThread(task);
    }

    public void post(Runnable task) {
        BaseTwsPlatform.post(task);
    }
}
