package com.connection.connect;

import core.ConnectionMessage;

/** The events of one connection attempt. */
public interface ConnectionEvents {

    void onStatus(String status);

    void onConnecting();

    /** A message no request is waiting for (unsolicited). */
    void onMessage(ConnectionMessage message);

    default void log(String msg) {
    }
}
