package cylerel.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

/**
 * App-wide screen helpers that need no activity: starting the launcher screen (with an FYI link
 * from a system notification) and restarting the app.
 */
public class ViewHelper {

    public static final String EXTRA_FROM_SYSTEM_NOTIFY = "cylerel.fyi.from.system_notify";

    public static volatile ViewHelper s_instance;
    public static volatile BaseTwsPlatform s_platform;

    public ViewHelper() {
        s_instance = this;
    }

    public static ViewHelper instance() {
        return s_instance;
    }

    /** Called by the platform as it starts. */
    public static void init(BaseTwsPlatform platform) {
        s_platform = platform;
        if (s_instance == null) {
            new ViewHelper();
        }
    }

    public static Context context() {
        Application app = BaseTwsPlatform.application();
        return app != null ? app.getApplicationContext() : null;
    }

    /** The intent that starts the app's launcher activity, in a new task. */
    public static Intent launcherIntent(Context cx) {
        Intent intent = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(cx.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts the launcher activity carrying the FYI link, so the normal startup opens it.
     */
    public static void startLauncherWithFyi(boolean fromSystemNotify, Uri fyiData) {
        Context cx = context();
        if (cx == null) {
            Log.e("aTws", "ViewHelper.startLauncherWithFyi: no application");
            return;
        }
        Intent intent = launcherIntent(cx);
        intent.setData(fyiData);
        intent.putExtra(EXTRA_FROM_SYSTEM_NOTIFY, fromSystemNotify);
        cx.startActivity(intent);
    }

    /**
     * Starts the app again from its launcher screen, clearing the current task; with killProcess
     * the current process is ended so everything is created anew.
     */
    public static void restartApp(boolean killProcess) {
        Context cx = context();
        if (cx == null) {
            Log.e("aTws", "ViewHelper.restartApp: no application");
            return;
        }
        Intent intent = launcherIntent(cx);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cx.startActivity(intent);
        if (killProcess) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }
}
