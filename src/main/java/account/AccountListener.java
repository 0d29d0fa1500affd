package account;

/** Told when the selected account changes (accountSelected) or the account list changes. */
public interface AccountListener {

    default void accountSelected(Account account) {
        onAccountChanged();
    }

    default void onAccountChanged() {
    }
}
