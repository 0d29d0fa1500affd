package app.broker;

import androidx.fragment.app.FragmentActivity;

import control.Record;

import fields.FieldSet;

/**
 * Shows records and retrieves viewer models.
 */
public interface RecordViewer {
    /**
     * Showing a record needs a FragmentActivity, not just a plain Activity.
     */
    void showRecord(FragmentActivity activity, Record record);

    FieldSet getRecordViewModel();

    default void show(FragmentActivity activity, Record record) {
        showRecord(activity, record);
    }

    /** The fields showing a record needs. */
    default FieldSet requiredFields() {
        return getRecordViewModel();
    }
}
