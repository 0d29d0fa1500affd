package orders;

import org.json.JSONObject;

/**
 * A reply to a close-all-positions message (JSON_DATA): whether a cost report (the costs and
 * charges of the orders, an EU rule) is offered, its link when one was asked for, how many
 * positions the orders close and the ids of the orders placed.
 */
public class CostReportResponse {
    public final JSONObject json;

    public CostReportResponse(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean hasCostReport() {
        return json.optBoolean("costReport", false);
    }

    /** The cost report's address (reply to a cost report message), or null. */
    public String costReportUrl() {
        String url = json.optString("costReportUrl", "");
        return url.isEmpty() ? null : url;
    }

    public int positionsCount() {
        return json.optInt("positions", 0);
    }

    /** Ids of the orders placed (reply to a submit), in order. */
    public java.util.List<String> orderIds() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        org.json.JSONArray a = json.optJSONArray("orders");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                ids.add(a.optString(i));
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
