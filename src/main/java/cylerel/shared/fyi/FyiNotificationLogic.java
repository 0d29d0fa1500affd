/*
 * Turns an incoming FYI push payload into an Android system notification that opens the main
 * activity. handleNotification is the entry point: it drops the message when a paid session is in
 * the foreground, reads the badge and id fields through getBadgeCount and getNotificationId, fills
 * in a default title and text, and hands off to showNotification. showNotification builds an
 * immutable PendingIntent whose request code is the hash of the id, and passes that same code to
 * NotificationHelper when posting. A lazily created shared instance also owns a listener with
 * empty callbacks, which register and unregister add to or remove from a PushHandler.
 */
package cylerel.shared.fyi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.broker.AppServices;
import app.broker.AppSessionFacade;

import feature.fyi.lib.model.FYINotification;

import session.FyiNotificationListener;
import push.PushHandler;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.NotificationHelper;
import cylerel.shared.util.AppLog;
import cylerel.shared.util.BadgeCounter;
import cylerel.shared.util.BaseUIUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import resources.ColorIds2;

import util.StringUtils;

public class FyiNotificationLogic {
    /**
     * Shared instance that getInstance creates on its first call and then keeps returning; it is
     * public and not final, so other code can also read or replace it directly.
     */
    public static FyiNotificationLogic instance;

    public static Application getApplication() {
        return AppServices.getPlatformStore().getApplication();
    }

    /**
     * Tries the key "ID" first and then "id", and returns the value of the first key that is
     * present. If neither key exists, it logs and returns an empty string. A null jsonObject
     * throws NullPointerException, which the outer catch logs before returning the same empty
     * string.
     */
    public static String getNotificationId(JSONObject jsonObject) {
        try {
            try {
                return jsonObject.getString("id".toUpperCase(Locale.US));
            } catch (JSONException ignore) {
            }
            try {
                return jsonObject.getString("id".toLowerCase(Locale.US));

            } catch (JSONException ignore) {
            }
        } catch (Exception e) {
            AppLog.logError("GcmMessagesListenerService: failed to get field \"id\" from json: " + jsonObject, e);
            return "";
        }

        // Reached only when both lookups threw JSONException, meaning neither spelling of the key
        // is in the payload.
        AppLog.logInfo("GcmMessagesListenerService: failed to get field \"id\" from json: " + jsonObject);
        return "";
    }

    public static FyiNotificationLogic getInstance() {
        if (instance == null) {
            instance = new FyiNotificationLogic();
        }
        return instance;
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the integer "badge" field, and only a positive value is also pushed to BadgeCounter. A
     * missing field, or one that cannot be read as an int, is logged and yields 0. For example,
     * {"badge":3} returns 3 and sets the counter, {"badge":0} returns 0 without touching it, and
     * {} returns 0.
     */
    public static int getBadgeCount(JSONObject jsonObject) {
        int badgeCount = 0;
        try {
            badgeCount = jsonObject.getInt("badge");
            if (badgeCount > 0) {
                BadgeCounter.setCount(badgeCount);
            }
        } catch (Exception e) {
            AppLog.logError("FyiNotificationLogic: failed to get field \"badge\" from json: " + jsonObject, e);
            return 0;
        }
        return badgeCount;
    }

    public static void handleNotification(String title, String message, JSONObject jsonObject) {
        // Before AppServices is initialised there is no session, so paidLogin stays false and the
        // message goes on to be shown.
        final AppSessionFacade sessionFacade = AppServices.isInitialized()
                ? AppServices.getSessionFacade()
                : null;

        final boolean paidLogin = sessionFacade != null && sessionFacade.isPaidLogin();
        final boolean backgroundMode = BaseTwsPlatform.isBackgroundMode();
        // The system notification is suppressed only when a paid login and foreground mode occur
        // together. For example, a paid login in background mode, or any non-paid state, still
        // shows it.
        if (paidLogin && !backgroundMode) {
            AppLog.logInfo("FyiNotificationLogic: ignoring Fyi msg since paid login=" + paidLogin
                    + ", background mode=" + backgroundMode + ". " + jsonObject);
            return;
        }

        // The badge is read before the id check, so BadgeCounter can already be updated even when
        // the message is then dropped for a missing id.
        final int msgBadgeCount = getBadgeCount(jsonObject);
        final String msgId = getNotificationId(jsonObject);
        if (StringUtils.hasValue(msgId)) {
            // A null or empty title or message falls back to the default title or to a fixed text,
            // so the notification never shows blank fields.
            title = !StringUtils.isNullOrEmpty(title)
                    ? title // title from message
                    : BaseUIUtil.getDefaultTitle();
            message = !StringUtils.isNullOrEmpty(message)
                    ? message // message from message
                    : "You have received FYI notification";
            showNotification(msgId, title, message, msgBadgeCount);
        } else {
            AppLog.logInfo("FyiNotificationLogic: Fyi msg - field 'ID' is missing or empty"
                    + ", system notification will not be created. " + jsonObject);
        }
    }

    /**
     * Builds one notification and posts it. Tapping it relaunches the main activity with the log
     * id in both the intent extras and the intent data.
     */
    public static void showNotification(String logId, String title, String message, int badgeCount) {
        Date when = new Date();
        Application application = getApplication();
        final Class mainActivityClass = AppServices.getRouter().getMainActivityClass();
        Intent intent = new Intent(application, mainActivityClass);
        // SINGLE_TOP lets an existing instance of the main activity at the top of the stack
        // receive this intent instead of a new one being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("cylerel.fyi.log_id", logId);
        intent.putExtra("cylerel.fyi.from.system_notify", true);
        // Putting the id into the data URI makes intents for different ids unequal under
        // Intent.filterEquals, which ignores extras. As a result, each id gets its own
        // PendingIntent rather than matching another one.
        intent.setData(new Uri.Builder().appendQueryParameter("cylerel.fyi.log_id", logId)
                .appendQueryParameter("pushFyiAction", "null")
                .build());
        
        // A repeated id yields the same request code and an equal intent, so
        // PendingIntent.getActivity returns the existing matching PendingIntent. The same code is
        // also handed to NotificationHelper.postNotification.
        final int pendingIntentRequestCode = logId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(application, pendingIntentRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        // Posted on the channel id "default". Auto-cancel removes the notification once it is
        // tapped, and setNumber carries the badge count that handleNotification read earlier.
        Notification mNotification = new NotificationCompat.Builder(application, "default")
                .setSmallIcon(ColorIds2.NOTIFICATION_ICON)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setWhen(when.getTime())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setNumber(badgeCount)
                .build();

        NotificationHelper.postNotification(getNotificationManager(), pendingIntentRequestCode, mNotification);
    }

    /**
     * Pass the same PushHandler to unregister so the listener is removed.
     */
    public void register(PushHandler sessionFacade) {
        sessionFacade.addListener(noOpListener);
    }

    public void unregister(PushHandler sessionFacade) {
        sessionFacade.removeListener(noOpListener);
    }

    /**
     * Every callback is empty, so registering only attaches a listener. Because the field is
     * final, the same object reaches addListener and removeListener for a given instance.
     */
    public final FyiNotificationListener noOpListener = new FyiNotificationListener() {
        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onLoaded(List msgs) {

        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onReceived(FYINotification msg, List msgs) {

        }

        @Override
        public void onRemoved(List ids) {

        }
    };
}
