package risk;

import org.json.JSONObject;

/** Gets the risk figures, or the error. */
public interface RiskCallback {

    void onResult(JSONObject risk);

    void onError(String error);
}
