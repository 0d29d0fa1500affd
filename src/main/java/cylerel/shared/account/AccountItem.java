package cylerel.shared.account;

import account.Account;

/** One row of an account list (AccountListBase): the account it stands for. */
public interface AccountItem {
    Account getAccount();
}
