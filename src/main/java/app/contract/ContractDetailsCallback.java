package app.contract;

import org.json.JSONObject;

/** Gets the reply of a ContractDetailsRequest (its JSON_DATA object), or the error text. */
public interface ContractDetailsCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
