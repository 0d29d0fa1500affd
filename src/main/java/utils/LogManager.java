/*
 * Queues log calls on a background thread and fans each message out to channels supplied by the
 * subclass. The constructor builds three static sinks: basic writes to the primary and secondary
 * channels, and extended adds the tertiary channel. Conditional writes to the primary and optional
 * channels and exists only when isOptionalLoggerEnabled is true. Each sink call captures the
 * caller's thread name and time in a LogEvent and posts it; the queue thread later formats and
 * writes it. install sets the singleton and starts the thread. The flush and stop methods first
 * drain pending events while holding both locks.
 */
package utils;

import control.Control;
import util.LogSink;

public abstract class LogManager extends QueueThread {

    /**
     * Set by install and cleared by shutdown; shutdown leaves the static sinks below in place.
     */
    public static LogManager instance;
    public static LogSink basicLogger;

    public static LogSink extendedLogger;
    /**
     * Null when the optional logger is disabled, so callers must check before use.
     */
    public static LogSink conditionalLogger;

    public static LogSink getExtendedLogger() {
        return extendedLogger;
    }

    public static LogSink getBasicLogger() {
        return basicLogger;
    }

    public static LogSink getConditionalLogger() {
        return conditionalLogger;
    }

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Each new instance replaces all three static sinks. isOptionalLoggerEnabled runs here, before
     * subclass field initializers, so it must not depend on subclass fields.
     */
    public LogManager(){
        super(" LogThread");
        basicLogger = new BasicLogDispatcher();
        extendedLogger = new ExtendedLogDispatcher();
        conditionalLogger = isOptionalLoggerEnabled() ? new ConditionalLogDispatcher() : null;
    }

    /**
     * Must precede logging through the instance; shutdown before install throws
     * NullPointerException on the null instance.
     */
    public static void install( LogManager mngr){
        instance = mngr;
        instance.startThread();
    }

    public static void shutdown(){
        instance.stopThread();
        instance=null;
    }


    abstract public LogChannel getPrimaryHandler();
    abstract public LogChannel getSecondaryHandler();
    abstract public LogChannel getTertiaryHandler();
    abstract public LogChannel getOptionalHandler();
    
    abstract public boolean isOptionalLoggerEnabled();

    abstract public boolean shouldLog(LogTopic th);

    /**
     * Inner, not static, so post and the channel getters act on the LogManager that created the
     * sink. Short overloads map to the two-argument forms: err(msg) passes a null Throwable,
     * err(exc) a null message, and log(msg) passes no flush.
     */
    public abstract class LogDispatcher implements LogSink {

        @Override
        public void err(String msg){
            err(msg, null);
        }
        @Override
        public void err(Exception exc){
            err(null, exc);
        }

        @Override
        public void log(String msg){
            log(msg, false);
        }

        @Override public boolean extLogEnabled(){
            // Follows the primary channel's setting in all three sinks.
            return getPrimaryHandler().isExtLogEnabled();
        }

        @Override public String getErrorDetails(Throwable e){
            return describeThrowable( e);
        }

        @Override public boolean logAll(){
            return Control.isDebugMode();
        }
    }

    /**
     * Writes to the primary and secondary channels.
     * @see LogSink
     */
    public class BasicLogDispatcher extends LogDispatcher{

        @Override
        public void err(final String msg, final Throwable exception){
            post( new LogEvent(){
                public void run(){
                    // When only an exception is given its message is used, so err(null, new
                    // Exception("x")) called on thread "main" writes "ERR [main]: x".
                    String msgToLog = formatLogLine("ERR ", exception != null && msg == null ? exception.getMessage() : msg, threadName);
                    getPrimaryHandler().err(msgToLog, exception, timestamp);
                    getSecondaryHandler().err(msgToLog, exception, timestamp);
                }
            });
        }

        @Override
        public void debug(final String msg) {
            post( new LogEvent(){
                public void run(){
                    // Debug text is passed as is, without thread name or timestamp.
                    getPrimaryHandler().debug(msg);
                    getSecondaryHandler().debug(msg);
                }
            });
        }

        @Override
        public void log(final String msg, final boolean flush){
            post( new LogEvent(){
                public void run(){
                    String msgToLog = formatLogLine(null, msg, threadName);
                    getPrimaryHandler().log(msgToLog, flush, timestamp);
                    getSecondaryHandler().log(msgToLog, flush, timestamp);
                }
            });
        }

        @Override
        public void warning(final String msg){
            post( new LogEvent() {
                public void run(){
                    String msgToLog = formatLogLine("WARN ", msg, threadName) ;
                    getPrimaryHandler().warning(msgToLog, timestamp);
                    getSecondaryHandler().warning(msgToLog, timestamp);
                }
            });
        }
    }

    /**
     * Writes to the primary, secondary and tertiary channels.
     * @see LogSink
     */
    public class ExtendedLogDispatcher extends LogDispatcher{
        @Override
        public void err(final String msg, final Throwable exception){
            post( new LogEvent() {
                public void run(){
                    String msgToLog = formatLogLine("ERR ", exception != null && msg == null ? exception.getMessage() : msg, threadName);
                    getPrimaryHandler().err(msgToLog, exception, timestamp);
                    getSecondaryHandler().err(msgToLog, exception, timestamp);
                    // The extended sink sends the same formatted line and timestamp to all three
                    // channels.
                    getTertiaryHandler().err(msgToLog, exception, timestamp);
                }
            });
        }

