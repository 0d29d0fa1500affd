package cylerel.activity.login;

import android.app.Activity;
import android.app.AlertDialog;

import cylerel.app.R;

/**
 * Tells the user that the login was rejected because the user name or password is wrong.
 */
public class InvalidLoginDialog extends AlertDialog {
    public InvalidLoginDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        setTitle(R.string.INVALID_LOGIN_TITLE);
        setMessage(activity.getText(R.string.INVALID_LOGIN_MESSAGE));
        setButton(BUTTON_POSITIVE, activity.getText(R.string.OK), (d, which) -> d.dismiss());
    }
}
