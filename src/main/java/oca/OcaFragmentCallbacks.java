package oca;

import control.Record;

/**
 * A screen part that shows a contract's market data: told each time the contract's record changes.
 */
public interface OcaFragmentCallbacks {
    void updateFromRecord(Record record);
}
