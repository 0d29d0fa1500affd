/*
 * Feeds the in-memory push messages into a list view and tracks which single row is open. The
 * constructor loads a snapshot of the store's rows into the TableModel and registers as a store
 * listener. Each later store change is reposted to the main thread, where the rows are reloaded
 * and the open row is found again. Opening a row sets its locked flag, which getView reads to show
 * the message text, and clears its unread flag, which drives the bold title. The TableController
 * callbacks mostly map onto a reload, a redraw or the open/close toggle in isExpanded.
 */
package pushmessages;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cylerel.app.R;
import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.ui.table.TableController;
import cylerel.shared.ui.table.TableModel;
import model.TableRow;
import quotes.RowListener;

/**
 * The TWS push messages list: one row per message of the store, newest first. Tapping a row
 * opens (expands) it to show the text and marks it read; one row is open at a time.
 */
public class PushMessageAdapter extends BaseAdapter implements TableController, PushMessageStore.Listener {
    private final Activity m_activity;
    private final PushMessageStore m_store;
    private final TableModel m_model = new TableModel();
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private RowListener m_listener;
    /**
     * Position of the open row in the model's rows, -1 when none; rows move as messages arrive, so
     * onMessagesChanged recomputes it after every reload.
     */
    private int m_expanded = -1;

    public PushMessageAdapter(Activity activity, PushMessageStore store) {
        m_activity = activity;
        m_store = store;
        m_model.setAdapter(this);
        m_model.setRows(store.getRows());
        store.addListener(this);
        // A request flagged before this adapter existed opens the newest unread message right
        // away.
        if (store.isExpandLatest()) {
            expandLatest();
        }
    }

    private void expandLatest() {
        int latest = m_store.latestUnreadIndex();
        if (latest >= 0) {
            // Goes through the toggle so the row is locked and marked read; if that row is already
            // open, this closes it instead.
            isExpanded(latest);
        }
        // Cleared even when nothing was opened, so one request opens at most one message; the
        // store's resulting notification only reloads the rows.
        m_store.setExpandLatest(false);
    }

    @Override
    public void onMessagesChanged() {
        // The store calls listeners on whichever thread changed it; posting to the main looper
        // keeps the model and m_expanded updates on one thread.
        m_main.post(() -> {
            // Taken before setRows, since afterwards m_expanded may point at another message: with
            // row 0 open and a new message arriving, the old row moves to 1 and indexOf gives 1,
            // or -1 if it was removed.
            TableRow open = getSelectedRow();
            m_model.setRows(m_store.getRows());
            m_expanded = open != null ? getRows().indexOf(open) : -1;
            if (m_store.isExpandLatest()) {
                expandLatest();
            }
        });
    }

    public List getRows() {
        return m_model.getRows();
    }

    public TableRow getSelectedRow() {
        List rows = getRows();
        // An out-of-range index, e.g. after the rows shrank, yields null instead of throwing.
        return m_expanded >= 0 && m_expanded < rows.size() ? (TableRow) rows.get(m_expanded) : null;
    }

