package account;

import java.util.Locale;

/**
 * A trading account of the session. The login reply lists them (ACCOUNT_LIST), each entry
 * "id:alias:currency:flags" (alias, currency and flags optional). Flags, one letter each:
 * C cash quantity orders, F fractional shares, B blocked, M master (advisor) account,
 * G allocation group, P allocation profile, D model, N notice required before trading,
 * T manual cancel time, X forex account, L tax-lot eligible.
 */
public class Account implements cylerel.shared.account.AllocationItem {

    public static final Account NONE = new Account("", null, null, "");
    public static final Account EMPTY = new Account("", null, null, "");
    /** The order ticket's "default account" choice. */
    public static final Account DEFAULT = new Account("DEFAULT", "Default", null, "");
    public static final Account NOT_SELECTED = new Account("NOT_SELECTED", "", null, "");

    private final String id;
    private final String alias;
    private final String currency;
    private final String flags;
    private volatile boolean pending;

    public Account(String id, String alias, String currency, String flags) {
        this.id = id == null ? "" : id;
        this.alias = alias == null || alias.isEmpty() ? null : alias;
        this.currency = currency == null || currency.isEmpty() ? null : currency;
        this.flags = flags == null ? "" : flags.toUpperCase(Locale.US);
    }

    public Account(String id) {
        this(id, null, null, "");
    }

    /**
     * An account from its login-reply entry "id:alias:currency:flags[:method]"; the optional method
     * is an allocation's allocation method key (AllocationMethods: E, N, A, P).
     */
    public static Account parse(String entry) {
        String[] p = entry.trim().split(":", -1);
        Account account = new Account(p[0], p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null, p.length > 3 ? p[3] : "");
        if (p.length > 4 && p[4].length() == 1) {
            AllocationMethods method = AllocationMethods.findByKey(p[4].charAt(0));
            account.allocationMethod = method != AllocationMethods.INVALID ? method : null;
        }
        return account;
    }

    /** An allocation's allocation method, when the account list names it. */
    public AllocationMethods allocationMethod;

    /** The allocation method of this allocation account; null for a single account or when not named. */
    public AllocationMethodData getAllocationData() {
        return isAllocation() && allocationMethod != null ? new AllocationMethodData(allocationMethod) : null;
    }

    // --- statics

    public static boolean isEmpty(Account a) {
        return a == null || a == NONE || a == EMPTY || a.id.isEmpty();
    }

    public static boolean isNullOrEmpty(Account a) {
        return isEmpty(a);
    }

    public static boolean isEmptyAccount(Account a) {
        return isEmpty(a);
    }

    public static boolean isNone(Account a) {
        return a == null || a == NONE;
    }

    /** No real account chosen: empty, "default" or "not selected". */
    public static boolean isUnspecified(Account a) {
        return isEmpty(a) || a == DEFAULT || a == NOT_SELECTED;
    }

    public static boolean isSpecial(Account a) {
        return a == NONE || a == EMPTY || a == DEFAULT || a == NOT_SELECTED;
    }

    public static Account find(String id) {
        return AllocationDataHolder.find(id);
    }

    public static Account getAccount(String id) {
        return AllocationDataHolder.getAccount(id);
    }

    /**
     * Whether the account is one account the user manages by itself (not an advisor's group,
     * profile or model allocation); false when there is no account.
     */
    public static Boolean isManaged(Account a) {
        return !isEmpty(a) && !a.isAllocation();
    }

    public static boolean requiresNotice(Account a) {
        return !isEmpty(a) && a.has('N');
    }

    public static boolean supportsManualCancelTime(Account a) {
        return !isEmpty(a) && a.has('T');
    }

    public static boolean requiresManualCancelTime(String accountId) {
        Account a = find(accountId);
        return a != null && a.has('T');
    }

    // --- identity

    private boolean has(char flag) {
        return flags.indexOf(flag) >= 0;
    }

    public String getId() {
        return id;
    }

    public String id() {
        return id;
    }

    public String getAccountId() {
        return id;
    }

    public String accountId() {
        return id;
    }

    public String accountCode() {
        return id;
    }

    public String accountKey() {
        return id;
    }

    public String getName() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return alias != null ? alias : id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFlags() {
        return flags;
    }

    public Account getAccountValue() {
        return this;
    }

    public Account getAccount() {
        return this;
    }

    public AllocationDetailsHolder getDetails() {
        return new AllocationDetailsHolder(getAllocationType(), currency);
    }

    public AllocationDetailsHolder.AllocationType getAllocationType() {
        if (has('D')) {
            return AllocationDetailsHolder.AllocationType.MODEL;
        }
        if (has('P')) {
            return AllocationDetailsHolder.AllocationType.PROFILE;
        }
        if (has('G')) {
            return AllocationDetailsHolder.AllocationType.GROUP;
        }
        if (has('M')) {
            return AllocationDetailsHolder.AllocationType.MASTER;
        }
        return AllocationDetailsHolder.AllocationType.INDIVIDUAL;
    }

    // --- capabilities

    public boolean supportsCashQuantity() {
        return has('C');
    }

    public boolean allowsCashQty() {
        return supportsCashQuantity();
    }

    public boolean supportsFractions() {
        return has('F');
    }

    public boolean showsFractionsAlert() {
        return !supportsFractions();
    }

    public AccountPermissions getPermissions() {
        return new AccountPermissions(this);
    }

    public boolean isBlocked() {
        return has('B');
    }

    public boolean isActive() {
        return !isBlocked();
    }

    public boolean isSelectable() {
        return !isBlocked() && !isSpecial(this);
    }

    public boolean isValid() {
        return !isEmpty(this) && !isSpecial(this);
    }

    public boolean isFx() {
        return has('X');
    }

    public boolean isTaxLotEligible() {
        return has('L');
    }

    public boolean hasManualOrderCancelTime() {
        return has('T');
    }

    public boolean isMaster() {
        return has('M');
    }

    /** An allocation (group, profile or model) rather than one account. */
    public boolean isAllocation() {
        return has('G') || has('P') || has('D');
    }

    public boolean isAllocatable() {
        return isMaster() || isAllocation();
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Account && !isSpecial(this) && !isSpecial((Account) o) && ((Account) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
