package messages;

/** Helpers on message payloads. */
public final class AccountMessages {

    private AccountMessages() {
    }

    /** The parsed fields of a payload. */
    public static AccountMessageBody bodyOf(String payload) {
        return MessageParser.parse(payload);
    }
}
