package webapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the native header a web app asks for ("native_header" message, or its data): its
 * title, subtitle and the header actions. The header is
 * {"title": {"value", "keyType", "rtkey"} or text, "subtitle": text,
 *  "actions": [{"action", "params", "namePrefix"}]}; each part that is present is handed on.
 */
public abstract class TitleCallbacks {

    public abstract void onTitle(String value, String keyType, String rtkey);

    public abstract void onAction(String action, String paramsMap, String namePrefix);

    public abstract void onSubtitle(String value);

    public void handleHeader(JSONObject data) {
        if (data == null) {
            return;
        }
        if (data.optJSONObject("data") != null) {
            // the whole message of the web app: the header is its data
            data = data.optJSONObject("data");
        }
        Object title = data.opt("title");
        if (title instanceof JSONObject) {
            JSONObject t = (JSONObject) title;
            onTitle(t.optString("value", null), t.optString("keyType", null), t.optString("rtkey", null));
        } else if (title != null && title != JSONObject.NULL) {
            onTitle(title.toString(), null, null);
        }
        if (data.has("subtitle")) {
            onSubtitle(data.isNull("subtitle") ? null : data.optString("subtitle"));
        }
        JSONArray actions = data.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject a = actions.optJSONObject(i);
                if (a != null) {
                    Object params = a.opt("params");
                    onAction(a.optString("action", null),
                            params == null || params == JSONObject.NULL ? null : params.toString(),
                            a.optString("namePrefix", null));
                }
            }
        }
    }
}
