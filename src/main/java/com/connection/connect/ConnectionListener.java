package com.connection.connect;

/** Told when the connection's services reset or its state changes. */
public interface ConnectionListener {

    default void onServicesReset() {
        onConnectionStateChanged();
    }

    default void onConnectionStateChanged() {
    }

    default void onTimeout() {
    }
}
