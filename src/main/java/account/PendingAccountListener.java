package account;

/** An account listener also told of an account the user chose that is not applied yet. */
public interface PendingAccountListener extends AccountListener {
    void onPendingAccount(Account pending);
}
