package scanner;

import org.json.JSONObject;

/** Gets the reply of a ScannerParamsRequest (its JSON_DATA object), or the error text. */
public interface ScannerParamsCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
