/*
 * Drives the account spinner of an order's parameters: it opens the account chooser dialog and
 * pushes the chosen account back into the owning parameter item. Item changes pass through
 * selectAccount, which updates the parent's selection model and value before calling the parent's
 * change hook. The spinner's preferred width grows when there are pending orders, to make room for
 * a pending-orders label.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import account.Account;

import control.Control;
import control.ControlFlags;

import cylerel.shared.account.AccountDialog;
import cylerel.shared.account.ExpandableAllocationDisplayMode;
import cylerel.shared.app.AppDialog;
import cylerel.shared.util.ExpandedTouchDelegate;

import strings.ResourceStrings;

import res.StringIds;

import utils.LogUtils;

public class OrderAccountSpinner extends SpinnerBase {
    public final OrderParamItemAccount parent;

    public OrderAccountSpinner(OrderParamItemAccount parent, SpinnerConfig config) {
        super(config);
        this.parent = parent;
    }

    @Override
    public void onItemChanged(Object oldValue, Object newValue) {
        onAccountChanged((Account) oldValue, (Account) newValue);
    }

    /**
     * The previous account is read first because setSelectedAccount replaces it. The parent's
     * change hook then refreshes order state and drops the empty placeholder.
     */
    public final void selectAccount(Account acc) {
        Account oldValue = parent.getSelectedAccount();
        parent.getSelectionModel().setSelected(acc);
        parent.setSelectedAccount(acc);
        parent.onAccountChanged(oldValue, acc);
        LogUtils.logInfo("OrderParamItemAccount.onAccountSelected " + acc);
    }

    /**
     * The old selection argument is unused, because selectAccount reads the previous value from
     * the parent itself.
     */
    public void onAccountChanged(Account oldSelection, Account newSelection) {
        selectAccount(newSelection);
    }

    @Override
    public ExpandedTouchDelegate getTouchDelegate() {
        return null;
    }

    @Override
    public void showDialog(Activity activity, View anchor) {
        // Hides sub-accounts, models and the header, and requests the order-placement chooser
        // mode. Whichever dialog variant the flag picks gets a new callback bound to this spinner.
        Bundle args = new Bundle();
        args.putBoolean(AccountDialog.KEY_SHOW_SUB_ACCOUNTS, false);
        args.putBoolean(AccountDialog.KEY_SHOW_MODELS, false);
        args.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        args.putBoolean(AccountDialog.KEY_SHOW_HEADER, false);
        AppDialog dlg = ControlFlags.isNewDialogEnabled() ?
                parent.new DefaultAccountAllocationDialog(activity, args, new AccountSelectionCallback(this)) :
                parent.new AccountSelectionDialog(activity, args, new AccountSelectionCallback(this));

        setDialog(dlg);
        dlg.show();
    }

    @Override
    public int getPreferredWidth() {
        final int bsw = super.getPreferredWidth();

        if (!Control.getInstance().hasPendingOrders())
            return bsw;

        final String pending = ResourceStrings.getString(StringIds.pending_orders_label);
        // Adds 80% of the label's measured width; for example, a 200 px base and a 50 px label
        // give 240.
        return (int)(bsw + getPaint().measureText(pending) * 0.8);
    }
}
