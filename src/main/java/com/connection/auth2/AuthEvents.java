package com.connection.auth2;

/** Events of the auth flow. */
public final class AuthEvents {
    private AuthEvents() {
    }

    /** Told when an authentication step ends well. */
    public interface Listener {
        void onAuthenticated();
    }
}
