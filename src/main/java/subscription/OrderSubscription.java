package subscription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fields.FieldSet;
import control.Record;
import control.RecordListener;

/**
 * A record listener that streams the given fields and hands each update of the record to the
 * callback (e.g. the contract details opener waiting for a contract's type and description).
 * Without a callback it is a group: the listeners added (e.g. a contract-details section) get the
 * updates, and the fields streamed are theirs.
 */
public class OrderSubscription implements RecordListener {

    /** Gets the record on each update. */
    public interface Callback {
        void onRecord(Record record);
    }

    private Callback m_callback;
    private final FieldSet m_fields;

    private final List<RecordListener> m_members = new CopyOnWriteArrayList<>();

    public OrderSubscription(Callback callback, FieldSet fields) {
        m_callback = callback;
        m_fields = fields;
    }

    /** A group of listeners (add/set). */
    public OrderSubscription() {
        this(null, null);
    }

    /** The callback that gets the record's updates from now on (none for null). */
    public void setListener(Callback callback) {
        m_callback = callback;
    }

    /** The record followed: shown to the callback at once. */
    public void setRecord(Record record) {
        Callback callback = m_callback;
        if (callback != null && record != null) {
            callback.onRecord(record);
        }
    }

    public void add(RecordListener listener) {
        if (listener != null && !m_members.contains(listener)) {
            m_members.add(listener);
        }
    }

    /** The group holds only this listener (none for null). */
    public void set(RecordListener listener) {
        m_members.clear();
        add(listener);
    }

    @Override
    public void onRecordUpdate(Record record) {
        if (m_callback != null) {
            m_callback.onRecord(record);
        }
        for (RecordListener member : m_members) {
            member.onRecordChanged(record);
        }
    }

    @Override
    public FieldSet getFieldSet() {
        if (m_fields != null) {
            return m_fields;
        }
        FieldSet fields = new FieldSet();
        for (RecordListener member : m_members) {
            fields.addAll(member.getFieldSet());
        }
        return fields;
    }
}
