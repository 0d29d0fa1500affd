package cylerel.shared.uar;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A user access right the account portal grants (rightCode as the server names it). The app asks
 * which of these the user has and hides what the user may not do.
 */
public enum UserAccessRight {
    DATA_PERM("DATA_PERM"),
    TRADE_PERM("TRADE_PERM"),
    FINANCIAL_INBOUND("FINANCIAL_INBOUND"),
    FINANCIAL_OUTBOUND("FINANCIAL_OUTBOUND"),
    TAX_BASIS_DECLARATION("TAX_BASIS_DECLARATION");

    /** The rights that let a user manage the account (move money, declare tax basis). */
    public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS =
            Collections.unmodifiableSet(EnumSet.of(FINANCIAL_INBOUND, FINANCIAL_OUTBOUND, TAX_BASIS_DECLARATION));

    public final String rightCode;

    UserAccessRight(String rightCode) {
        this.rightCode = rightCode;
    }

    public String rightCode() {
        return rightCode;
    }

    /** The right with this code; null for a code the app does not know. */
    public static UserAccessRight getByKey(String rightCode) {
        if (rightCode == null) {
            return null;
        }
        for (UserAccessRight r : values()) {
            if (r.rightCode.equals(rightCode)) {
                return r;
            }
        }
        return null;
    }

    /** The path with every right code as a "rightCode" query parameter (the rights asked about). */
    public static String addUARCodesAsParamsToURL(String path) {
        StringBuilder sb = new StringBuilder(path);
        char sep = path.indexOf('?') >= 0 ? '&' : '?';
        for (UserAccessRight r : values()) {
            sb.append(sep).append("rightCode=").append(r.rightCode);
            sep = '&';
        }
        return sb.toString();
    }
}
