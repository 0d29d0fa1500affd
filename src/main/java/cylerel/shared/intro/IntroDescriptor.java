package cylerel.shared.intro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature intro (a hint shown to the user once): its id and whether it may still be shown.
 * IntroStorage keeps the state of every intro as a JSON record keyed by "ID".
 */
public class IntroDescriptor {
    public static final String KEY_ID = "ID";
    public static final String KEY_ENABLED = "ENABLED";

    private final String m_id;
    private boolean m_enabled = true;

    public IntroDescriptor(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public void setEnabled(boolean isEnabled) {
        m_enabled = isEnabled;
    }

    /** The stored record; null for a descriptor without an id, which is not stored. */
    public JSONObject toJson() throws JSONException {
        if (m_id == null) {
            return null;
        }
        JSONObject record = new JSONObject();
        record.put(KEY_ID, m_id);
        record.put(KEY_ENABLED, m_enabled);
        return record;
    }

    public void fromJson(JSONObject record) throws JSONException {
        if (record.has(KEY_ENABLED)) {
            setEnabled(record.getBoolean(KEY_ENABLED));
        }
    }

    @Override
    public String toString() {
        return "IntroDescriptor[" + m_id + ", enabled=" + m_enabled + "]";
    }
}
