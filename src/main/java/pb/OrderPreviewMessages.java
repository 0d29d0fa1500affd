package pb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fields.AccountFields;
import messages.AccountMessage;
import orders.OrderSubmitMessage;
import util.ErrorInfo;

/**
 * The order preview ("what if") request: the order's fields as an order submit writes them
 * (OrderDetails.writeTo), sent as type "pv". The reply carries the preview as JSON in JSON_PAYLOAD
 * (keys in OrderPreviewData; impact row: leftFlags, leftCounts, rightFlags, rightCounts). The previews received this session are kept by request id until
 * clear() (logout).
 */
public class OrderPreviewMessages extends OrderSubmitMessage {

    private static final Map<String, OrderPreviewData> s_previews = new LinkedHashMap<>();

    public OrderPreviewMessages() {
        super("pv");
    }

    /** Keeps a received preview under its request id. */
    public static void store(String requestId, OrderPreviewData data) {
        if (requestId != null && data != null) {
            synchronized (s_previews) {
                s_previews.put(requestId, data);
            }
        }
    }

    /** The preview received for that request, null when none is kept. */
    public static OrderPreviewData get(String requestId) {
        synchronized (s_previews) {
            return s_previews.get(requestId);
        }
    }

    /** Drops the kept previews (Control, on logout). */
    public static void clear() {
        synchronized (s_previews) {
            s_previews.clear();
        }
    }

    /**
     * A preview reply. JSON keys, all optional: success, ready (booleans), timeout (seconds),
     * messages, errors, messageBoxes (arrays of text), error {message, code, serviceId, cqeToken, orderId}, orderDetails (object),
     * costReport (object: the EU cost report), crossCurrency, nonTaxable (booleans); amount, commission, total
     * (texts), equityWithLoan, initialMargin, maintenance (arrays of text: now, change, after the trade). An empty
     * preview (no JSON) has no data and is not valid.
     */
    public static class OrderPreviewData {
        private final JSONObject m_json;

        public OrderPreviewData() {
            this(null);
        }

        public OrderPreviewData(JSONObject json) {
            m_json = json;
        }

        public static OrderPreviewData fromMessage(AccountMessage message) {
            String text = message != null ? AccountFields.JSON_PAYLOAD.find(message.fields()) : null;
            if (text == null) {
                return new OrderPreviewData();
            }
            try {
                return new OrderPreviewData(new JSONObject(text));
            } catch (org.json.JSONException e) {
                return new OrderPreviewData();
            }
        }

        public boolean hasData() {
            return m_json != null;
        }

        public boolean isSuccess() {
            return m_json != null && m_json.optBoolean("success", !m_json.has("error"));
        }

        public boolean isValid() {
            return isSuccess() && getErrors().isEmpty();
        }

        public boolean isReady() {
            return m_json != null && m_json.optBoolean("ready", true);
        }

        /** Seconds the server asks to wait for a pending preview; null when not given. */
        public Integer getTimeoutSeconds() {
            return m_json != null && m_json.has("timeout") ? m_json.optInt("timeout") : null;
        }

        public List<String> getMessages() {
            return texts("messages");
        }

        public List<String> getErrors() {
            return texts("errors");
        }

        public ErrorInfo getErrorInfo() {
            JSONObject error = m_json != null ? m_json.optJSONObject("error") : null;
            return error != null ? new ErrorInfo(error.optString("message", null), error.optString("code", null),
                    error.optString("serviceId", null), error.optString("cqeToken", null), error.optString("orderId", null)) : null;
        }

        /** The order's amount (size x price), its commission and the total, as texts; null when the reply has none. */
        public String getAmount() {
            return text("amount");
        }

        public String getCommission() {
            return text("commission");
        }

        public String getTotal() {
            return text("total");
        }

        /** The account's equity with loan value: [now, change, after the trade] (empty when the reply has none). */
        public List<String> getEquityWithLoan() {
            return texts("equityWithLoan");
        }

        /** The account's initial margin: [now, change, after the trade]. */
        public List<String> getInitialMargin() {
            return texts("initialMargin");
        }

        /** The account's maintenance margin: [now, change, after the trade]. */
        public List<String> getMaintenance() {
            return texts("maintenance");
        }

