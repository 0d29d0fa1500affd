package cylerel.shared.account;

/**
 * What a tap on an account in the ticket's account list does: pick the account for this order, or
 * make it the default account for new orders.
 */
public enum AccountOperationMode {
    SELECT_ACCOUNT,
    SET_DEFAULT_ACCOUNT
}
