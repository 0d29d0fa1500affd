package utils;

import java.util.concurrent.CopyOnWriteArrayList;

import util.LogSink;

/** The sinks that also get a logger's lines (debug screens showing a service's log), added and removed at any time. */
public class LogListeners {
    private final CopyOnWriteArrayList<LogSink> m_listeners = new CopyOnWriteArrayList<>();

    /** Adds the sink once; adding it again does nothing. */
    public void addListener(LogSink listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void removeListener(LogSink listener) {
        m_listeners.remove(listener);
    }

    public void log(String msg) {
        for (LogSink s : m_listeners) {
            s.log(msg);
        }
    }

    public void err(String msg) {
        for (LogSink s : m_listeners) {
            s.err(msg);
        }
    }

    public void warning(String msg) {
        for (LogSink s : m_listeners) {
            s.warning(msg);
        }
    }

    public void debug(String msg) {
        for (LogSink s : m_listeners) {
            s.debug(msg);
        }
    }
}
