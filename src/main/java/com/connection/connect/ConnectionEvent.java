package com.connection.connect;

/** A change of the connection's state, as observers are told of it. */
public enum ConnectionEvent {
    CONNECTING,
    CONNECTED,
    LOGGED_IN,
    DISCONNECTED;

    /** The connection is up (connected or logged in). */
    public boolean isOpen() {
        return this == CONNECTED || this == LOGGED_IN;
    }
}
