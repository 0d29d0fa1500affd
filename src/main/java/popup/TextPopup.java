package popup;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Small dialog that shows a cell's value and the details behind it (e.g. NBBO details).
 */
public final class TextPopup {

    private TextPopup() {
    }

    /**
     * Shows details under the title; nothing is shown without an activity or details.
     */
    public static void show(Activity activity, String details, String title) {
        if (activity == null || activity.isFinishing() || details == null || details.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(details)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
