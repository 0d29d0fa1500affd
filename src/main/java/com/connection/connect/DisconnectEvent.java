package com.connection.connect;

/** Why a connection ended. */
public class DisconnectEvent {

    /** The user (or the app) closed it. */
    public static final int USER = 1;
    /** The connection dropped (read/write failed, server closed it). */
    public static final int DROPPED = 2;
    /** The connect itself failed (no server at the address, no address set). */
    public static final int CONNECT_FAILED = 3;
    /** The server logged the session out. */
    public static final int SERVER_LOGOUT = 5;
    /** Full disconnect on logout. */
    public static final int FULL = 6;
    /** No heartbeat reply in time. */
    public static final int TIMEOUT = 7;

    private final int code;
    private final String reason;
    private final String serverMessage;
    private boolean remote;
    private boolean keepSession;

    public DisconnectEvent(int code, String reason, String serverMessage) {
        this.code = code;
        this.reason = reason;
        this.serverMessage = serverMessage;
    }

    public DisconnectEvent(int code, String reason) {
        this(code, reason, null);
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public boolean hasServerMessage() {
        return serverMessage != null && !serverMessage.isEmpty();
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public boolean isDropped() {
        return code == DROPPED || code == TIMEOUT;
    }

    public boolean isUserInitiated() {
        return code == USER || code == FULL;
    }

    /** A drop or a failed connect may be retried; a user or server logout may not. */
    public boolean isReconnectable() {
        return code == DROPPED || code == TIMEOUT || code == CONNECT_FAILED;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isKeepSession() {
        return keepSession;
    }

    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }

    @Override
    public String toString() {
        return "Disconnect[" + code + ", " + reason + (hasServerMessage() ? ", " + serverMessage : "") + "]";
    }
}
