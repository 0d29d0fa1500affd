/*
 * Wraps a pushed notify dialog's JSON so that its id and text can be read with defaults.
 */
package messages;

import org.json.JSONObject;

/** A pushed notify dialog (35=NN): JSON_DATA {"id","text"}. */
public class AsyncNotifyMessage {
	public final JSONObject json;

	public AsyncNotifyMessage(JSONObject json) {
		// A null object becomes an empty one, so a missing id reads as null and missing text reads
		// as empty.
		this.json = json == null ? new JSONObject() : json;
	}

	public static AsyncNotifyMessage fromMessage(AccountMessage message) {
		return new AsyncNotifyMessage(MessageJson.of(message));
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getText() {
		return json.optString("text", "");
	}

	@Override
	public String toString() {
		return "AsyncNotifyMessage[" + getId() + ": " + getText() + "]";
	}
}
