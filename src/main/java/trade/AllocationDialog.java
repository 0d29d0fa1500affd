/*
 * Creates an OK-only dialog whose message is the allocation type, followed by the currency in
 * parentheses when there is one.
 */
package trade;

import android.app.Activity;
import android.app.Dialog;

import account.AllocationDetailsHolder;
import cylerel.shared.util.BaseUIUtil;
import res.StringsStateless;

/** Shows what an order's account is: its allocation kind and currency (DialogFactory id 26). */
public final class AllocationDialog {
    private AllocationDialog() {
    }

    public static Dialog create(Activity activity, AllocationDetailsHolder details) {
        StringBuilder text = new StringBuilder();
        // With null details the message is empty. A currency of USD gives the type then " (USD)",
        // and an empty currency gives the type alone.
        if (details != null) {
            text.append(details.getAllocationType());
            if (details.getCurrency() != null && !details.getCurrency().isEmpty()) {
                text.append(" (").append(details.getCurrency()).append(')');
            }
        }
        // The null listener lets OK just close the dialog.
        return BaseUIUtil.createDialogBuilder(activity)
                .setMessage(text.toString())
                .setPositiveButton(StringsStateless.ok, null)
                .create();
    }
}
