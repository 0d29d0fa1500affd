package recordview;

import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;
import fields.FieldSet;

/**
 * Loads one record into a table: it listens to the record in place of the table adapter (the
 * listener that fills the table) and hands each update on to it; the fields streamed are the
 * adapter's. Without an adapter the updates are dropped.
 */
public class OrderSubscription implements RecordListener {
    private RecordListener m_listener;
    private Record m_record;

    /** The table adapter that shows the record; the record held is shown in it at once. */
    public void setTableAdapter(RecordListener adapter) {
        m_listener = adapter;
        if (adapter != null && m_record != null) {
            adapter.onRecordChanged(m_record);
        }
    }

    public void setListener(RecordListener listener) {
        m_listener = listener;
    }

    /** The record to show; shown in the table at once. */
    public void setRecord(Record record) {
        m_record = record;
        if (m_listener != null && record != null) {
            m_listener.onRecordChanged(record);
        }
    }

    @Override
    public void onRecordChanged(Record record, FieldIdSnapshot changed) {
        m_record = record;
        RecordListener listener = m_listener;
        if (listener != null) {
            listener.onRecordChanged(record, changed);
        }
    }

    @Override
    public FieldSet getFieldSet() {
        RecordListener listener = m_listener;
        return listener != null ? listener.getFieldSet() : FieldSet.EMPTY;
    }
}
