package utils;

import org.json.JSONObject;

/** What a risk request asks about (contract, account, scenario), as JSON. Written by 02 (only Control uses it); 01 may extend. */
public class RiskParams {

    private final JSONObject json;

    public RiskParams(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public JSONObject toJson() {
        return json;
    }
}
