package cylerel.activity.contractdetails4;

/**
 * A tab source of the new contract details screen that may hold the placeholder ("fake") tab
 * (ContractDetails4TabDescriptor.fake); the screen skips it when it picks a tab to show.
 */
public interface OrderFieldBase {
    /** The fake tab's index, or -1 when there is none. */
    int getFakeTabIndex();
}
