package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Times of the server's time stamps (DateFormats.SERVER_PATTERN) as the trade lists show and sort them. */
public class TimeFormatUtils {

    private TimeFormatUtils() {
    }

    /** The time of day ("15:04:05") of a server time stamp, in the calendar's time zone; the text itself when not a time stamp. */
    public static String formatTime(String serverTime, Calendar cal) {
        try {
            Calendar parsed = DateUtils.parseTime(serverTime, cal);
            SimpleDateFormat out = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            out.setTimeZone(cal.getTimeZone());
            return out.format(parsed.getTime());
        } catch (ParseException e) {
            return serverTime != null ? serverTime : "";
        }
    }

    /** A server time stamp set into a copy of the calendar; a missing or bad stamp gives the epoch (sorts oldest). */
    public static Calendar parseTime(String serverTime, Calendar cal) {
        try {
            return DateUtils.parseTime(serverTime, cal);
        } catch (ParseException e) {
            Calendar result = (Calendar) cal.clone();
            result.setTimeInMillis(0L);
            return result;
        }
    }
}
