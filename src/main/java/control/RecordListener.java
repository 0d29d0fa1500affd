package control;

import fields.FieldSet;

/**
 * Hears of a Record's changes. Implement either form of onRecordChanged (the two-argument form
 * also gets the ids that changed) or onRecordUpdate; fields()/getFieldSet() name the fields the
 * listener needs streamed.
 */
public interface RecordListener {

    default void onRecordChanged(Record record, FieldIdSnapshot changed) {
        onRecordChanged(record);
    }

    default void onRecordChanged(Record record) {
        onRecordUpdate(record);
    }

    default void onRecordUpdate(Record record) {
    }

    default FieldSet getFieldSet() {
        return FieldSet.EMPTY;
    }

    default FieldSet fields() {
        return getFieldSet();
    }

    /** The portfolio columns the listener wants with the record (NONE: only the market-data fields). */
    default portfolio.PortfolioColumnSet getPortfolioColumns() {
        return portfolio.PortfolioColumnSet.NONE;
    }
}
