/*
 * Turns a pushed toast's JSON into an AsyncToast, reading its text, url, copy text, display rule
 * and actions with defaults.
 */
package messages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fields.AccountFields;
import toast.AsyncToast;

/** A pushed toast (35=NT): JSON_DATA {"text","url","copyText","displayRule","actions":[{"caption","url"}]}. */
public class AsyncToastMessage {
	public final JSONObject json;

	public AsyncToastMessage(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public static AsyncToastMessage fromMessage(AccountMessage message) {
		return new AsyncToastMessage(MessageJson.of(message));
	}

	public String getText() {
		return json.optString("text", "");
	}

	public AsyncToast toToast() {
		List<AsyncToast.Action> actions = new ArrayList<>();
		JSONArray a = json.optJSONArray("actions");
		// A missing actions array gives an empty list, and entries that are not objects are
		// skipped, so an array of two objects and a string yields two actions.
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) {
				actions.add(new AsyncToast.Action(o.optString("caption", ""), o.optString("url", null)));
			}
		}
		// A missing url, copyText or displayRule is passed as null, and missing text as an empty
		// string.
		return new AsyncToast(getText(), json.optString("url", null), json.optString("copyText", null),
				json.optString("displayRule", null), actions);
	}
}
