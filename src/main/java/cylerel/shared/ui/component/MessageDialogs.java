package cylerel.shared.ui.component;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Plain message dialogs: the message with an OK button that closes it. Nothing is shown for an
 * activity that is finishing.
 */
public final class MessageDialogs {
    private MessageDialogs() {
    }

    public static void show(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
