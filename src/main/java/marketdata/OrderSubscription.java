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

    public OrderSubscription(OcaFragmentCallbacks listener, FieldSet fields) {
        m_listener = listener;
        m_fields = FieldSet.of(fields);
    }

    @Override
    public void onRecordChanged(Record record, FieldIdSnapshot changed) {
        if (m_listener != null) {
            m_listener.updateFromRecord(record);
        }
    }

    @Override
    public FieldSet getFieldSet() {
        return m_fields;
    }
}
