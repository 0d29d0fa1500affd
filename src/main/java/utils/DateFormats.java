package utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The date and time formats of the screens, and of the server's time stamps. */
public class DateFormats {

    /** Server time stamps: "20240131-15:04:05". */
    public static final String SERVER_PATTERN = "yyyyMMdd-HH:mm:ss";

    public static final DateFormat DATE = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    public static final DateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public static final DateFormat DISPLAY_DATE = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
    /** Date and time of a refresh ("Jan 31, 15:04:05"). */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault());

    private DateFormats() {
    }

    /** A server time stamp shown as date and time in the calendar's time zone; the text itself when not a time stamp. */
    public static String formatDate(String dateText, Calendar cal) {
        try {
            Calendar parsed = DateUtils.parseTime(dateText, cal);
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault());
            out.setTimeZone(cal.getTimeZone());
            return out.format(parsed.getTime());
        } catch (ParseException e) {
            return dateText;
        }
    }
}
