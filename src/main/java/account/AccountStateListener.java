package account;

/** An account listener also told when the session's accounts are reset. */
public interface AccountStateListener extends AccountListener {
    void onAccountsReset();
}
