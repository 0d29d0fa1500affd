package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Record;

/**
 * A row of the order screen that shows one contract's record (e.g. OrderSymbolRow, the symbol and
 * exchange header): a tap on the row goes to the screen's click listener, and bindRecord shows the
 * row for a record; subclasses bind their own views and call super.
 */
public class OrderRowBase {
    protected final Activity activity;
    protected final View root;
    private Record m_record;

    public OrderRowBase(Activity activity, View root, View.OnClickListener clickListener, boolean adjustFlagsWidthAndHeight, Record record) {
        this.activity = activity;
        this.root = root;
        m_record = record;
        root.setOnClickListener(clickListener);
    }

    /** The record the row shows. */
    public Record record() {
        return m_record;
    }

    /** Shows the row for the record; a null record keeps the one shown. */
    public void bindRecord(Record rec) {
        if (rec != null) {
            m_record = rec;
        }
    }
}
