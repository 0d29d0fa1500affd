package confirm;

import android.app.Activity;

import dialogs.BaseMessageDialog;
import res.StringIds;
import strings.ResourceStrings;

/**
 * Asks whether to cancel the order: Yes runs the cancel, No just closes.
 */
public class CancelOrderConfirmDialog extends BaseMessageDialog {
    public CancelOrderConfirmDialog(Activity activity, int dialogId, Runnable onCancelOrder) {
        super(activity, dialogId, false, false);
        setMessageText(ResourceStrings.get(StringIds.cancel_order_question));
        setNegativeButton(ResourceStrings.get(StringIds.no), null);
        setPositiveButton(ResourceStrings.get(StringIds.yes), onCancelOrder);
    }
}
