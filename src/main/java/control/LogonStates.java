package control;

/** The stored logon state: whether a real (not demo) logon was seen on this device. */
public final class LogonStates {

    /** No real logon yet (the first-run warning still applies). */
    public static final int NONE = 0;
    public static final int REAL_LOGON_SEEN = 1;

    private LogonStates() {
    }

    public static boolean isRealLogonSeen(int state) {
        return state >= REAL_LOGON_SEEN;
    }
}
