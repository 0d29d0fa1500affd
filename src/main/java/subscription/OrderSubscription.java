package subscription;

import fields.FieldSet;
import control.Record;
import control.RecordListener;

/**
 * A record listener that streams the given fields and hands each update of the record to the
 * callback (e.g. the contract details opener waiting for a contract's type and description).
 */
public class OrderSubscription implements RecordListener {

    /** Gets the record on each update. */
    public interface Callback {
        void onRecord(Record record);
    }

    private final Callback m_callback;
    private final FieldSet m_fields;

    public OrderSubscription(Callback callback, FieldSet fields) {
        m_callback = callback;
        m_fields = fields;
    }

    @Override
    public void onRecordUpdate(Record record) {
        m_callback.onRecord(record);
    }

    @Override
    public FieldSet getFieldSet() {
        return m_fields;
    }
}
