package calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

/**
 * Opens the device calendar's new-event screen filled with the event: an all-day event on the
 * event's day, with title and description.
 */
public final class CalendarExporter {

    private CalendarExporter() {
    }

    public static Intent createIntent(String title, String details, long eventMillis) {
        return new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, details)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
    }

    /**
     * Returns false when the device has no calendar app.
     */
    public static boolean export(String title, String details, long eventMillis, Activity activity) {
        try {
            activity.startActivity(createIntent(title, details, eventMillis));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("CalendarExporter", "No calendar app for " + title, e);
            return false;
        }
    }
}
