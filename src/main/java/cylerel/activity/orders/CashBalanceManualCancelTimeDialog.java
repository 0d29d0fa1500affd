/*
 * Manual cancel-time dialog for closing a cash balance. setCashBalanceCloseInitialArguments puts
 * the closed currency symbol and order origin in a bundle and passes it to setInitialArguments
 * with the dialog's title and button strings. onStart reads both values back from getArguments().
 * It installs a listener whose action opens the close-currency bottom sheet with those values and
 * the chosen time in milliseconds.
 */
package cylerel.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import app.broker.AppServices;

import cylerel.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.ManualCancelTimeDialog;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {

    /**
     * Argument keys written by setCashBalanceCloseInitialArguments and read back in onStart.
     */
    public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

    public void setCashBalanceCloseInitialArguments(Account account, String closedCurrencySymbol, String orderOrigin) {
        final Bundle args = new Bundle();
        args.putString(CLOSED_CURRENCY_SYMBOL, closedCurrencySymbol);
        args.putString(ORDER_ORIGIN, orderOrigin);
        super.setInitialArguments(args, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is installed again on each onStart. Only the first runnable is supplied,
        // and the other two arguments are null.
        setOnAlertDialogFragmentListener(createOnAlertDialogFragmentListener(new Runnable() {
            @Override
            public void run() {
                Activity topActivity = AppServices.getTopActivity();
                // The sheet opens only when the top activity is a FragmentActivity, since its
                // support fragment manager is needed. Otherwise the action does nothing.
                if (topActivity instanceof FragmentActivity) {
                    final FragmentManager fragmentManager = ((FragmentActivity) topActivity).getSupportFragmentManager();
                    BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                            topActivity,
                            fragmentManager,
                            getArguments().getString(CLOSED_CURRENCY_SYMBOL),
                            getArguments().getString(ORDER_ORIGIN),
                            getValuesInMilliSeconds(), null);
                }
            }
        }, null, null ));
    }
}
