package cylerel.shared.account;

/**
 * Where the account chooser is shown, which decides whether allocation groups and profiles are
 * offered next to the accounts: the main account chooser, or the chooser of the order ticket.
 */
public enum ExpandableAllocationDisplayMode {
    PRIMARY_CHOOSER,
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT
}
