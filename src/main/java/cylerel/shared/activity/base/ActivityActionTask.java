package cylerel.shared.activity.base;

import android.app.Activity;

import cylerel.shared.persistent.SharedPersistentStorage;

/**
 * Task that opens the web app page of a stored file once an activity is available.
 *
 * StatefulSubscriptionActivity is passed in constructor and the launcher's one is later accessed via outer
 */
public class ActivityActionTask extends StatefulSubscriptionActivity.ImmediateState {
    public final WebAppLauncher outer;
    public final String fileName;
    public final String appName;

    public ActivityActionTask(WebAppLauncher outer, StatefulSubscriptionActivity activity, boolean desctructive, String fileName, String appName) {
        activity.super(desctructive);
        this.outer = outer;
        this.fileName = fileName;
        this.appName = appName;
    }

    @Override
    public void onShow() {
        // activity() can be null while no activity is attached; nothing is started then and the
        // state stays current, so a later onShow can start the web app.
        Activity activity = WebAppLauncher.getSubscription(outer).activity();
        if (activity != null){
            SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
            WebAppLauncher.getSubscription(outer).openWebApp(activity, storage.getWebAppFileUrl(fileName), false, appName, null);
            // The state is cleared only after startWebApp has been called, so a show without an
            // activity leaves the task pending.
            clearCurrentState();
        }
    }

    @Override
    public void runAction() {
        // no action to run
    }
}
