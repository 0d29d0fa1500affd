package control;

/** Times the session: when it started, and how it ended (disconnect or logout). */
public class SessionTracker {

    private volatile long startedAt;
    private volatile long endedAt;
    private volatile int disconnects;
    private volatile boolean loggedOut;

    public void onLogin() {
        startedAt = System.currentTimeMillis();
        endedAt = 0;
        loggedOut = false;
    }

    public void onDisconnect() {
        disconnects++;
        endedAt = System.currentTimeMillis();
    }

    public void onLogout() {
        loggedOut = true;
        endedAt = System.currentTimeMillis();
    }

    public long getStartedAt() {
        return startedAt;
    }

    /** How long the session lasted (until now while it runs). */
    public long getDuration() {
        if (startedAt == 0) {
            return 0;
        }
        return (endedAt > startedAt ? endedAt : System.currentTimeMillis()) - startedAt;
    }

    public int getDisconnects() {
        return disconnects;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }
}
