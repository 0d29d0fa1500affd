package oca;

import control.Record;

/**
 * A screen part that shows a contract's market data: told each time the contract's record changes.
 */
public interface OcaFragmentCallbacks extends subscription.OrderSubscription.Callback {
    void updateFromRecord(Record record);

    /** As a record subscription's callback: each update of the record is shown. */
    @Override
    default void onRecord(Record record) {
        updateFromRecord(record);
    }
}
