/*
 * Answers from the current UTC day of the week, reusing one lazily created static calendar. With
 * flipped false it returns true on Saturday and Sunday; toggleFlip inverts flipped and so inverts
 * every later answer.
 */
package cylerel.shared.app;

import java.util.Calendar;
import java.util.TimeZone;

abstract public class WeekdayChecker {
    public static Calendar calendar = null;
    public static boolean flipped = false;

    public static Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return calendar;
    }

    public static boolean isWeekday() {
        Calendar cal = getCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        int d = cal.get(Calendar.DAY_OF_WEEK);
        return flipped ^ (d == Calendar.SUNDAY || d == Calendar.SATURDAY);
    }

    public static boolean toggleFlip() {
        return flipped = !flipped;
    }
}
