package control;

/** How to log out: send the logoff message, keep the account and session for a later relogin, retry. */
public class LogoutParams {

    private final boolean sendLogoff;
    private final boolean keepAccount;
    private final boolean keepSession;
    private final boolean enableRetry;

    public LogoutParams(boolean sendLogoff, boolean keepAccount, boolean keepSession, boolean enableRetry) {
        this.sendLogoff = sendLogoff;
        this.keepAccount = keepAccount;
        this.keepSession = keepSession;
        this.enableRetry = enableRetry;
    }

    /** A user's logout: logoff sent, nothing kept, no retry. */
    public static LogoutParams userLogout() {
        return new LogoutParams(true, false, false, false);
    }

    public boolean sendLogoff() {
        return sendLogoff;
    }

    public boolean keepAccount() {
        return keepAccount;
    }

    public boolean keepSession() {
        return keepSession;
    }

    public boolean enableRetry() {
        return enableRetry;
    }
}
