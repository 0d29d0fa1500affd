package cqeservice;

import org.json.JSONObject;

/**
 * A text the content (CQE) service sends to explain an order message or warning further: a title
 * and the text (may hold HTML).
 */
public class CqeMessage {
    private final String m_title;
    private final String m_text;

    public CqeMessage(String title, String text) {
        m_title = title;
        m_text = text;
    }

    /** From the service's JSON reply: {"title", "text"}. */
    public static CqeMessage fromJson(JSONObject json) {
        return new CqeMessage(json.optString("title", null), json.optString("text", null));
    }

    public String title() {
        return m_title;
    }

    public String text() {
        return m_text;
    }

    @Override
    public String toString() {
        return "CqeMessage[" + m_title + "]";
    }
}
