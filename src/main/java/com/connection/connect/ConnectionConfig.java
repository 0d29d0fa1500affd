package com.connection.connect;

/** How to reach the server: the "host:port" address setting, TLS, and the connect timeout. */
public class ConnectionConfig {

    private final String address;
    private final boolean secure;
    private final int timeoutMs;

    public ConnectionConfig(String address, boolean secure, int timeoutMs) {
        this.address = address;
        this.secure = secure;
        this.timeoutMs = timeoutMs;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /** The params of a connect to this address; null when the address is not "host:port". */
    public ConnectParams toParams(String name, boolean reconnect) {
        return ConnectParams.fromHostPort(name, address, reconnect, secure);
    }
}
