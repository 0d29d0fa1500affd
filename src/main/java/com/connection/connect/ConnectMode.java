package com.connection.connect;

/** Why a connection is made: a fresh login, or a reconnect of the running session. */
public enum ConnectMode {
    FRESH,
    RECONNECT;

    public boolean isReconnect() {
        return this == RECONNECT;
    }
}
