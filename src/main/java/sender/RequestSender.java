package sender;

import callback.SubscribeCallback;

/**
 * Sends the account session's requests to the server; here the subscription to FYI
 * notifications.
 */
public interface RequestSender {
    void requestSubscribe(SubscribeCallback callback);
}
