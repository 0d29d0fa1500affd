/*
 * Holds the received push messages in memory, newest first and capped at MAX_SIZE, behind a single
 * shared instance. Every access to the row list locks on m_rows, and readers get a copied list, so
 * they iterate without the lock while the row objects themselves stay shared. Each change,
 * including a change of the expand-latest flag, calls every listener on the calling thread after
 * the lock is released.
 */
package pushmessages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The messages received through TWS (IB) push in this process, newest first, at most MAX_SIZE.
 * Listeners hear every change. With expand-latest set, the next list shown opens the newest
 * unread message.
 */
public final class PushMessageStore {

    public interface Listener {
        void onMessagesChanged();
    }

    public static final int MAX_SIZE = 100;

    private static final PushMessageStore s_instance = new PushMessageStore();

    private final List<PushMessageRow> m_rows = new ArrayList<>();
    /**
     * Copy-on-write lets a listener add or remove itself while notifyListeners is iterating.
     */
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
    /**
     * Keys start at 1 and only grow, across clear and remove as well, so no two messages of this
     * process share a key.
     */
    private final AtomicLong m_nextKey = new AtomicLong(1);
    private volatile boolean m_expandLatest;

    public static PushMessageStore getInstance() {
        return s_instance;
    }

    public void addListener(Listener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    public PushMessageRow add(String title, String text, long time) {
        PushMessageRow row = new PushMessageRow(m_nextKey.getAndIncrement(), title, text, time);
        synchronized (m_rows) {
            m_rows.add(0, row);
            // The oldest messages drop off the end: with 100 stored, an add makes 101 and the last
            // one is removed.
            while (m_rows.size() > MAX_SIZE) {
                m_rows.remove(m_rows.size() - 1);
            }
        }
        notifyListeners();
        return row;
    }

    public List<PushMessageRow> getRows() {
        synchronized (m_rows) {
            return new ArrayList<>(m_rows);
        }
    }

    public void clear() {
        synchronized (m_rows) {
            m_rows.clear();
        }
        notifyListeners();
    }

    public void remove(PushMessageRow row) {
        synchronized (m_rows) {
            m_rows.remove(row);
        }
        notifyListeners();
    }

    public boolean isExpandLatest() {
        return m_expandLatest;
    }

    public void setExpandLatest(boolean expandLatest) {
        m_expandLatest = expandLatest;
        // Listeners hear a change of this flag too, even when it is set to false.
        notifyListeners();
    }

    /**
     * Index of the newest unread message, -1 when all are read.
     */
    public int latestUnreadIndex() {
        // Works on a snapshot, so a concurrent add can shift the live list away from the returned
        // index.
        List<PushMessageRow> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isUnread()) {
                return i;
            }
        }
        return -1;
    }

    void notifyListeners() {
        for (Listener l : m_listeners) {
            l.onMessagesChanged();
        }
    }
}
