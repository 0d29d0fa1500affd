package com.connection.connect;

/** What a token prompt shows about the connection: its title, the user and a description. */
public class ConnectionInfo {
    private final String m_title;
    private final String m_userName;
    private final String m_description;

    public ConnectionInfo(String title, String userName, String description) {
        m_title = title;
        m_userName = userName;
        m_description = description;
    }

    public String title() {
        return m_title;
    }

    public String userName() {
        return m_userName;
    }

    public String description() {
        return m_description;
    }
}
