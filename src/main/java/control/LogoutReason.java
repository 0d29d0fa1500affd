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
    EXIT
}
