package dialogs;

import android.app.Activity;
import android.app.Dialog;

import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import strings.ResourceStrings;
import views.ViewTags;

/**
 * The order ticket's questions before a transmit: the account is blocked, confirm the transmit,
 * the order has a fractional (or cash) size. Each dialog is tagged with its dialog id.
 */
public final class OrderDialogs {

    private OrderDialogs() {
    }

    /** Tells the user the account cannot trade (one OK button). */
    public static Dialog createBlockedAccountDialog(Activity activity, int id) {
        Dialog dialog = BaseUIUtil.createDialogBuilder(activity)
                .setMessage(ResourceStrings.getString(R.string.ACCOUNT_BLOCKED_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        ViewTags.tagDialog(dialog, String.valueOf(id));
        return dialog;
    }

    /** Yes transmits; no (or dismissing, when cancelable) runs cancel. */
    public static Dialog createConfirmTransmitDialog(Activity activity, Runnable transmit, Runnable cancel, boolean cancelable, int id) {
        Dialog dialog = BaseUIUtil.createQuestionDialog(activity, ResourceStrings.getString(R.string.CONFIRM_TRANSMIT_MESSAGE),
                android.R.string.yes, android.R.string.no, transmit, cancel);
        dialog.setCancelable(cancelable);
        if (cancel != null) {
            dialog.setOnCancelListener(d -> cancel.run());
        }
        ViewTags.tagDialog(dialog, String.valueOf(id));
        return dialog;
    }

    /** The alert text (fractional shares / cash quantity); OK transmits, cancel runs decline. */
    public static Dialog createFractionsAlertDialog(Activity activity, Runnable transmit, Runnable decline, String alert) {
        Dialog dialog = BaseUIUtil.createQuestionDialog(activity, alert, android.R.string.ok, android.R.string.cancel, transmit, decline);
        dialog.setCancelable(false);
        return dialog;
    }
}
