package streaming;

import org.json.JSONObject;

/** Gets each update of a stream (the reply's JSON_DATA), or the error that ended it. */
public interface StreamingCallback {

    void onData(JSONObject data);

    void onError(String error);
}
