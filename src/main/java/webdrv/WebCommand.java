package webdrv;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command a web-driven screen sends to its web app. It carries an id (a request id, a command
 * name or the protocol version, as the screen uses it) and an optional JSON payload; subclasses add
 * their own fields through the hooks that {@link #toJson()} calls.
 */
public class WebCommand {
    private final String m_id;
    private final String m_payload;

    public WebCommand(String id, String payload) {
        m_id = id;
        m_payload = payload;
    }

    public String id() {
        return m_id;
    }

    /** Builds the command's JSON: the payload's fields, then each hook's fields. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (m_payload != null) {
            copyFields(new JSONObject(m_payload), json);
        }
        populate(json);
        fillJson(json);
        putCexField(json);
        return json;
    }

    /**
     * Takes the payload the web app answered the command with. A command
     * that needs no answer ignores it (as this one does).
     */
    public void consumePayload(JSONObject payload) throws JSONException {
    }

    /** Adds the request's own fields. */
    public void populate(JSONObject request) throws JSONException {
    }

    /** Adds fields built from the command's model (contracts, legs). */
    public void fillJson(JSONObject json) throws JSONException {
    }

    /** Adds the contract's CEX code where the command has one. */
    public void putCexField(JSONObject json) throws JSONException {
    }

    private static void copyFields(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "WebCommand[" + m_id + "]: " + e;
        }
    }
}
