package logging;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs lines with a fixed prefix and the time since the previous line. A gap longer than
 * slowMillis is logged as a warning, so slow steps stand out.
 */
public class TimedLogger {
    public final String prefix;
    public final long slowMillis;
    private long lastTime = -1;

    public TimedLogger(String prefix, long slowMillis) {
        this.prefix = prefix;
        this.slowMillis = slowMillis;
    }

    public synchronized void log(String message) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = lastTime < 0 ? 0 : now - lastTime;
        lastTime = now;
        String line = prefix + message + " (+" + elapsed + "ms)";
        if (elapsed > slowMillis) {
            Log.w("aTws", line);
        } else {
            Log.d("aTws", line);
        }
    }
}
