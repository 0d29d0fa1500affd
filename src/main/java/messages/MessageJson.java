package messages;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;

/** The JSON_DATA object of a message; empty when missing or not JSON. */
public final class MessageJson {
	private MessageJson() {
	}

	public static JSONObject of(AccountMessage message) {
		String text = message == null ? null : AccountFields.JSON_DATA.getString(message);
		try {
			return new JSONObject(text == null || text.isEmpty() ? "{}" : text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
