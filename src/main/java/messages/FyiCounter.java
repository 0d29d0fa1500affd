package messages;

/** A pushed FYI counter (35=FC): VALUE = number of unread FYIs. */
public class FyiCounter extends FyiStatus {
	public FyiCounter(int count) {
		super(count);
	}

	public static FyiCounter fromMessage(AccountMessage message) {
		return new FyiCounter(parse(message));
	}
}
