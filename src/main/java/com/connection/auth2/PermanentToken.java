package com.connection.auth2;

import com.connection.connect.ConnectionInfo;

import control.Control;
import login.LoginMessage;

/**
 * The server asks the login to prove itself with a stored permanent token: what to show the user
 * (authInfo) and how the chosen tokens are sent back (selectTokens).
 */
public class PermanentToken {
    private final ConnectionInfo m_authInfo;

    public PermanentToken(ConnectionInfo authInfo) {
        m_authInfo = authInfo;
    }

    public ConnectionInfo authInfo() {
        return m_authInfo;
    }

    /** Sends the chosen tokens ("mask:value;..."); false when none was chosen (nothing is sent). */
    public boolean selectTokens(LoadedTokenDataList tokens) {
        String value = LoginMessage.tokens(tokens);
        if (value == null || value.isEmpty()) {
            return false;
        }
        MobileAuthParams params = new MobileAuthParams();
        params.setTokens(value);
        Control.getInstance().sendMessage(LoginMessage.withAuthParams(0, params), null);
        return true;
    }
}
