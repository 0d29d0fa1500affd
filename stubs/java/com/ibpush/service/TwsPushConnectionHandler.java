package com.ibpush.service;

/**
 * Stand-in for the IB Push library's connection handler type (outside code): the app's push
 * service manager implements it; the platform hands it out (PlatformAccess.getPushService).
 */
public interface TwsPushConnectionHandler {
    /** Drops the push connection. */
    void disconnect();

    /** Sends a diagnostic request over the push connection; returns the answer text. */
    String sendRequest(String request);
}