        private String text(String key) {
            return m_json != null && m_json.has(key) ? m_json.optString(key) : null;
        }

        public JSONObject getOrderDetails() {
            return m_json != null ? m_json.optJSONObject("orderDetails") : null;
        }

        /** The EU cost report, null when the reply has none. */
        public JSONObject getJsonData() {
            return m_json != null ? m_json.optJSONObject("costReport") : null;
        }

        /** Replaces the EU cost report of this preview (a tester's edit; no effect on an empty preview). */
        public void setJsonData(JSONObject costReport) {
            if (m_json != null) {
                try {
                    m_json.put("costReport", costReport);
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }

        public boolean hasEuCostReport() {
            return getJsonData() != null;
        }

        public boolean isNonTaxable() {
            return m_json != null && m_json.optBoolean("nonTaxable", false);
        }

        public static boolean hasMessageBoxes(OrderPreviewData data) {
            return data != null && !data.texts("messageBoxes").isEmpty();
        }

        public static boolean isCrossCurrency(OrderPreviewData data) {
            return data != null && data.m_json != null && data.m_json.optBoolean("crossCurrency", false);
        }

        private List<String> texts(String key) {
            List<String> out = new ArrayList<>();
            JSONArray array = m_json != null ? m_json.optJSONArray(key) : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String s = array.optString(i, null);
                    if (s != null) {
                        out.add(s);
                    }
                }
            }
            return out;
        }

        /** True when the preview carries an impact flag or count for either side of the impact row. */
        public boolean hasContent() {
            return !getLeftFlags().isEmpty() || !getLeftCounts().isEmpty() || !getRightFlags().isEmpty() || !getRightCounts().isEmpty();
        }

        public List<ImpactFlagItem> getLeftFlags() {
            return flagItems("leftFlags");
        }

        public List<ImpactCountItem> getLeftCounts() {
            return countItems("leftCounts");
        }

        public List<ImpactFlagItem> getRightFlags() {
            return flagItems("rightFlags");
        }

        public List<ImpactCountItem> getRightCounts() {
            return countItems("rightCounts");
        }

        private List<ImpactFlagItem> flagItems(String key) {
            List<ImpactFlagItem> out = new ArrayList<>();
            JSONArray array = m_json != null ? m_json.optJSONArray(key) : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    out.add(new ImpactFlagItem(o.optString("icon", null), o.optString("text", null)));
                }
            }
            return out;
        }

        private List<ImpactCountItem> countItems(String key) {
            List<ImpactCountItem> out = new ArrayList<>();
            JSONArray array = m_json != null ? m_json.optJSONArray(key) : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    out.add(new ImpactCountItem(o.optString("count", null), o.optString("text", null)));
                }
            }
            return out;
        }

        @Override
        public String toString() {
            return String.valueOf(m_json);
        }
    }

    /**
     * One impact flag of a preview (keys leftFlags/rightFlags: objects {icon, text}): a category icon
     * key and an HTML text.
     */
    public static class ImpactFlagItem {
        private final String m_iconKey;
        private final String m_text;

        public ImpactFlagItem(String iconKey, String text) {
            m_iconKey = iconKey;
            m_text = text;
        }

        /** Null, or an item with neither icon nor text. */
        public static boolean isEmptyItem(ImpactFlagItem item) {
            return item == null || (item.m_iconKey == null || item.m_iconKey.isEmpty()) && (item.m_text == null || item.m_text.isEmpty());
        }

        public String getIconKey() {
            return m_iconKey;
        }

        public String getText() {
            return m_text == null ? "" : m_text;
        }
    }

    /**
     * One impact count of a preview (keys leftCounts/rightCounts: objects {count, text}): the count shown
     * in the flags icon and an HTML text.
     */
    public static class ImpactCountItem {
        private final String m_count;
        private final String m_text;

        public ImpactCountItem(String count, String text) {
            m_count = count;
            m_text = text;
        }

        /** Null, or an item with neither count nor text. */
        public static boolean isEmptyItem(ImpactCountItem item) {
            return item == null || (item.m_count == null || item.m_count.isEmpty()) && (item.m_text == null || item.m_text.isEmpty());
        }

        public String getCount() {
            return m_count;
        }

        public String getText() {
            return m_text == null ? "" : m_text;
        }
    }
}
