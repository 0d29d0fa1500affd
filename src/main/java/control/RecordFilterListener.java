package control;

/** Hears of a combo record's changes to filter its rows (legs). */
public interface RecordFilterListener {
    void onFilterChanged(Record record, FieldIdSnapshot changed);
}
