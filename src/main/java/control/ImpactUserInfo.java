/*
 * Parses the JSON text once in the constructor and keeps the two values as fixed fields.
 */
package control;

import org.json.JSONException;
import org.json.JSONObject;

/** The impact user information the server's REST proxy answers: JSON {"canFinishApplication", "region"}. */
public class ImpactUserInfo {
    private final boolean m_canFinishApplication;
    private final String m_region;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public ImpactUserInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing key reads as false, and a missing region reads as null.
        m_canFinishApplication = o.optBoolean("canFinishApplication", false);
        m_region = o.optString("region", null);
    }

    public boolean canFinishApplication() {
        return m_canFinishApplication;
    }

    public String region() {
        return m_region;
    }
}
