package utils;

/** What an error dialog shows: a title, the details, and whether the user may close it by Back / outside taps. */
public class ErrorDialogData {

    public final String title;
    public final String details;
    public final boolean cancelable;

    public ErrorDialogData(String title, String details, boolean cancelable) {
        this.title = title;
        this.details = details;
        this.cancelable = cancelable;
    }
}
