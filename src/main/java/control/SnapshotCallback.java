package control;

/** Gets a record once its one-off snapshot has arrived (or at once when none is needed). */
public interface SnapshotCallback {
    void onSnapshot(Record record);
}
