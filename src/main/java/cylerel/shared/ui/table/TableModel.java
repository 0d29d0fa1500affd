package cylerel.shared.ui.table;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table and the adapter that shows them. Changes may come from any thread; the
 * adapter is told on the main thread.
 */
public class TableModel {
    private static final Handler s_main = new Handler(Looper.getMainLooper());

    private final List m_rows = new ArrayList();
    private BaseAdapter m_adapter;

    public synchronized List getRows() {
        return new ArrayList(m_rows);
    }

    public void setRows(List rows) {
        synchronized (this) {
            m_rows.clear();
            if (rows != null) {
                m_rows.addAll(rows);
            }
        }
        notifyChanged();
    }

    public BaseAdapter getAdapter() {
        return m_adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        m_adapter = adapter;
    }

    /**
     * Drops all rows.
     */
    public void reset() {
        setRows(null);
    }

    public void notifyRowUpdated(int row) {
        if (row >= 0) {
            notifyChanged();
        }
    }

    public void notifyChanged() {
        final BaseAdapter adapter = m_adapter;
        if (adapter == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adapter.notifyDataSetChanged();
        } else {
            s_main.post(adapter::notifyDataSetChanged);
        }
    }
}
