package app.pdf;

/**
 * The probability-distribution (PDF) screens' state of a session. A new login releases it (LoginStep2Task), so
 * the next session starts without the previous one's.
 */
public final class PdfManager {

    private static PdfManager s_instance;

    /** The session's manager, or null when no PDF screen made one. */
    public static synchronized PdfManager getInstance() {
        return s_instance;
    }

    public void release() {
        synchronized (PdfManager.class) {
            if (s_instance == this) {
                s_instance = null;
            }
        }
    }
}
