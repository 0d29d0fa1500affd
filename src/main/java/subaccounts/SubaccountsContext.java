package subaccounts;

/** The sub-account a login is for (an advisor logging in to one client's account), if any. */
public class SubaccountsContext {

    private final String accountId;

    public SubaccountsContext(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
