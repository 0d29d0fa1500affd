package webdrv;

/**
 * The outcome of loading a web app: loaded, or failed with an error code and message.
 */
public class WebAppStatus {
    private final boolean m_loaded;
    private final int m_errorCode;
    private final String m_message;

    public WebAppStatus(boolean loaded, int errorCode, String message) {
        m_loaded = loaded;
        m_errorCode = errorCode;
        m_message = message;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    public int errorCode() {
        return m_errorCode;
    }

    public String message() {
        return m_message;
    }

    @Override
    public String toString() {
        return m_loaded ? "WebAppStatus[loaded]" : "WebAppStatus[failed " + m_errorCode + ": " + m_message + "]";
    }
}
