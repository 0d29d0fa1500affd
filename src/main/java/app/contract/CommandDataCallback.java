package app.contract;

import org.json.JSONObject;

/** Gets a server command's result, or its error. */
public interface CommandDataCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
