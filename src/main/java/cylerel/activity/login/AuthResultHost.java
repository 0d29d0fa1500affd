package cylerel.activity.login;

/**
 * A screen that asked for authentication and is told when it succeeded. fromLoginActivity tells
 * whether it was opened from the login screen, in which case login continues after success.
 */
public interface AuthResultHost {
    void onAuthenticationOk();

    boolean fromLoginActivity();
}
