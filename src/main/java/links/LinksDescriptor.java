package links;

import cylerel.shared.uar.UserAccessRight;

/**
 * The links of the UAR-applicable link types (LinkType) by link key, each with the user access
 * right it needs (null: any user may open it). When links are filtered by the user's rights,
 * a link whose key is not described here is left out.
 */
public enum LinksDescriptor {
    ACCOUNT_SETTINGS("account_settings", null),
    STATEMENTS("statements", null),
    TAX_FORMS("tax_forms", null),
    TAX_BASIS_DECLARATION("tax_basis_declaration", UserAccessRight.TAX_BASIS_DECLARATION),
    MARKET_DATA_SUBSCRIPTIONS("market_data_subscriptions", UserAccessRight.DATA_PERM),
    TRADING_PERMISSIONS("trading_permissions", UserAccessRight.TRADE_PERM),
    DEPOSIT("deposit", UserAccessRight.FINANCIAL_INBOUND),
    POSITION_TRANSFER("position_transfer", UserAccessRight.FINANCIAL_INBOUND),
    WITHDRAW("withdraw", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_HISTORY("transfer_history", null);

    private final String linkKey;
    private final UserAccessRight uar;

    LinksDescriptor(String linkKey, UserAccessRight uar) {
        this.linkKey = linkKey;
        this.uar = uar;
    }

    public String linkKey() {
        return linkKey;
    }

    /** The right a user needs for this link; null when none is needed. */
    public UserAccessRight uar() {
        return uar;
    }

    /** The descriptor of this link key; null for a key the app does not know. */
    public static LinksDescriptor getByLinkKey(String linkKey) {
        if (linkKey == null) {
            return null;
        }
        for (LinksDescriptor d : values()) {
            if (d.linkKey.equals(linkKey)) {
                return d;
            }
        }
        return null;
    }
}
