package dialogs;

import android.app.Activity;

import cylerel.app.R;

/**
 * The close-all-positions error (dialog 113): the server's error text under the "Error" title,
 * with an OK button that closes it. The text is set again each time the dialog is shown
 * (onPrepareDialog), since the activity keeps the dialog.
 */
public class CapErrorDialog extends BaseTwsDialog {

    public CapErrorDialog(Activity activity, String message) {
        super(activity, message, null, R.string.ERROR, R.string.OK, NO_BUTTON, null, null, null);
    }

    public void setErrorMessage(String message) {
        setMessage(message);
    }
}
