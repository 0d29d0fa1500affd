package features;

import org.json.JSONObject;

/**
 * A disclaimer the server sends for a feature (FeatureFlags.requestDisclaimer), e.g. the HSBC
 * order disclaimer shown on the order ticket: its text ("text").
 */
public class DisclaimerResult {
    private final String m_text;

    public DisclaimerResult(JSONObject json) {
        m_text = json != null ? json.optString("text", "") : "";
    }

    public String getText() {
        return m_text;
    }
}
