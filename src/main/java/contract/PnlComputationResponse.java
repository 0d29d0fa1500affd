package contract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reply to a PnlComputationRequest: the steps of the computation, in order, as label / value entries
 * (JSON {"items":[{"label","value"}]}, the values already formatted by the server; the last entry is the result).
 */
public class PnlComputationResponse {

    /** One step of the computation: what it is and its value. */
    public static class Entry {
        private final String m_label;
        private final String m_value;

        public Entry(String label, String value) {
            m_label = label;
            m_value = value;
        }

        public String label() {
            return m_label;
        }

        public String value() {
            return m_value;
        }
    }

    private final List<Entry> m_items;

    public PnlComputationResponse(JSONObject json) {
        List<Entry> items = new ArrayList<>();
        JSONArray array = json != null ? json.optJSONArray("items") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(new Entry(item.optString("label", ""), item.optString("value", "")));
            }
        }
        m_items = Collections.unmodifiableList(items);
    }

    public List<Entry> items() {
        return m_items;
    }
}