        @Override
        public void debug(final String msg) {
            post( new LogEvent() {
                public void run(){
                    getPrimaryHandler().debug(msg);
                    getSecondaryHandler().debug(msg);
                    getTertiaryHandler().debug(msg);
                }
            });

        }

        @Override
        public void log(final String msg, final boolean flush){
            post( new LogEvent() {
                public void run(){
                    String msgToLog = formatLogLine(null, msg, threadName);
                    getPrimaryHandler().log(msgToLog, flush, timestamp);
                    getSecondaryHandler().log(msgToLog, flush, timestamp);
                    getTertiaryHandler().log(msgToLog, flush, timestamp);
                }
            });
        }

        @Override
        public void warning(final String msg){
            post( new LogEvent(){
                public void run(){
                    String msgToLog = formatLogLine("WARN ", msg, threadName);
                    getPrimaryHandler().warning(msgToLog, timestamp);
                    getSecondaryHandler().warning(msgToLog, timestamp);
                    getTertiaryHandler().warning(msgToLog, timestamp);
                }
            });
        }
        
    }
    /**
     * Writes to the primary and optional channels; errors go to the optional channel only.
     * @see LogSink
     */
    public class ConditionalLogDispatcher extends LogDispatcher {

        @Override
        public void err(final String msg, final Throwable exception) {
            post(new LogEvent() {
                @Override
                public void run() {
                    String msgToLog = formatLogLine("ERR ", exception != null && msg == null ? exception.getMessage() : msg, threadName);
                    // Errors reach only the optional channel here, and this sink calls
                    // getOptionalHandler with no null check, unlike the flush and stop methods.
                    getOptionalHandler().err(msgToLog, exception, timestamp);
                }
            });
        }

        @Override
        public void debug(final String msg) {
            post(new LogEvent() {
                @Override
                public void run(){
                    getPrimaryHandler().debug(msg);
                    getOptionalHandler().debug(msg);
                }
            });
        }

        @Override
        public void log(final String msg, final boolean flush) {
            post(new LogEvent() {
                @Override
                public void run() {
                    String msgToLog = formatLogLine(null, msg, threadName);
                    getPrimaryHandler().log(msgToLog, flush, timestamp);
                    getOptionalHandler().log(msgToLog, flush, timestamp);
                }
            });
        }

        @Override
        public void warning(final String msg) {
            post(new LogEvent() {
                @Override
                public void run() {
                    String msgToLog = formatLogLine("WARN ", msg, threadName);
                    getPrimaryHandler().warning(msgToLog, timestamp);
                    getOptionalHandler().warning(msgToLog, timestamp);
                }
            });
        }
    }

    /**
     * Both fields are set when the event is built, on the caller's thread at post time, so the
     * queue thread logs the original thread and time.
     */
    public static abstract class LogEvent implements Runnable{
        public final String threadName = Thread.currentThread().getName();
        public final long timestamp = System.currentTimeMillis();
    }

    /**
     * A null logType is left out, so formatLogLine(null, "ok", "ui") gives "[ui]: ok" and
     * formatLogLine("WARN ", "low", "ui") gives "WARN [ui]: low".
     */
    public static String formatLogLine(String logType, String msg, String threadName){
        StringBuilder strBuilder = logType != null? new StringBuilder( logType ) : new StringBuilder();
        strBuilder.append( '[' ) .append( threadName )
                .append( "]: ").append(msg);
        return strBuilder.toString();
    }

    /**
     * For new IOException("disk") this gives "disk, class: java.io.IOException".
     */
    public static String describeThrowable(Throwable e){
        return util.StringUtils.concat(e.getMessage(), ", class: ", e.getClass().getName());
    }

    /**
     * Takes the queue lock, then the process lock, as the other drain methods do, so queued events
     * are written before the secondary channel flushes.
     */
    public void flushSecondaryWithThreadName() {
        String threadName = Thread.currentThread().getName();
        synchronized( queueLock()){
            synchronized( processLock()){
                processPending();
                getSecondaryHandler().flush(threadName);
            }
        }
    }

    /**
     * Drains pending events, then flushes only the tertiary channel and the optional one when
     * present.
     */
    public void flushAllWithThreadName() {
        String threadName = Thread.currentThread().getName();
        synchronized( queueLock()){
            synchronized( processLock()){
                processPending();
                getTertiaryHandler().flush(threadName);

                LogChannel oc = getOptionalHandler();
                if(oc != null){
                    oc.flush(threadName);
                }
            }
        }
    }

    /**
     * Starts each channel without draining the queue; the optional channel only when present.
     */
    public void startAll(){
        getPrimaryHandler().start();
        getSecondaryHandler().start();
        getTertiaryHandler().start();

        LogChannel oc = getOptionalHandler();
        if(oc != null) {
            oc.start();
        }
    }

    /**
     * Drains pending events, then stops the secondary, tertiary and optional channels; the primary
     * channel is not stopped here.
     */
    public void stopAll(){
        synchronized( queueLock()){
            synchronized( processLock()){
                processPending();
                getSecondaryHandler().stop();
                getTertiaryHandler().stop();

                LogChannel oc = getOptionalHandler();
                if(oc != null){
                    oc.stop();
                }
            }
        }
    }
}
