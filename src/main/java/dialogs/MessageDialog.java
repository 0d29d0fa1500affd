package dialogs;

import android.app.Activity;

/**
 * A message dialog built at once from its title (with icon) and message; OK and Cancel as the
 * owner sets them.
 */
public class MessageDialog extends BaseMessageDialog {
    public MessageDialog(Activity activity, int dialogId, String title, Integer iconRes, String message) {
        super(activity, dialogId, false, false);
        setTitleText(title, iconRes);
        setMessageText(message);
    }
}
