package feature.fyi.lib.model;

import disclaimers.DisclaimerKey;

/**
 * One FYI notification from the server: id, type, title, HTML text, when it was sent, and whether
 * the user has read it. Some need a disclaimer read first (disclaimer key, and its id once
 * fetched); some have a longer extended HTML text, fetched on request. update() tells the
 * notification's observer that it changed.
 */
public class FYINotification extends FyiEntry {
    private final String m_id;
    private final FyiType m_type;
    private final String m_title;
    private final String m_html;
    private final long m_time;
    private volatile boolean m_read;
    private DisclaimerKey m_disclaimerKey;
    private String m_disclaimerId;
    private String m_extendedHtml;
    private Runnable m_observer;

    public FYINotification(String id, FyiType type, String title, String html, long time, boolean read) {
        m_id = id;
        m_type = type != null ? type : FyiType.GENERAL;
        m_title = title;
        m_html = html;
        m_time = time;
        m_read = read;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public FYINotification getNotification() {
        return this;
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

    public DisclaimerKey getDisclaimerKey() {
        return m_disclaimerKey;
    }

    /**
     * The fetched disclaimer's id; empty until fetched.
     */
    public String getDisclaimerId() {
        return m_disclaimerId;
    }

    public void setDisclaimerId(String disclaimerId) {
        m_disclaimerId = disclaimerId;
    }

    public String getExtendedHtml() {
        return m_extendedHtml;
    }

    public void setExtendedHtml(String extendedHtml) {
        m_extendedHtml = extendedHtml;
    }

    /**
     * Tells the observer (the list showing the notification) that it changed.
     */
    public void update() {
        Runnable observer = m_observer;
        if (observer != null) {
            observer.run();
        }
    }

    @Override
    public String toString() {
        return "FYINotification[" + m_id + " " + m_type + " read=" + m_read + "]";
    }
}
