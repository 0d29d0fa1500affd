package push;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * IB Push (the app's own push connection, used where Google messaging is not) runs in the
 * background, so the system's battery optimization must not stop it. This tells whether the app
 * is exempt and whether to ask the user for the exemption.
 */
public final class IbPushServiceManager {

    private static volatile boolean s_ibPushActive;

    private IbPushServiceManager() {
    }

    /**
     * Set while the IB Push service runs.
     */
    public static void setIbPushActive(boolean active) {
        s_ibPushActive = active;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * For the log: whether IB Push runs and whether the app is exempt from battery optimization.
     */
    public static String getBatteryOptimizationStatus(Activity activity) {
        return "ibPushActive=" + s_ibPushActive + ", ignoringBatteryOptimizations=" + isIgnoringBatteryOptimizations(activity);
    }

    /**
     * Ask only while IB Push runs, the app is not exempt yet, and the user was not asked before.
     */
    public static boolean shouldAskIgnoreBatteryOptimization(Activity activity, boolean askedBefore) {
        return s_ibPushActive && !askedBefore && !isIgnoringBatteryOptimizations(activity);
    }
}
