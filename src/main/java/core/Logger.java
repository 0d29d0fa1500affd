package core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import util.LogSink;

/**
 * A logger with a tag: each line is written as "tag message" to the app's log sink — the log
 * manager's dispatcher once the app installed one in {@link #sink} — else to logcat (tag
 * "cylerel", extended logging following its DEBUG level).
 */
public class Logger implements LogSink {

    public static final String LOG_TAG = "cylerel";

    /** Where all tagged loggers write (set at app start, e.g. to LogManager.getBasicLogger()). */
    public static volatile LogSink sink;

    private final String m_tag;

    public Logger(String tag) {
        m_tag = tag == null ? "" : tag;
    }

    public String tag() {
        return m_tag;
    }

    /** The message as written: the tag, a space unless the tag ends in one, the message. */
    protected String tagged(String msg) {
        return join(m_tag, msg);
    }

    protected static String join(String prefix, String msg) {
        if (prefix == null || prefix.isEmpty()) {
            return String.valueOf(msg);
        }
        char last = prefix.charAt(prefix.length() - 1);
        boolean glued = last == ' ' || last == '.' || last == ':';
        return glued ? prefix + msg : prefix + " " + msg;
    }

    @Override
    public void log(String msg) {
        LogSink s = sink;
        if (s != null) {
            s.log(tagged(msg));
        } else {
            Log.i(LOG_TAG, tagged(msg));
        }
    }

    @Override
    public void log(String msg, boolean flush) {
        LogSink s = sink;
        if (s != null) {
            s.log(tagged(msg), flush);
        } else {
            Log.i(LOG_TAG, tagged(msg));
        }
    }

    public void info(String msg) {
        log(msg);
    }

    @Override
    public void err(String msg) {
        LogSink s = sink;
        if (s != null) {
            s.err(tagged(msg));
        } else {
            Log.e(LOG_TAG, tagged(msg));
        }
    }

    @Override
    public void err(String msg, Throwable exception) {
        LogSink s = sink;
        if (s != null) {
            s.err(tagged(msg), exception);
        } else {
            Log.e(LOG_TAG, tagged(msg), exception);
        }
    }

    @Override
    public void err(Exception exc) {
        err(exc == null ? null : exc.getMessage(), exc);
    }

    public void error(String msg) {
        err(msg);
    }

    public void exception(String msg, Throwable e) {
        err(msg, e);
    }

    @Override
    public void warning(String msg) {
        LogSink s = sink;
        if (s != null) {
            s.warning(tagged(msg));
        } else {
            Log.w(LOG_TAG, tagged(msg));
        }
    }

    @Override
    public void debug(String msg) {
        LogSink s = sink;
        if (s != null) {
            s.debug(tagged(msg));
        } else {
            Log.d(LOG_TAG, tagged(msg));
        }
    }

    @Override
    public boolean extLogEnabled() {
        LogSink s = sink;
        return s != null ? s.extLogEnabled() : Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    @Override
    public String getErrorDetails(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    @Override
    public boolean logAll() {
        LogSink s = sink;
        return s != null ? s.logAll() : Log.isLoggable(LOG_TAG, Log.VERBOSE);
    }
}
