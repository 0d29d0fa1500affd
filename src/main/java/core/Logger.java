package core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import util.LogSink;

/**
 * A logger with a tag: each line is written as "tag message" to the app's log (logcat tag
 * "cylerel"). Extended logging follows the "cylerel" logcat level (DEBUG and below).
 */
public class Logger implements LogSink {

    public static final String LOG_TAG = "cylerel";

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
        Log.i(LOG_TAG, tagged(msg));
    }

    @Override
    public void log(String msg, boolean flush) {
        log(msg);
    }

    public void info(String msg) {
        log(msg);
    }

    @Override
    public void err(String msg) {
        Log.e(LOG_TAG, tagged(msg));
    }

    @Override
    public void err(String msg, Throwable exception) {
        Log.e(LOG_TAG, tagged(msg), exception);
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
        Log.w(LOG_TAG, tagged(msg));
    }

    @Override
    public void debug(String msg) {
        Log.d(LOG_TAG, tagged(msg));
    }

    @Override
    public boolean extLogEnabled() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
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
        return Log.isLoggable(LOG_TAG, Log.VERBOSE);
    }
}
