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
}
