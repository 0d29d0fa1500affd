package utils;

/** One output of the log manager (logcat, a file ...). Lines arrive already formatted. */
public interface LogChannel {

    void log(String msg, boolean flush, long timestamp);

    void err(String msg, Throwable exception, long timestamp);

    void warning(String msg, long timestamp);

    void debug(String msg);

    /** Writes out what is buffered, noting the thread that asked. */
    void flush(String threadName);

    void start();

    void stop();

    boolean isExtLogEnabled();
}
