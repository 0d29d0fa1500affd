package util;

/**
 * Where log lines go. Implemented by the log manager's dispatchers, the tagged loggers and
 * the debug screens' loggers.
 */
public interface LogSink {

    void log(String msg);

    /** flush: write through at once (or, for some sinks, log verbosely). */
    void log(String msg, boolean flush);

    void err(String msg);

    void err(String msg, Throwable exception);

    void err(Exception exc);

    void warning(String msg);

    void debug(String msg);

    /** True when extended (detailed) logging is on. */
    boolean extLogEnabled();

    /** The throwable described for the log (class, message, stack). */
    String getErrorDetails(Throwable e);

    /** True when everything should be logged (debug builds). */
    boolean logAll();
}
