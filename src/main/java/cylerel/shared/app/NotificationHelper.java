package cylerel.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

/** Posts the app's system notifications. */
public class NotificationHelper {

    public static final String TAG = "cylerel";

    /** Posts (or replaces) the notification with this id; false when it could not be posted. */
    public static boolean postNotification(NotificationManager manager, int id, Notification notification) {
        if (manager == null || notification == null) {
            return false;
        }
        try {
            manager.notify(TAG, id, notification);
            return true;
        } catch (RuntimeException e) {
            Log.e("aTws", "NotificationHelper: notification " + id + " not posted: " + e);
            return false;
        }
    }
}
