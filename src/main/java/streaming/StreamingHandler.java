package streaming;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands each update of a stream to its callback; the stream lasts until an error or disconnect. */
public class StreamingHandler extends BaseHandler {

    private final StreamingCallback callback;

    public StreamingHandler(StreamingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onData(response);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
