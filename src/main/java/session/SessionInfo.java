package session;

/** What identifies the current session: the user, the server it is on and when it started. */
public class SessionInfo {

    private final String userName;
    private final String serverName;
    private final long startedAt;

    public SessionInfo(String userName, String serverName, long startedAt) {
        this.userName = userName;
        this.serverName = serverName;
        this.startedAt = startedAt;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerName() {
        return serverName;
    }

    public long getStartedAt() {
        return startedAt;
    }
}
