package util;

/** An error to show the user: its text and the code it came with (an exception, so logs take it as one). */
public class ErrorInfo extends Exception {

    private final String m_message;
    private final String m_code;

    public ErrorInfo(String message, String code) {
        super(message);
        m_message = message;
        m_code = code;
    }

    public String message() {
        return m_message;
    }

    public String code() {
        return m_code;
    }

    /** There is a text to show. */
    public boolean isShowable() {
        return m_message != null && !m_message.trim().isEmpty();
    }

    @Override
    public String toString() {
        return m_code + ": " + m_message;
    }
}
