/*
 * Decorates another LogSink: each message passes through TaggedLogger.format with a fixed prefix
 * before going to the delegate. Flag and error-detail queries pass straight through unchanged.
 */
package utils;

import util.LogSink;

public class PrefixedLogger implements LogSink {
    public final String prefix;
    public final LogSink delegate;

    public PrefixedLogger(LogSink delegate, String prefix) {
        this.delegate = delegate;
        this.prefix = prefix;
    }

    public void log(String msg) {
        delegate.log(TaggedLogger.format(msg, prefix));
    }

    public void log(String msg, boolean flush) {
        delegate.log(TaggedLogger.format(msg, prefix), flush);
    }

    public void err(String msg) {
        delegate.err (TaggedLogger.format(msg, prefix));
    }

    /**
     * The Throwable is forwarded alongside the prefixed message.
     */
    public void err(String msg, Throwable exception) {
        delegate.err(TaggedLogger.format(msg, prefix), exception);
    }

    /**
     * Only the exception's message is forwarded, prefixed, and the exception object itself is not
     * passed to the delegate.
     */
    public void err(Exception exc) {
        delegate.err(TaggedLogger.format(exc.getMessage(), prefix));
    }

    public void warning(String msg) {
        delegate.warning(TaggedLogger.format(msg, prefix));
    }

    public void debug(String msg) {
        delegate.debug(TaggedLogger.format(msg, prefix));
    }

    /**
     * Reports the delegate's setting, so the prefix has no effect on which lines are enabled.
     */
    public boolean extLogEnabled() {
        return delegate.extLogEnabled();
    }

    public String getErrorDetails(Throwable e) {
        return delegate.getErrorDetails(e);
    }

    public boolean logAll() {
        return delegate.logAll();
    }
}
