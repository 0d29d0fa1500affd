package orders;

/**
 * Told about the account-related data it subscribed to (through an AccountRelatedDataSubscriber),
 * and about a change of the account it follows.
 */
public interface AccountDataListener {
    void onAccountRelatedDataChanged(AccountRelatedData accountRelatedData);

    /** The followed account changed; nothing to do unless the listener keeps per-account state. */
    default void onAccountChanged(String account) {
    }
}
