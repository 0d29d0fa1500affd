package control;

/**
 * Reads the stored paper-trading logon state (PersistentConfig PAPER_TRADING_LOGON_STATE):
 * LogonStates.NONE, LogonStates.REAL_LOGON_SEEN, or PAPER_LOGON while the session is a paper logon.
 */
public final class LogonStateUtils {
    public static final int PAPER_LOGON = 2;

    private LogonStateUtils() {
    }

    public static boolean isPaperLogon(int state) {
        return state == PAPER_LOGON;
    }
}
