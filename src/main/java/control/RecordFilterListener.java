package control;

/**
 * Hears of a combo record's changes to filter its rows (legs): a RecordListener whose field set
 * is cached until resetFields drops it.
 */
public interface RecordFilterListener extends RecordListener {
    default void onFilterChanged(Record record, FieldIdSnapshot changed) {
        onRecordChanged(record, changed);
    }

    /** Drops the cached field set, so the next getFieldSet builds it from the current settings. */
    void resetFields();
}
