package control;

/** Why the session is being logged out. */
public enum LogoutReason {
    USER_LOGOUT,
    USER_SWITCH,
    ORDER_MESSAGE,
    TOKEN_INVALID,
    SESSION_CLOSED,
    DISCONNECTED,
    SERVER_LOGOUT,
    ACCOUNT_CHANGED,
    RESTART,
    TIMEOUT,
    INACTIVITY,
    RELOGIN,
    EXIT,
    // the login flow's reasons (LoginSubscription): a refused or cancelled login, a failed second
    // factor, another session competing, a retry, a switch to SSL, and the user's logout
    LOGIN_ERROR,
    LOGIN_CANCELLED,
    AUTH_ERROR,
    COMPETITION,
    RETRY,
    USE_SSL,
    LOGOUT,
    LOGOUT_KEEP_TOKENS;

    /** The user logged out (the navigation menu's Log out): the same reason as USER_LOGOUT, which LogoutHelper acts on. */
    public static final LogoutReason USER = USER_LOGOUT;
}
