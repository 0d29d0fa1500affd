package ccpcloud;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands a watchlist storage reply (its JSON) to the callback. */
public class WatchlistStorageHandler extends BaseHandler {

    /** Gets the stored watchlists (or the save result), or the error. */
    public interface Callback {
        void onResult(JSONObject result);

        void onError(String error);
    }

    /** The same for a batch of operations. */
    public static class BatchHandler extends WatchlistStorageHandler {
        public BatchHandler(Callback callback) {
            super(callback);
        }
    }

    private final Callback callback;

    public WatchlistStorageHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onResult(response);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