    public int findRowIndex(RowFilter filter) {
        List rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (filter.accept(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the row (closing the one open before), or closes it when it is open; returns whether
     * it is open now. An opened message counts as read.
     */
    @Override
    public boolean isExpanded(int row) {
        List rows = getRows();
        if (row < 0 || row >= rows.size()) {
            return false;
        }
        // The previously open row is unlocked first so its text hides; the range check guards
        // against an index left stale by a shrink.
        if (m_expanded >= 0 && m_expanded < rows.size()) {
            ((PushMessageRow) rows.get(m_expanded)).setLocked(false);
        }
        // Example: with row 2 open, isExpanded(2) closes it and returns false; isExpanded(5) then
        // opens row 5, marks it read and returns true.
        if (m_expanded == row) {
            m_expanded = -1;
        } else {
            m_expanded = row;
            PushMessageRow opened = (PushMessageRow) rows.get(row);
            opened.setLocked(true);
            opened.setUnread(false);
        }
        // getView reads the locked and unread flags, so the list must be redrawn to show the
        // change.
        notifyDataSetChanged();
        return m_expanded == row;
    }

    @Override
    public int getCount() {
        return getRows().size();
    }

    @Override
    public Object getItem(int position) {
        return getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The store key grows with each added message, which makes it usable as a stable item id.
        return ((PushMessageRow) getItem(position)).getRowKey();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and every field is set below on each call so nothing from the
        // previous row remains.
        View view = convertView != null ? convertView
            : LayoutInflater.from(parent.getContext()).inflate(R.layout.tws_push_row, parent, false);
        PushMessageRow row = (PushMessageRow) getItem(position);
        TextView title = view.findViewById(R.id.push_message_title);
        TextView time = view.findViewById(R.id.push_message_time);
        TextView text = view.findViewById(R.id.push_message_text);
        title.setText(row.getTitle());
        title.setTypeface(null, row.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        time.setText(DateFormat.format("yyyy-MM-dd HH:mm", row.getTime()));
        text.setText(row.getText());
        // The text shows only for the locked row, which is the open one.
        text.setVisibility(row.isLocked() ? View.VISIBLE : View.GONE);
        return view;
    }

    // TableController

    @Override
    public boolean isRowSelected(int pos) {
        return pos == m_expanded;
    }

    @Override
    public void runDelayed(boolean delayedNotify, int delayMillis, Runnable run) {
        // Runs the task on the main thread after delayMillis, and redraws afterwards only when
        // asked.
        m_main.postDelayed(() -> {
            run.run();
            if (delayedNotify) {
                notifyDataSetChanged();
            }
        }, delayMillis);
    }

    @Override
    public void refreshAll() {
        reload();
    }

    @Override
    public Activity activity() {
        return m_activity;
    }

    @Override
    public TableModel getModel() {
        return m_model;
    }

    @Override
    public void setListener(RowListener listener) {
        m_listener = listener;
    }

    /**
     * Push messages have no fields to update.
     */
    @Override
    public void updateField(String columnKey, int value) {
        notifyDataSetChanged();
    }

    @Override
    public void clearCache() {
        // Rows are the store's own objects and survive a reload, so the open one must be unlocked
        // here or its text would stay shown with no row counted as open.
        TableRow open = getSelectedRow();
        if (open != null) {
            ((PushMessageRow) open).setLocked(false);
        }
        m_expanded = -1;
        reload();
    }

    /**
     * The fragment's list does the scrolling; the adapter only redraws.
     */
    @Override
    public void scrollToRow(int pos) {
        notifyDataSetChanged();
    }

    @Override
    public void removeRow(int pos) {
        List rows = getRows();
        if (pos >= 0 && pos < rows.size()) {
            // The store notifies its listeners, so the list refreshes through onMessagesChanged,
            // not here.
            m_store.remove((PushMessageRow) rows.get(pos));
        }
    }

    @Override
    public void reload() {
        m_model.setRows(m_store.getRows());
    }

    @Override
    public void notifyChange() {
        notifyDataSetChanged();
    }

    @Override
    public void collapseAll() {
        if (m_expanded >= 0) {
            // Toggling the open row closes it.
            isExpanded(m_expanded);
        }
    }

    /**
     * The store keeps the newest first.
     */
    @Override
    public void sortRows() {
        reload();
    }

    @Override
    public void selectRows(int[] indexes) {
        if (indexes != null && indexes.length > 0) {
            // Only the first index is used, and since this is a toggle, an index that is already
            // open closes.
            isExpanded(indexes[0]);
        }
    }

    @Override
    public void onRowClicked(TableRow row) {
        int index = getRows().indexOf(row);
        // An index of -1 means the row is not in this list, and nothing changes.
        if (index >= 0) {
            isExpanded(index);
        }
    }
}
