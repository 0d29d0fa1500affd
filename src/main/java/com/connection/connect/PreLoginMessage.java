package com.connection.connect;

import messages.BaseRequest;

/** A request that may be sent before the login completes (login itself, hello, heartbeat). */
public class PreLoginMessage extends BaseRequest {

    public PreLoginMessage(String type) {
        super(type);
    }
}
