package control;

/** Why the session is being logged out. */
public enum LogoutReason {
    USER,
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
    LOGOUT_KEEP_TOKENS
}
