package com.connection.connect;

/**
 * A connection state report: the state (0 disconnected, 1 connecting, 2 connected), whether it
 * carries an error, and the server's message.
 */
public class ConnectionStatus {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final int m_state;
    private final boolean m_error;
    private final String m_message;

    public ConnectionStatus(int state, boolean error, String message) {
        m_state = state;
        m_error = error;
        m_message = message;
    }

    public int state() {
        return m_state;
    }

    public boolean hasError() {
        return m_error;
    }

    public boolean hasMessage() {
        return m_message != null;
    }

    public String message() {
        return m_message;
    }
}
