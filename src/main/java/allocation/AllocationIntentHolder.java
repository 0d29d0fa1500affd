/*
 * Decides once, at construction, which screen intent to offer for the current account, and keeps
 * that intent with a page id, flags and the account in final fields. The constructor passes
 * through a chain of checks: persistent storage exists, the client is bulletin-capable, demo mode
 * is off, and the order cache is neither closed nor paused. The current account must also be
 * non-null and allocatable. It then picks the allocation intent or, in tablet mode, the fallback
 * intent. Any other path leaves every field null or zero, and hasIntent reports which case was
 * taken.
 */
package allocation;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.content.Intent;

import app.broker.AppServices;

import control.Control;
import control.ControlFlags;

import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.UserPersistentStorage;

import resources.ColorIds2;
import res.StringIds;

import utils.FeaturesHelper;

public class AllocationIntentHolder {
    public final Intent intent;
    public final int pageId;
    public final int flags;


    public final Account account;

    public AllocationIntentHolder(Context ctx){
        FeaturesHelper featuresHelper = FeaturesHelper.getInstance();
        if (UserPersistentStorage.getInstance() != null) {
            if (BaseClient.getInstance().isBulletinCapable()
                    && !Control.isDemoMode()
                    && !Control.getInstance().getOrderCache().isClosed()
                    && !Control.getInstance().getOrderCache().isPaused()) {
                final Account currAccount = AllocationDataHolder.getCurrentAccount();
                if (currAccount != null && currAccount.isAllocatable()) {
                    // Allocation wins when it is allowed and the device is either not in tablet
                    // mode or has the tablet layout enabled. For example, tablet mode with the
                    // layout disabled skips this branch and reaches the fallback branch, which
                    // also needs isFallbackAllowed.
                    if (featuresHelper.isAllocationAllowed() && (!ControlFlags.isTabletMode() || ControlFlags.isTabletLayoutEnabled())) {
                        this.intent = AppServices.getRouter().getAllocationIntent(ctx);
                        this.pageId = StringIds.X7;
                        this.flags = ColorIds2.A;
                        this.account = currAccount;
                        return;
                    } else if (featuresHelper.isFallbackAllowed() && ControlFlags.isTabletMode()) {
                        this.intent = AppServices.getRouter().getFallbackIntent(ctx);
                        // The fallback keeps the account but carries zero for the page id and
                        // flags.
                        this.pageId = 0;
                        this.flags = 0;
                        this.account = currAccount;
                        return;
                    }
                }
            }
        }
        // Reached whenever any check fails, including an allocatable account for which neither
        // branch applies. Final fields must be assigned on every path, which is why both
        // successful branches return early.
        this.intent = null;
        this.pageId = 0;
        this.flags = 0;
        this.account = null;
    }

    public Account getAccount() {
        return account;
    }

    public int getPageId() {
        return pageId;
    }

    public int getFlags() {
        return flags;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean hasIntent(){
        return intent != null;
    }
}
