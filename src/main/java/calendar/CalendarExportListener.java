package calendar;

/**
 * Adds an event (e.g. an earnings date of the calendar web app) to the device calendar.
 */
public interface CalendarExportListener {
    void exportToCalendar(String title, String details, long eventMillis);
}
