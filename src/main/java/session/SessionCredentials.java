/*
 * Holds the fixed details of a session's login alongside a token that is set later; only the token
 * field can be reassigned after construction.
 */
package session;

import android.os.Bundle;

import login.LoginCredentials;

/**
 * The credentials of the current session: the login credentials plus how the login was started
 * (mode, source, reason, options, extras) and the session token the server issued.
 */
public class SessionCredentials {
    private final LoginCredentials loginCredentials;
    private final String mode;
    private final String source;
    private final String reason;
    private final String options;
    private final Bundle extras;
    /**
     * Volatile so a token set on one thread is seen by readers on another; null until setToken is
     * called.
     */
    private volatile String token;

    public SessionCredentials(LoginCredentials loginCredentials, String mode, String source, String reason,
            String options, Bundle extras) {
        this.loginCredentials = loginCredentials;
        this.mode = mode;
        this.source = source;
        this.reason = reason;
        this.options = options;
        this.extras = extras;
    }

    /**
     * For a plain login, the mode, source, reason, options and extras all stay null.
     */
    public SessionCredentials(LoginCredentials loginCredentials) {
        this(loginCredentials, null, null, null, null, null);
    }

    public LoginCredentials getLoginCredentials() {
        return loginCredentials;
    }

    public String getMode() {
        return mode;
    }

    public String getSource() {
        return source;
    }

    public String getReason() {
        return reason;
    }

    public String getOptions() {
        return options;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Prints only the mode, source and reason, leaving the credentials, options, extras and
        // token out of the text.
        return "SessionCredentials[mode=" + mode + ", source=" + source + ", reason=" + reason + "]";
    }
}
