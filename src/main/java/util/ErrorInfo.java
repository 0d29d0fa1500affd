package util;

/** An error to show the user: its text and the code it came with (an exception, so logs take it as one). */
public class ErrorInfo extends Exception implements AuthMode {

    private final String m_message;
    private final String m_code;
    // The content (CQE) service that explains this error further, its token and the order it is about; null when none.
    private final String m_serviceId;
    private final String m_cqeToken;
    private final String m_orderId;

    public ErrorInfo(String message, String code) {
        this(message, code, null, null, null);
    }

    public ErrorInfo(String message, String code, String serviceId, String cqeToken, String orderId) {
        super(message);
        m_message = message;
        m_code = code;
        m_serviceId = serviceId;
        m_cqeToken = cqeToken;
        m_orderId = orderId;
    }

    public String serviceId() {
        return m_serviceId;
    }

    public String cqeToken() {
        return m_cqeToken;
    }

    public String orderId() {
        return m_orderId;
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

    /** A logout after this error clears the token kind the login presented, not the default ones. */
    @Override
    public boolean usesDefaultToken() {
        return false;
    }

    /** A plain error is not another session competing. */
    @Override
    public boolean isCompetition() {
        return false;
    }

    @Override
    public String toString() {
        return m_code + ": " + m_message;
    }
}
