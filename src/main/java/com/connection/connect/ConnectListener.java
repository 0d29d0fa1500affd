package com.connection.connect;

/** Told of a connection's life: connecting, connected, disconnected, reset. */
public interface ConnectListener extends ConnectionEvents {

    void onReset();

    boolean isActive();

    /** time: ms the connect took; backgroundConn: a silent reconnect. */
    void onConnected(long time, boolean backgroundConn);

    /** error: why (null when the drop was handled and should not be reported). */
    void onDisconnected(DisconnectEvent error, Connection conn);
}
