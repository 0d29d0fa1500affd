package callback;

import java.util.List;

/**
 * Result of a subscribe request: success with the server's response items, an error, or a
 * status code while it runs.
 */
public interface SubscribeCallback {
    void onSuccess(int requestId, List response);

    void onError(String err);

    void onStatus(int status);
}
