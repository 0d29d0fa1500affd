/*
 * Wraps a pushed wizard's JSON and turns it into an AsyncWizard.
 */
package messages;

import org.json.JSONObject;

import toast.AsyncWizard;

/** A pushed wizard (35=NW): JSON_DATA {"id","title","url"}. */
public class AsyncWizardMessage {
	public final JSONObject json;

	public AsyncWizardMessage(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public static AsyncWizardMessage fromMessage(AccountMessage message) {
		return new AsyncWizardMessage(MessageJson.of(message));
	}

	public String getId() {
		return json.optString("id", null);
	}

	public AsyncWizard toWizard() {
		// A missing id or url is passed as null, and a missing title as an empty string.
		return new AsyncWizard(getId(), json.optString("title", ""), json.optString("url", null));
	}
}
