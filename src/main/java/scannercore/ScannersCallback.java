package scannercore;

/**
 * What the scanners list (ScannersListModel) tells the screen's subscription: a reload is asked,
 * the list failed to load (onError with the server's text, onLoadFailed for the stored scanners).
 */
public interface ScannersCallback {
    void onRefreshRequest();

    void setModel(ScannersListModel model);

    ScannersListModel getModel();

    void onError(String error);

    void onLoadFailed();
}
