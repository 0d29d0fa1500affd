package r9;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no question shown by a screen (its dialog id kept for removeDialog): title, message, and
 * actions for the positive and negative buttons and for cancelling (back / outside tap).
 */
public class ConfirmationDialog extends AlertDialog {
    private final Activity m_activity;
    private final int m_id;

    public ConfirmationDialog(Activity activity, int id) {
        super(activity);
        m_activity = activity;
        m_id = id;
    }

    public int id() {
        return m_id;
    }

    public void setMessage(int messageId) {
        setMessage(m_activity.getString(messageId));
    }

    public void setPositiveButton(String text, Runnable action) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, (d, w) -> run(action));
    }

    public void setNegativeButton(String text, Runnable action) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, (d, w) -> run(action));
    }

    public void setOnCancelAction(Runnable action) {
        setOnCancelListener(d -> run(action));
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
