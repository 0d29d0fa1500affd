package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import account.Account;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import strings.ResourceStrings;

/** The order ticket's account notices: the order's allocation question and the submitted notice. */
public final class AccountDialogs {

    private AccountDialogs() {
    }

    /** Asks whether the order may go through the allocation (described); yes runs accept. */
    public static Dialog createAllocationDialog(Activity activity, String allocation, Runnable accept) {
        return BaseUIUtil.createQuestionDialog(activity, ResourceStrings.getFormattedString(R.string.ALLOCATION_QUESTION, allocation),
                android.R.string.yes, android.R.string.no, accept, null);
    }

    /** Tells the user which account the order was submitted for (nothing without an account). */
    public static void notifyOrderSubmitted(Activity activity, Account account) {
        if (activity == null || account == null) {
            return;
        }
        String name = account.getDisplayName() != null ? account.getDisplayName() : account.id();
        Toast.makeText(activity, ResourceStrings.getFormattedString(R.string.ORDER_SUBMITTED_FOR, name), Toast.LENGTH_SHORT).show();
    }
}
