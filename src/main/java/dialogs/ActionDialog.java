package dialogs;

import android.app.Activity;

/**
 * A question whose texts and buttons the subclass sets in onCreate (before super.onCreate builds
 * the views), e.g. "discard changes?" with No / Yes running the actions.
 */
public class ActionDialog extends BaseMessageDialog {
    public ActionDialog(Activity activity, int dialogId) {
        super(activity, dialogId, false, false);
    }

    /** The action "yes" runs (null: none). */
    public void setAction(Runnable action) {
        positiveAction = action;
    }

    /** Shows the dialog unless its screen is finishing or gone. */
    public void safeShow() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            show();
        }
    }
}
