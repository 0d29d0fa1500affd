package session;

import login.LoginCredentials;

/** The session as the server knows it: the credentials of the login it runs. */
public class ServerState {
    private final LoginCredentials m_credentials;

    public ServerState(LoginCredentials credentials) {
        m_credentials = credentials;
    }

    public LoginCredentials loginCredentials() {
        return m_credentials;
    }
}
