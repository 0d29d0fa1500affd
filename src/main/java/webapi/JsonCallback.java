package webapi;

import org.json.JSONObject;

import messages.ResponseHeader;

/** Receives a JSON answer of the server (with the header of its reply) or why there is none. */
public interface JsonCallback {
    void onJson(JSONObject object, ResponseHeader header);

    void onFailed(String error);
}
