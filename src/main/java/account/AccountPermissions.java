package account;

/** What an account may be used for: a blocked account (flag B) grants no access. */
public class AccountPermissions {
    private final Account account;

    public AccountPermissions(Account account) {
        this.account = account;
    }

    /** The account may be used (it is a real, not blocked account). */
    public boolean hasAccess() {
        return account != null && account.isValid() && !account.isBlocked();
    }
}
