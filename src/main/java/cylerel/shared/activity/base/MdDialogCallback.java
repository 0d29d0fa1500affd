package cylerel.shared.activity.base;

/**
 * Supplies the dialog message and receives the user's data-availability selection.
 */
public interface MdDialogCallback {
    void onDataAvailabilitySelected(boolean futuresSpendingAccepted);

    String getMdDialogMessage();

    void clearStorage();
}
