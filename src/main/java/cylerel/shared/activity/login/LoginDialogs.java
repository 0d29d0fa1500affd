package cylerel.shared.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import cylerel.app.R;

/**
 * Dialogs of the login screens around opening a link (the web pages reached from the login
 * screen): the wait while the link opens, and the failure.
 */
public final class LoginDialogs {
    private LoginDialogs() {
    }

    @SuppressWarnings("deprecation")
    public static Dialog createLinkDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(activity.getText(R.string.LINK_OPENING));
        return dialog;
    }

    public static Dialog createLinkErrorDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.LINK_OPEN_FAILED)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
