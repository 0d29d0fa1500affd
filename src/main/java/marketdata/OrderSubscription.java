package marketdata;

import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;
import fields.FieldSet;
import oca.OcaFragmentCallbacks;

/**
 * A market-data subscription of a screen part: streams the given fields of a record and hands
 * each change of the record to the part (updateFromRecord).
 */
public class OrderSubscription implements RecordListener {
    private final OcaFragmentCallbacks m_listener;
    private final FieldSet m_fields;
    private volatile RecordListener m_recordListener;
    private Record m_record;

    public OrderSubscription(OcaFragmentCallbacks listener, FieldSet fields) {
        m_listener = listener;
        m_fields = FieldSet.of(fields);
    }

    @Override
    public void onRecordChanged(Record record, FieldIdSnapshot changed) {
        if (m_listener != null) {
            m_listener.updateFromRecord(record);
        }
        RecordListener listener = m_recordListener;
        if (listener != null) {
            listener.onRecordChanged(record, changed);
        }
    }

    /** Also hands each change to this listener (null: no more). */
    public void setListener(RecordListener listener) {
        m_recordListener = listener;
    }

    /** Listens to this record from now on (and no more to the one before). */
    public synchronized void setRecord(Record record) {
        if (m_record != null) {
            m_record.removeListener(this);
        }
        m_record = record;
        if (record != null) {
            record.addListener(this);
        }
    }

    @Override
    public FieldSet getFieldSet() {
        return m_fields;
    }
}
