package cylerel.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import res.StringIds;

import strings.ResourceStrings;

import localization.ContractStrings;

import utils.LinkUtils;
import utils.LogUtils;

public abstract class SystemNavigationUtils extends LinkUtils {

    /**
     * Open the DataUsage activity in the android system settings
     *
     * @param context
     */
    public static void openDataUsageSettings(Context context) {
        try {
            LogUtils.logWithFlag("opening Android/Settings/DataUsage...", true);
            Intent iPreview = new Intent();
            // An explicit component in the system settings package. Where it is absent,
            // canStartActivity fails and only an error is logged.
            iPreview.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            // NEW_TASK is needed because context may not be an Activity.
            iPreview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseUIUtil.canStartActivity(iPreview))
                context.startActivity(iPreview);
            else
                LogUtils.logError("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers never see a failure.
            LogUtils.logErrorWithCause("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }

    /**
     * Open the mobile tool for the given uri
     * @param activity the activity which starts the tool
     * @param uri the uri for the mobile tool
     * @param param (optional) mobile tool parameter value
     * @return the message for the user
     */
    public static String openMobileToolUri(Activity activity, Uri uri, MobileTool.OrderFieldBase param) {
        MobileTool tool = MobileTool.getMobileToolByURI(uri);
        if (null != tool)
            return tool.open(activity, uri, param);
        else {
            // An unknown URI opens nothing; the caller gets a message containing the URI text.
            String message = ResourceStrings.getString(StringIds.UNKNOWN_TOOL_LINK);
            return ContractStrings.format(message, uri.toString());
        }
    }
}
