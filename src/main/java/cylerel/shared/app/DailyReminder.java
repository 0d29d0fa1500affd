package cylerel.shared.app;

import java.util.Calendar;
import java.util.Optional;

import cylerel.shared.persistent.PersistentConfig;

/**
 * A reminder shown at most once a calendar day (local time), checked when a login finishes. Absent
 * (instance() empty) until a reminder is installed; the day it was last shown is kept in the
 * configuration.
 */
public final class DailyReminder {
    private static final String LAST_SHOWN_KEY = "DAILY_REMINDER_TIME";
    private static volatile DailyReminder instance;

    private final Runnable remind;

    private DailyReminder(Runnable remind) {
        this.remind = remind;
    }

    /** Installs the reminder: remind runs when a day has begun since it last ran. */
    public static void install(Runnable remind) {
        instance = remind != null ? new DailyReminder(remind) : null;
    }

    public static Optional<DailyReminder> instance() {
        return Optional.ofNullable(instance);
    }

    /**
     * Runs the reminder when nowMillis falls on another day than its last run (or it never ran), and
     * records nowMillis. afterLogin: checked as the login finishes (logged).
     */
    public void check(long nowMillis, boolean afterLogin) {
        PersistentConfig config = PersistentConfig.instance;
        long last = config != null ? config.getLongValue(LAST_SHOWN_KEY) : 0L;
        if (last > 0 && sameDay(last, nowMillis)) {
            return;
        }
        if (config != null) {
            config.putLong(LAST_SHOWN_KEY, nowMillis);
        }
        utils.LogUtils.logWithFlag("DailyReminder shown (afterLogin=" + afterLogin + ")", true);
        remind.run();
    }

    private static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
