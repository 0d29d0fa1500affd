package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Reading the server's time stamps, and writing dates for the log. */
public class DateUtils {

    private DateUtils() {
    }

    /** "2024-01-31 15:04:05.123" (for logs). */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * The server time stamp (DateFormats.SERVER_PATTERN, in the calendar's time zone) set into a
     * copy of the calendar.
     */
    public static Calendar parseTime(String text, Calendar cal) throws ParseException {
        if (text == null) {
            throw new ParseException("no time", 0);
        }
        SimpleDateFormat f = new SimpleDateFormat(DateFormats.SERVER_PATTERN, Locale.US);
        f.setTimeZone(cal.getTimeZone());
        f.setLenient(false);
        Date d = f.parse(text.trim());
        Calendar result = (Calendar) cal.clone();
        result.setTime(d);
        return result;
    }
}
