package control;

/** Why the app ended a connection, as it marks it on the dispatcher. */
public enum DisconnectCause {
    NONE,
    INTERRUPTED,
    LOGOUT
}
