/*
 * Connects an account chooser dialog to an order-entry account spinner. A pick from the dialog
 * reaches the spinner only if the spinner's adapter holds that account. Account names come from
 * the parent's order rules. The selected account and the enabled flag are read from the
 * TradeAccountManager entry resolved for the order context's account, and fall back to the
 * listener interface defaults.
 */
package cylerel.shared.activity.orders;

import account.Account;

import cylerel.shared.account.AccountSelectionListener;
import cylerel.shared.app.TradeAccountManager;

import java.util.List;
import java.util.function.Function;

import utils.BackPressResult;
import utils.LogUtils;

public class AccountSelectionCallback implements AccountSelectionListener {
    public final OrderAccountSpinner spinner;

    public AccountSelectionCallback(OrderAccountSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClear() { }

    @Override
    public void selectAccount(Account acc) {
        // A null account, or one the spinner adapter cannot find (position -1), is only logged, so
        // the dialog cannot select an account the spinner has no row for.
        if (acc != null && spinner.getSpinnerAdapter().getPosition(acc) >= 0) {
            spinner.selectAccount(acc);
        } else {
            LogUtils.logError(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", acc));
        }
    }

    @Override
    public Account getSelectedAccount() {
        // Falls back to the interface default when no manager entry is available.
        return (Account) getAccountManagerEntry()
                .map((Function<TradeAccountManager.AccountSnapshot, Account>) TradeAccountManager.AccountSnapshot::getAccountValue)
                .orElse(AccountSelectionListener.super.getSelectedAccount());
    }

    @Override
    public List getAccounts() {
        return OrderUtils.getAccountNames(spinner.parent.getRulesResponse());
    }

    @Override
    public boolean isSelectionEnabled() {
        // The entry's default flag is what reports the selection as enabled.
        return (Boolean) getAccountManagerEntry()
                .map((Function<TradeAccountManager.AccountSnapshot, Boolean>) TradeAccountManager.AccountSnapshot::isDefault)
                .orElse(AccountSelectionListener.super.isSelectionEnabled());
    }

    public final BackPressResult getAccountManagerEntry() {
        return TradeAccountManager.getInstance()
                .map((Function<TradeAccountManager, TradeAccountManager.AccountSnapshot>) this::findAccountEntry);
    }

    public final TradeAccountManager.AccountSnapshot findAccountEntry(TradeAccountManager manager) {
        // Resolves against the account held by the order context, not against the spinner's
        // current value.
        return manager.resolveAccount(BackPressResult
                .fromAccount(spinner.parent.dataHolder.getOrderContext().getAccount()));
    }
}
