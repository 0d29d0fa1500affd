package settings;

import org.json.JSONObject;

/** The configuration the server sends after login: order types, time-in-force codes, chart settings. */
public class ServerConfig {

    private final JSONObject json;

    public ServerConfig(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** Order type codes, ";"-separated. */
    public String getOrderTypes() {
        return json.optString("orderTypes", "");
    }

    /** Time-in-force codes, ";"-separated. */
    public String getTifs() {
        return json.optString("tifs", "");
    }

    /** The chart settings object, null when none was sent. */
    public JSONObject getSettings() {
        return json.optJSONObject("chartSettings");
    }
}
