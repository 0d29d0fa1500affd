package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import cylerel.app.R;

/**
 * Dialogs built from an action.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** Asks to continue; OK runs the action. The dialog is removed from the activity (id) when closed. */
    @SuppressWarnings("deprecation")
    public static Dialog createActionDialog(final Activity activity, final Runnable action, final int id) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.CONFIRM_CONTINUE)
                .setPositiveButton(R.string.OK, (d, w) -> {
                    if (action != null) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
        dialog.setOnDismissListener(d -> activity.removeDialog(id));
        return dialog;
    }
}
