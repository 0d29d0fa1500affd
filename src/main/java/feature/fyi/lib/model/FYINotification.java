package feature.fyi.lib.model;

/**
 * One FYI notification from the server: id, type, title, HTML text, when it was sent, and whether
 * the user has read it.
 */
public class FYINotification extends FyiEntry {
    private final String m_id;
    private final FyiType m_type;
    private final String m_title;
    private final String m_html;
    private final long m_time;
    private volatile boolean m_read;

    public FYINotification(String id, FyiType type, String title, String html, long time, boolean read) {
        m_id = id;
        m_type = type != null ? type : FyiType.GENERAL;
        m_title = title;
        m_html = html;
        m_time = time;
        m_read = read;
    }

    public String getId() {
        return m_id;
    }

    public FyiType getType() {
        return m_type;
    }

    public String getTitle() {
        return m_title;
    }

    public String getHtml() {
        return m_html;
    }

    public long getTime() {
        return m_time;
    }

    public boolean isRead() {
        return m_read;
    }

    public void setRead(boolean read) {
        m_read = read;
    }

    @Override
    public String toString() {
        return "FYINotification[" + m_id + " " + m_type + " read=" + m_read + "]";
    }
}
