/*
 * Keeps a table of FyiTableRow objects in step with the notification list of the push handler that
 * FyiUnreadCounterMgr provides. startListening registers with that handler and loads its current
 * messages. Every listener callback then rebuilds the rows from the handler's full list. The
 * selection, empty status and message id live in volatile fields for other code to read, and only
 * the empty-status and message setters notify.
 */
package cylerel.shared.fyi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.widget.BaseAdapter;

import cylerel.shared.ui.table.TableModel;
import feature.fyi.lib.model.FYINotification;
import push.PushHandler;
import session.FyiNotificationListener;

/**
 * The FYI list: one FyiTableRow per notification of the paid login's push handler, kept up to
 * date while listening. It remembers which row is selected (and whether opened) across reloads,
 * what the empty list says, and a message shown instead of the list (e.g. notifications closed).
 */
public class FyiListTableModel extends TableModel implements FyiNotificationListener {

    public enum EmptyStatus { LOADING, NO_NOTIFICATIONS }

    /**
     * rebuild always sets NO_NOTIFICATIONS, so LOADING lasts only until the first list arrives.
     */
    private volatile EmptyStatus m_emptyStatus = EmptyStatus.LOADING;
    private volatile int m_messageId;
    private volatile String m_selectedId;
    private volatile FyiTableRow.FyiRowState m_selectedState;
    private PushHandler m_handler;

    public FyiListTableModel() {
    }

    public FyiListTableModel(BaseAdapter adapter) {
        setAdapter(adapter);
    }

    public void setEmptyStatus(EmptyStatus status) {
        m_emptyStatus = status;
        notifyChanged();
    }

    public void setMessageId(int messageId) {
        m_messageId = messageId;
        notifyChanged();
    }

    public String getSelectedId() {
        return m_selectedId;
    }

    public void setSelectedId(String id) {
        // No notifyChanged here; the stored selection is meant to survive reloads.
        m_selectedId = id;
    }

    public FyiTableRow.FyiRowState getSelectedState() {
        return m_selectedState;
    }

    public void setSelectedState(FyiTableRow.FyiRowState state) {
        m_selectedState = state;
    }

    /**
     * Follows the paid login's notifications; without one the list stays as it is.
     */
    public synchronized void startListening() {
        // Stopping first keeps a repeated call from registering twice or leaving an earlier
        // handler attached.
        stopListening();
        PushHandler handler = FyiUnreadCounterMgr.INSTANCE.getHandler();
        if (handler != null) {
            m_handler = handler;
            handler.addListener(this);
            // Loads the messages already held, so the list fills without waiting for the next
            // change.
            onLoaded(handler.getMessages());
        }
    }

    public synchronized void stopListening() {
        if (m_handler != null) {
            m_handler.removeListener(this);
            m_handler = null;
        }
    }

    private void rebuild(List msgs) {
        Map<String, FyiTableRow> old = new HashMap<>();
        for (Object o : getRows()) {
            FyiTableRow row = (FyiTableRow) o;
            // If two rows share a key, the later one wins.
            old.put(row.getKey(), row);
        }
        List<FyiTableRow> rows = new ArrayList<>();
        for (Object o : msgs) {
            FYINotification n = (FYINotification) o;
            FyiTableRow row = old.get(n.getId());
            // An old row is reused only for the same notification object, which keeps its opened
            // and disclaimer state. A new object with the same id gets a fresh, closed row.
            rows.add(row != null && row.getFyi() == n ? row : new FyiTableRow(n));
        }
        // Set directly, without setEmptyStatus's extra notifyChanged, just before setRows.
        m_emptyStatus = EmptyStatus.NO_NOTIFICATIONS;
        setRows(rows);
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onLoaded(List msgs) {
        rebuild(msgs);
    }

    @Override
    public void onCleared() {
        // Clearing goes through rebuild, so the empty list reads NO_NOTIFICATIONS.
        rebuild(new ArrayList());
    }

    @Override
    public void onReceived(FYINotification msg, List msgs) {
        // The new message itself is not used; msgs is taken as the full list.
        rebuild(msgs);
    }

    @Override
    public void onRemoved(List ids) {
        PushHandler handler = m_handler;
        // The removed ids are ignored and the handler's full list is read again. After
        // stopListening there is no handler, so the list empties.
        rebuild(handler != null ? handler.getMessages() : new ArrayList());
    }
}
