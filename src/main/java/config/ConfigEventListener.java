package config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows a web app's configuration flow, which the page reports in its native header message:
 * {"data": {"page": name, "menu": open, "configs": [{"type", "acctId", "msg"}], "status":
 * "finished" | "aborted"}}. onRawMessage hands on each part that is present, the batch end last.
 */
public interface ConfigEventListener {

    void onConfigsAborted();

    void onConfigsFinished();

    void onPageChanged(String page);

    void onConfigMessage(String msgType, String accountId, String msg);

    void onMenuStateChanged(Boolean state);

    default void onRawMessage(JSONObject rawMessage) {
        JSONObject data = rawMessage != null ? rawMessage.optJSONObject("data") : null;
        if (data == null) {
            return;
        }
        if (data.has("page")) {
            onPageChanged(data.isNull("page") ? null : data.optString("page"));
        }
        if (data.has("menu")) {
            onMenuStateChanged(data.isNull("menu") ? null : data.optBoolean("menu"));
        }
        JSONArray configs = data.optJSONArray("configs");
        if (configs != null) {
            for (int i = 0; i < configs.length(); i++) {
                JSONObject c = configs.optJSONObject(i);
                if (c != null) {
                    onConfigMessage(c.optString("type", null), c.optString("acctId", null), c.optString("msg", null));
                }
            }
        }
        String status = data.optString("status", "");
        if ("finished".equals(status)) {
            onConfigsFinished();
        } else if ("aborted".equals(status)) {
            onConfigsAborted();
        }
    }
}
