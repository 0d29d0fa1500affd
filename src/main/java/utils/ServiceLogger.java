package utils;

/**
 * The logger of a web-socket service, tagged with the service's name. Its lines also go to the
 * listeners (listeners()), e.g. a debug screen showing the service's log.
 */
public class ServiceLogger extends TaggedLogger {
    private final LogListeners m_listeners = new LogListeners();

    public ServiceLogger(String tag) {
        super(tag);
    }

    public LogListeners listeners() {
        return m_listeners;
    }

    @Override
    public void log(String msg) {
        super.log(msg);
        m_listeners.log(msg);
    }

    @Override
    public void log(String msg, boolean flush) {
        super.log(msg, flush);
        m_listeners.log(msg);
    }

    @Override
    public void err(String msg) {
        super.err(msg);
        m_listeners.err(msg);
    }

    @Override
    public void err(String msg, Throwable exception) {
        super.err(msg, exception);
        m_listeners.err(exception == null ? msg : msg + " " + exception);
    }

    @Override
    public void warning(String msg) {
        super.warning(msg);
        m_listeners.warning(msg);
    }

    @Override
    public void debug(String msg) {
        super.debug(msg);
        m_listeners.debug(msg);
    }
}
