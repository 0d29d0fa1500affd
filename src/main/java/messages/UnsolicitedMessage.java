/*
 * Holds the KEY and VALUE of a pushed unsolicited message as non-null strings.
 */
package messages;

import fields.AccountFields;

/** A pushed key/value message (35=UM): KEY, VALUE (e.g. KEY=SPRDIDS, VALUE=comma-separated ids). */
public class UnsolicitedMessage {
	public final String key;
	public final String value;

	public UnsolicitedMessage(String key, String value) {
		// A null key or value becomes empty, so callers can compare or split either one without a
		// null check.
		this.key = key == null ? "" : key;
		this.value = value == null ? "" : value;
	}

	public static UnsolicitedMessage fromMessage(AccountMessage message) {
		return new UnsolicitedMessage(AccountFields.KEY.getString(message), AccountFields.VALUE.getString(message));
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
