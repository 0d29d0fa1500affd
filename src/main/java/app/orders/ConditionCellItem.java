package app.orders;

import model.BaseColumnModel;

import utils.BaseDataRecord;

/**
 * The host an orders logic works through (the list model it fills): it runs the logic's work in
 * order on its own thread, builds the row of an order record and shows load errors.
 */
public interface ConditionCellItem {

    /** Runs the task after the tasks handed over before it. */
    void execute(Runnable task);

    /** The row for the record; row is the existing row of that record, null when new. */
    BaseColumnModel createRow(BaseDataRecord record, BaseColumnModel row);

    /** The list could not be loaded: shows the error text. */
    void showError(String errorText);
}
