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
}
