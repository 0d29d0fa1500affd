package pushmessages;

import model.BaseColumnModel;
import model.TableRow;

/**
 * One message received through TWS (IB) push: its key, title, text and arrival time. A new
 * message is unread until the user opens it. (Highlighted rows are not messages: the push list
 * opens none of them.)
 */
public class PushMessageRow extends BaseColumnModel implements TableRow {
    private final Long m_key;
    private final String m_title;
    private final String m_text;
    private final long m_time;
    private volatile boolean m_unread = true;

    public PushMessageRow(long key, String title, String text, long time) {
        m_key = key;
        m_title = title;
        m_text = text;
        m_time = time;
    }

    public boolean isUnread() {
        return m_unread;
    }

    public void setUnread(boolean unread) {
        m_unread = unread;
    }

    public Long getRowKey() {
        return m_key;
    }

    public String getTitle() {
        return m_title;
    }

    public String getText() {
        return m_text;
    }

    public long getTime() {
        return m_time;
    }

    @Override
    public String getLabel() {
        return m_title;
    }

    @Override
    public Object getData() {
        return m_key;
    }

    @Override
    public String toString() {
        return "PushMessageRow[" + m_key + " " + m_title + "]";
    }
}
