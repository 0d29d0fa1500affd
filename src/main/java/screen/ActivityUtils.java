package screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import cylerel.app.R;

/**
 * Screen helpers shared by the activities.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Asks whether to leave the app; yes closes all of the app's screens. */
    public static Dialog createExitDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.EXIT_APP_CONFIRM)
                .setPositiveButton(R.string.OK, (d, which) -> activity.finishAffinity())
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }

    /** orientation: one of the ActivityInfo.SCREEN_ORIENTATION_ values. */
    public static void setScreenOrientation(Activity activity, int orientation) {
        if (activity != null && activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /** A short message at the bottom of the view's screen; nothing without a view. */
    public static void showSnackBar(View view, CharSequence text) {
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
        }
    }

    /** Appends the activity's own page configuration items (when it offers any) to the list. */
    public static void addConfigItems(cylerel.activity.base.BaseActivity activity,
                                      java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items) {
        cylerel.shared.activity.configmenu.PageConfigProvider provider = activity != null ? activity.pageConfigProvider() : null;
        if (provider != null && items != null) {
            java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> own = provider.configItemsList();
            if (own != null) {
                items.addAll(own);
            }
        }
    }

    /** As addConfigItems(activity, items), when withActivityItems. */
    public static void addConfigItems(cylerel.activity.base.BaseActivity activity,
                                      java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items, boolean withActivityItems) {
        if (withActivityItems) {
            addConfigItems(activity, items);
        }
    }

    /**
     * Appends the items every screen's menu offers besides its own (as the welcome screen's): report a
     * problem (uploads the diagnostics), unless the list has it already.
     */
    public static void addExtraConfigItems(cylerel.activity.base.BaseActivity activity,
                                           java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items) {
        if (activity == null || items == null) {
            return;
        }
        for (cylerel.shared.activity.configmenu.PageConfigContext item : items) {
            if ("UploadDiagnostics".equals(item.getKey())) {
                return;
            }
        }
        items.add(new cylerel.shared.activity.configmenu.PageConfigContext(
                strings.ResourceStrings.getString(cylerel.app.R.string.REPORT_PROBLEM),
                cylerel.shared.activity.configmenu.PageConfigContext.PageConfigType.ACTION,
                () -> cylerel.shared.log.Uploader.upload(activity, false, cylerel.shared.log.Uploader.LogType.USER),
                null, "UploadDiagnostics"));
    }
}
