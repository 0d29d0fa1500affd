package cylerel.impact.app.unsupported;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import strings.ResourceStrings;

/**
 * What the Impact app's "not supported here" sheets offer: opening the full trading app (package
 * BaseUIUtil.PACKAGE_NAME), or its store page when it is not installed.
 */
public class ImpactBaseUnsupportedBottomSheetDialog {

    private ImpactBaseUnsupportedBottomSheetDialog() {
    }

    /** The label of the "open the trading app" buttons. */
    public static String openATWSText() {
        return ResourceStrings.getString(R.string.impact_open_parent_app);
    }

    /** Whether the full trading app is installed. */
    public static boolean hasParentATWSPackage() {
        Context context = ResourceStrings.context();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(BaseUIUtil.PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the full trading app, else its store page; nothing without an activity. */
    public static void openATWSorGooglePlay(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(BaseUIUtil.PACKAGE_NAME);
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            BaseUIUtil.openUrl(activity, BaseUIUtil.getPackageUrl(BaseUIUtil.PACKAGE_NAME));
        }
    }
}
