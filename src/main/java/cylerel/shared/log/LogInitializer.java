/*
 * init installs one AppLogManager rooted at files/logs of BaseTwsPlatform.s_app. It then points
 * core.Logger's sink at that manager's basic logger. When no Application is set yet, there is no
 * directory, and every handler falls back to the single logcat channel. Each FileChannel owns one
 * file, opened in append mode. The file opens lazily on the first write, so lines are written
 * whether or not start was called.
 */
package cylerel.shared.log;

import android.app.Application;
import android.util.Log;

import cylerel.shared.app.BaseTwsPlatform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utils.LogChannel;
import utils.LogManager;
import utils.LogTopic;

/**
 * Starts the app's logging: installs the log manager whose lines go to logcat (primary) and to
 * the log file in the app's files dir (secondary, logs/atws.log). Extended lines go to their own
 * file (tertiary, logs/atws_ext.log). Calling init again keeps the installed manager.
 */
public final class LogInitializer {
    public static final String LOG_DIR = "logs";
    public static final String MAIN_LOG = "atws.log";
    public static final String EXT_LOG = "atws_ext.log";

    private LogInitializer() {
    }

    public static void init() {
        // An installed manager means init already ran or another manager was installed, so a
        // second call changes neither the manager nor the sink.
        if (LogManager.getInstance() != null) {
            return;
        }
        Application app = BaseTwsPlatform.s_app;
        // Before the Application is set, dir is null and the manager writes only to logcat. The
        // early return above keeps that manager on later calls.
        File dir = app != null ? new File(app.getFilesDir(), LOG_DIR) : null;
        LogManager.install(new AppLogManager(dir));
        // Tagged loggers (core.Logger) write through the log manager from now on.
        core.Logger.sink = LogManager.getBasicLogger();
    }

    /** The log files, for diagnostics upload. */
    public static File logDir() {
        // Builds the same path that init uses, so the folder handed out is the one the file
        // channels write to. It is null before the Application is set.
        Application app = BaseTwsPlatform.s_app;
        return app != null ? new File(app.getFilesDir(), LOG_DIR) : null;
    }

    static final class AppLogManager extends LogManager {
        private final LogChannel m_logcat = new LogcatChannel();
        private final LogChannel m_main;
        private final LogChannel m_ext;

        AppLogManager(File dir) {
            // Without a directory, both file handlers are the logcat channel itself, so secondary
            // and tertiary lines appear in logcat.
            m_main = dir != null ? new FileChannel(new File(dir, MAIN_LOG)) : m_logcat;
            m_ext = dir != null ? new FileChannel(new File(dir, EXT_LOG)) : m_logcat;
        }

        @Override public LogChannel getPrimaryHandler() {
            return m_logcat;
        }

        @Override public LogChannel getSecondaryHandler() {
            return m_main;
        }

        @Override public LogChannel getTertiaryHandler() {
            return m_ext;
        }

        @Override public LogChannel getOptionalHandler() {
            return m_logcat;
        }

        /** Called from the LogManager constructor, before the fields above exist: a constant. */
        @Override public boolean isOptionalLoggerEnabled() {
            return false;
        }

        @Override public boolean shouldLog(LogTopic topic) {
            // No topic is filtered out at this level.
            return true;
        }
    }

    /** Lines to logcat under the tag "aTws". */
    static final class LogcatChannel implements LogChannel {
        @Override public void log(String msg, boolean flush, long timestamp) {
            // Plain lines go out at info level. The flush flag and timestamp are unused because
            // logcat stamps its own entries.
            Log.i("aTws", msg);
        }

        @Override public void err(String msg, Throwable exception, long timestamp) {
            Log.e("aTws", msg, exception);
        }

        @Override public void warning(String msg, long timestamp) {
            Log.w("aTws", msg);
        }

        @Override public void debug(String msg) {
            Log.d("aTws", msg);
        }

        /**
         * Nothing is buffered, so flush, start and stop have no work to do.
         */
        @Override public void flush(String threadName) {
        }

        @Override public void start() {
        }

        @Override public void stop() {
        }

        @Override public boolean isExtLogEnabled() {
            return false;
        }
    }

    /** Timestamped lines appended to one file; the file is opened on start and closed on stop. */
    static final class FileChannel implements LogChannel {
        private final File m_file;
        /**
         * SimpleDateFormat keeps mutable state. It is used only inside the synchronized write, so
         * only one thread formats at a time.
         */
        private final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        private PrintWriter m_out;

        FileChannel(File file) {
            m_file = file;
        }

        private synchronized void write(String level, String msg, Throwable e, long timestamp, boolean flush) {
            // Opens the file on first use, so lines logged before any start still reach it.
            if (m_out == null) {
                start();
            }
            // If opening failed, this line is dropped; the next write tries to open the file
            // again.
            if (m_out == null) {
                return;
            }
            m_out.println(m_format.format(new Date(timestamp)) + " " + level + " " + msg);
            if (e != null) {
                e.printStackTrace(m_out);
            }
            // Errors always flush, and info flushes only when the caller asks. Warnings and debug
            // lines wait for a flush call or for stop.
            if (flush) {
                m_out.flush();
            }
        }

        @Override public void log(String msg, boolean flush, long timestamp) {
            write("I", msg, null, timestamp, flush);
        }

        @Override public void err(String msg, Throwable exception, long timestamp) {
            write("E", msg, exception, timestamp, true);
        }

        @Override public void warning(String msg, long timestamp) {
            write("W", msg, null, timestamp, false);
        }

        @Override public void debug(String msg) {
            write("D", msg, null, System.currentTimeMillis(), false);
        }

        @Override public synchronized void flush(String threadName) {
            if (m_out != null) {
                m_out.flush();
            }
        }

        @Override public synchronized void start() {
            if (m_out != null) {
                return;
            }
            try {
                File dir = m_file.getParentFile();
                // Creates a missing logs folder. If mkdirs fails, m_out stays null and writes are
                // skipped.
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    Log.e("aTws", "Cannot create log dir " + dir);
                    return;
                }
                // Append mode keeps the lines of earlier sessions in the same file.
                Writer w = new FileWriter(m_file, true);
                m_out = new PrintWriter(w);
            } catch (IOException e) {
                Log.e("aTws", "Cannot open log file " + m_file, e);
            }
        }

        @Override public synchronized void stop() {
            if (m_out != null) {
                m_out.close();
                // Resetting to null lets a later write or start reopen the file.
                m_out = null;
            }
        }

        @Override public boolean isExtLogEnabled() {
            return true;
        }
    }
}
