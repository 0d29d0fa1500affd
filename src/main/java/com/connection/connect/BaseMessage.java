package com.connection.connect;

/** Anything sent on the broker connection. */
public abstract class BaseMessage {

    /** The id the reply will carry (tag 320); null when no reply is expected. */
    public abstract String getRequestId();

    /** The text sent, for the given client (account) id. */
    public abstract String encode(String clientId);
}
