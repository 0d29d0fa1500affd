package messages;

import fields.AccountFields;

/** FYI status: VALUE = count of unread FYIs (0 none); pending when above 0. */
public class FyiStatus {
	public final int status;

	public FyiStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public boolean isPending() {
		return status > 0;
	}

	static int parse(AccountMessage message) {
		String v = AccountFields.VALUE.getString(message);
		try {
			return v == null ? 0 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
