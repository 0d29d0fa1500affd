package session;

import java.util.List;

import feature.fyi.lib.model.FYINotification;

/**
 * Hears the FYI messages of the session's push handler: the list loading, each message received,
 * messages removed, and the list cleared.
 */
public interface FyiNotificationListener {

    void onProgress(int percent);

    void onLoaded(List msgs);

    void onCleared();

    void onReceived(FYINotification msg, List msgs);

    void onRemoved(List ids);
}
