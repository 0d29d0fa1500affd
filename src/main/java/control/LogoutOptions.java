package control;

/** How a session is ended: whether the user is logged out, and whether to connect again. */
public class LogoutOptions {

    private boolean m_reconnect;
    private boolean m_logout;

    public LogoutOptions setReconnect(boolean reconnect) {
        m_reconnect = reconnect;
        return this;
    }

    public LogoutOptions setLogout(boolean logout) {
        m_logout = logout;
        return this;
    }

    public boolean reconnect() {
        return m_reconnect;
    }

    public boolean logout() {
        return m_logout;
    }
}
