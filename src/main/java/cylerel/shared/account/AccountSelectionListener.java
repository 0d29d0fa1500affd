package cylerel.shared.account;

import java.util.List;

import account.Account;

/**
 * Connects an account list dialog to what it selects for: the accounts to offer, the account
 * selected now, and what to do when the user picks one or clears the choice.
 */
public interface AccountSelectionListener {

    void onClear();

    void selectAccount(Account account);

    /** The names of the accounts to offer. */
    List getAccounts();

    /** The account selected now; none unless the implementation knows it. */
    default Account getSelectedAccount() {
        return null;
    }

    /** Whether the selected account is the default one, so choosing a default is offered. */
    default boolean isSelectionEnabled() {
        return false;
    }
}
