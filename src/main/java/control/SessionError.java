package control;

import util.ErrorInfo;

/**
 * An error that ends or refuses a session: its text and code, and for an expired password the
 * text of its title, whether the user can act on it, and the address that helps (reset password).
 */
public class SessionError extends ErrorInfo {
    /** The login failed with no text of its own. */
    public static final SessionError DEFAULT = new SessionError("login failed");
    /** No error: the session ended without one. */
    public static final SessionError EMPTY = new SessionError((String) null);

    private String m_context;
    private final String m_title;
    private final boolean m_actionable;
    private final String m_url;

    public SessionError(String message) {
        this(0, message, null, false, null);
    }

    /** The error as seen at a place (context, for the log); text and code stay the error's. */
    public SessionError(ErrorInfo error, String context) {
        super(error != null ? error.message() : null, error != null ? error.code() : null);
        m_context = context;
        m_title = null;
        m_actionable = false;
        m_url = null;
    }

    public SessionError(String message, String code) {
        super(message, code);
        m_title = null;
        m_actionable = false;
        m_url = null;
    }

    public SessionError(int code, String message, String title, boolean actionable, String url) {
        super(message, code != 0 ? String.valueOf(code) : null);
        m_title = title;
        m_actionable = actionable;
        m_url = url;
    }

    @Override
    public String toString() {
        return (m_context != null ? m_context : "") + super.toString();
    }

    public String title() {
        return m_title;
    }

    public boolean isActionable() {
        return m_actionable;
    }

    public String url() {
        return m_url;
    }
}
