/*
 * Splits an account key into account id, currency and annotation id and status; equality, hashing
 * and toString use only the account id, so two infos that differ only in currency or annotation
 * count as equal.
 */
package account;

/**
 * An account key as account-related replies give it, "id[:currency[:annotationId[:status]]]":
 * the account, its base currency and a pending compliance annotation (id and status, 0 none).
 */
public class AccountInfo {

    private final String accountId;
    private final String currency;
    private final String annotationId;
    private final int annotationStatus;

    public AccountInfo(String accountId, String currency, String annotationId, int annotationStatus) {
        this.accountId = accountId;
        this.currency = currency;
        this.annotationId = annotationId;
        this.annotationStatus = annotationStatus;
    }

    /** Parses a key; defaultCurrency applies when the key names none. */
    public static AccountInfo parse(String key, String defaultCurrency) {
        if (key == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "U1:" gives ["U1", ""], and the empty
        // currency then falls back to defaultCurrency.
        String[] p = key.split(":", -1);
        // A missing or non-numeric status stays 0: "U1:EUR:A7:x" gives 0, while "U1:EUR:A7: 2 "
        // gives 2 after trimming.
        int status = 0;
        if (p.length > 3) {
            try {
                status = Integer.parseInt(p[3].trim());
            } catch (NumberFormatException e) {
                status = 0;
            }
        }
        // An empty annotation id becomes null, but the id part is kept exactly as given, even when
        // it is empty.
        return new AccountInfo(p[0], p.length > 1 && !p[1].isEmpty() ? p[1] : defaultCurrency,
                p.length > 2 && !p[2].isEmpty() ? p[2] : null, status);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public int getAnnotationStatus() {
        return annotationStatus;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountInfo && java.util.Objects.equals(((AccountInfo) o).accountId, accountId);
    }

    @Override
    public int hashCode() {
        return accountId == null ? 0 : accountId.hashCode();
    }

    @Override
    public String toString() {
        return accountId;
    }
}
