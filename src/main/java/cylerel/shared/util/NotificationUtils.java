package cylerel.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import app.broker.AppServices;

import control.ControlFlags;

import cylerel.shared.app.AppStartupParamsMgr;

import resources.ColorIds2;

import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import utils.LogUtils;

public abstract class NotificationUtils {

    /**
     * Push types of promotion notifications posted since the last cancel. A repeated push type is
     * held once.
     */
    public static final Set<String> pendingPromotionTags = new HashSet<>();

    public static void cancelPromotionNotifications() {
        Application app = AppServices.getPlatformStore().getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (final String pushType : pendingPromotionTags) {
            if (LogUtils.isLogEnabled()) {
                LogUtils.logDebug(String.format("NotificationUtils.cancelPromotion->%s", pushType));
            }
            // Tag "PROMOTION" and pushType.hashCode() must match the tag and id used when the
            // promotion was posted, or the notification stays.
            nm.cancel("PROMOTION", pushType.hashCode());
        }
        // Cleared after cancelling, so each push type is cancelled only once.
        pendingPromotionTags.clear();
    }

    //--------------------------------------------------
    /*
     * Debug notifications
     */
    public static void showDebugNotification(String tag, String title, String text) {
        Application act = AppServices.getPlatformStore().getApplication();
        Intent intent = new Intent();
        // All debug notifications share the key "debug", hence one request code. The tag decides
        // the notification id, so the same tag replaces the earlier one.
        showNotificationWithKey(act, intent, tag, "debug", ColorIds2.NOTIFICATION_ICON, title, text, "debug");
    }

    public static void showNotificationWithTitleResource(Application app, Intent i, String tag, String key, int idTitle, int idText, String dbg) {
        showNotificationWithChannel(app, i, tag, key, idTitle, ResourceStrings.getString(idText), dbg);
    }

    public static void showNotificationWithChannel(Application app, Intent i, String tag, String key, int idTitle, String text, String dbg) {
        String title = ResourceStrings.getString(idTitle);
        showNotificationWithPriority(app, i, tag, key, title, text, dbg);
    }

    public static void showNotificationWithKey(Application app, Intent i, String tag, String key, int icon, String title, String text, String dbg) {
        // These notifications always use the tag "KEY"; the tag argument only feeds the
        // notification id.
        showNotificationWithPendingIntent(app, i, "KEY", tag, key, icon, title, text, dbg);
    }

    /**
     * Show the popup notification with the given intent (with the extras) delivered to onCreate/onNewIntent.
     *
     * @param app      the android application
     * @param i        the intent to be opened with the popup
     * @param idPrefix the tag of the notification
     * @param logTag   its hash code is the id of the notification
     * @param key      its hash code is the request code of the pending intent
     * @param icon     the device icon
     * @param title    the notification title
     * @param text     the notification message
     * @param dbg      logging message prefix
     */
    public static void showNotificationWithPendingIntent(Application app, Intent i, String idPrefix, String logTag, String key, int icon, String title, String text, String dbg)
    {
        final BaseBundle extras = i.getExtras();
        final Set<String> keys = extras != null ? extras.keySet() : null;

        AppLog.logInfo(dbg + " intent.extras.keys=" + (keys != null ? new ArrayList<>(keys) : null));
        // Equal keys give equal request codes.
        final int requestCode = key.hashCode();

        // reuse a running instance of the target activity, extras arrive in onNewIntent
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setFlags and setAction replace whatever flags and action the caller set on the intent.
        i.setAction(Intent.ACTION_MAIN);

        // No update flag is passed. An existing PendingIntent with the same request code and an
        // intent equal apart from extras is returned with its old extras.
        PendingIntent pi = PendingIntent.getActivity(app, requestCode, i, PendingIntent.FLAG_IMMUTABLE);

        // The notification id is logTag.hashCode(), so distinct strings with the same hash replace
        // each other.
        buildAndPostNotification(app, idPrefix, logTag.hashCode(), icon, title, text, pi);
    }

    public static void showNotificationWithPriority(Application app, Intent i, String tag, String key, String title, String text, String dbg) {
        // The early-version icon is used only for an early version outside test mode.
        int icon = ControlFlags.haveEarlyVersion() && !ControlFlags.allowTest() ? ColorIds2.APP_ICON_EARLY : ColorIds2.APP_ICON;

        showNotificationWithKey(app, i, tag, key, icon, title, text, dbg);
    }

    /**
     * Send a notification to the default channel with the default sound and lights,
     * replacing an older one with the same tag and id
     */
    public static void buildAndPostNotification(Application app, String tag, int key, int icon, String title, String text, PendingIntent pi) {
        // On Android 8 and later the "default" channel must exist for the notification to appear.
        Notification notification = new NotificationCompat.Builder(app, "default")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                // default sound and lights
                .setDefaults(Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_LIGHTS)
                .build();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // cleanup old notification
        notificationManager.cancel(tag, key);
        notificationManager.notify(tag, key, notification);
    }

    public static void postPromotionNotification(String title, String text, String pushType, String campaignParams) {
        if (LogUtils.isLogEnabled()) {
            // The campaign parameters are decoded only to build this debug line.
            LogUtils.logDebug(String.format("NotificationUtils.postPromotionNotification: %s->%s", pushType, new String(Base64.decode(campaignParams.getBytes(), Base64.DEFAULT))));
        }
        // A disallowed push type returns before anything is posted or recorded for cancellation.
        if (!AppStartupParamsMgr.isPushTypeAllowed(pushType)){
            return;
        }
        Application app = AppServices.getPlatformStore().getApplication();

        String pn = app.getApplicationContext().getPackageName();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(pn);
        // The data URI carries only query parameters, with no scheme or host. pushPromoAction is
        // the literal text "null".
        Uri uri = new Uri.Builder()
                .appendQueryParameter("push_type", pushType)
                .appendQueryParameter("campaign_params", campaignParams)
                .appendQueryParameter("pushPromoAction", "null")
                .build();

        i.setData(uri);
        // Recorded before posting so cancelPromotionNotifications can find it.
        pendingPromotionTags.add(pushType);

        // pushType is both the id source and the request-code key, so a new promotion of the same
        // push type replaces the previous one.
        showNotificationWithPendingIntent(app, i, "PROMOTION", pushType, pushType, ColorIds2.NOTIFICATION_ICON, title, text, "promotionNotification");
    }


}
