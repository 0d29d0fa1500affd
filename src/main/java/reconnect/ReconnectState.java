package reconnect;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.app.R;

import messages.AsyncNotifyMessage;

import strings.ResourceStrings;

/**
 * The notice shown when the session came back after a reconnect: with read-only access, or with
 * full access again. It travels like a pushed notify dialog (id "reconnect").
 */
public final class ReconnectState {
    public static final String ID = "reconnect";

    private ReconnectState() {
    }

    public static AsyncNotifyMessage of(boolean readOnly) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", ID);
            json.put("text", ResourceStrings.getString(readOnly ? R.string.RECONNECTED_READ_ONLY : R.string.RECONNECTED));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new AsyncNotifyMessage(json);
    }
}
