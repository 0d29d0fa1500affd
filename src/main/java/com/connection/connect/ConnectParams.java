package com.connection.connect;

/**
 * Where and how to connect: the server's host and port (from the server address setting,
 * "host:port"), whether this is a reconnect after a drop, and whether to use TLS.
 */
public class ConnectParams {

    private final String name;
    private final String host;
    private final int port;
    private final boolean reconnect;
    private final boolean secure;
    private boolean silent;
    private String error;

    public ConnectParams(String name, String host, int port, boolean reconnect, boolean secure) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.reconnect = reconnect;
        this.secure = secure;
    }

    /** Params from a "host:port" setting; null when it is not of that form. */
    public static ConnectParams fromHostPort(String name, String hostPort, boolean reconnect, boolean secure) {
        if (hostPort == null) {
            return null;
        }
        int colon = hostPort.lastIndexOf(':');
        if (colon <= 0 || colon == hostPort.length() - 1) {
            return null;
        }
        try {
            int port = Integer.parseInt(hostPort.substring(colon + 1).trim());
            return new ConnectParams(name, hostPort.substring(0, colon).trim(), port, reconnect, secure);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String hostPort() {
        return host + ":" + port;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    /** A silent connect (background reconnect) does not report a rejected login. */
    public boolean isSilent() {
        return silent;
    }

    public ConnectParams setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public boolean isValid() {
        return host != null && !host.isEmpty() && port > 0 && port < 65536;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "ConnectParams[" + name + " " + hostPort() + (reconnect ? " reconnect" : "") + (secure ? " ssl" : "") + "]";
    }
}
