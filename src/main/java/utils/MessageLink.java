package utils;

/** A message to show together with a link the user can open from it. */
public class MessageLink {

    private final String m_message;
    private final String m_url;

    public MessageLink(String message, String url) {
        m_message = message;
        m_url = url;
    }

    public String getMessage() {
        return m_message;
    }

    public String getUrl() {
        return m_url;
    }
}
