package allocation;

import android.app.Activity;
import android.app.Dialog;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import strings.ResourceStrings;

/** The allocation of an order placed for an advisor's group, profile or model account. */
public final class AllocationHelper {
    private AllocationHelper() {
    }

    /**
     * The post-trade screen shows an order placed for an allocatable account: that account becomes
     * the allocation's current account, so the allocation screens opened from there show it.
     */
    public static void startAllocationFlow(Activity activity, Account account) {
        if (activity != null && account != null && account.isAllocatable()) {
            AllocationDataHolder.setCurrentAccount(account);
        }
    }

    /**
     * The allocation of the order's account (its kind and currency); OK runs onDone (the screen
     * refreshes the order).
     */
    public static Dialog createAllocationDialog(Activity activity, AllocationDetailsHolder details, Runnable onDone) {
        String message = details == null ? ResourceStrings.getString(R.string.NONE)
                : details.getAllocationType().name() + (details.getCurrency() != null ? " " + details.getCurrency() : "");
        return BaseUIUtil.createMessageDialog(activity, message, android.R.string.ok, 0, onDone, null, null);
    }
}
