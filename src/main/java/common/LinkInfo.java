/*
 * Holds one link entry: an int kind plus title, subtitle, body text and URL. Each is set once in
 * the constructor and only read through getters.
 */
package common;

/** A link shown with contract details: its kind, texts and address. */
public class LinkInfo {

    /**
     * The kind is kept as a raw int, and no values for it are checked or defined here.
     */
    private final int m_type;
    private final String m_title;
    private final String m_subtitle;
    private final String m_text;
    private final String m_url;

    public LinkInfo(int type, String title, String subtitle, String text, String url) {
        m_type = type;
        m_title = title;
        m_subtitle = subtitle;
        m_text = text;
        m_url = url;
    }

    public int getType() {
        return m_type;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSubtitle() {
        return m_subtitle;
    }

    public String getText() {
        return m_text;
    }

    public String getUrl() {
        return m_url;
    }
}
