package com.connection.auth2;

/** Events of the auth flow. */
public final class AuthEvents {
    private AuthEvents() {
    }

    /** Told when an authentication step ends: ok, or failed with a text. */
    public interface Listener {
        void onAuthenticated();

        default void onAuthFailed(String error) {
        }
    }
}
