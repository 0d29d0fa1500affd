package utils;

import account.Account;
import account.AccountPermissions;
import control.Control;
import control.ControlFlags;
import cylerel.shared.app.BaseClient;
import cylerel.shared.uar.UserAccessRight;
import app.uar.UarDataManager;

public abstract class PermissionChecks {

    /**
     * Requires Control.getInstance() to be set, as do the other checks that use it.
     */
    public static final boolean isAccountPermitted() {
        return Control.getInstance().pinRequired().isAccountPermitted();
    }

    /**
     * True only with a selected account, a passing account check and non-null permissions that
     * grant access. A missing account or missing permissions gives false.
     */
    public static final boolean hasAccountAccess() {
        boolean result = false;
        Account acc = Control.getInstance().getSelectedAccount();
        if (acc != null) {
            AccountPermissions accPerm = acc.getPermissions();
            if (isAccountPermitted() && accPerm != null && accPerm.hasAccess())
                result = true;
        }
        return result;
    }

    public static final boolean isUserAllowed() {
        return Control.getInstance().pinRequired().isUserAllowed();
    }

    /**
     * The selected account passed to Account.isManaged may be null.
     */
    public static final boolean isManagedAccount() {
        return (isUserAllowed() && Account.isManaged(Control.getInstance().getSelectedAccount()));
    }

    //Financial Common
    /**
     * Indicates whether the user is able to use a financial inbound transaction.
     *
     * @return true If the user is able to use a financial inbound transaction.
     */
    public static final boolean canUseFinancialInbound() {
        // Short-circuits in order. UarDataManager.instance is consulted only for a logged-in user
        // with the inbound flag enabled.
        return (BaseClient.getInstance().isLoggedIn() && ControlFlags.isFinancialInboundEnabled() && UarDataManager.instance.isPermitted(UserAccessRight.FINANCIAL_INBOUND));
    }

    //Financial Common
    /**
     * Indicates whether the user is able to use a financial outbound transaction.
     *
     * @return true If the user is able to use a financial outbound transaction.
     */
    public static final boolean canUseFinancialOutbound() {
        // Unlike inbound, no ControlFlags switch applies here.
        return (BaseClient.getInstance().isLoggedIn() && UarDataManager.instance.isPermitted(UserAccessRight.FINANCIAL_OUTBOUND));
    }

    public static final boolean isAppAvailable() {
        // Demo mode and restriction are checked before BaseClient is consulted.
        return !Control.isDemoMode() && !ControlFlags.isRestricted() && BaseClient.getInstance().isLoggedIn();
    }
}
