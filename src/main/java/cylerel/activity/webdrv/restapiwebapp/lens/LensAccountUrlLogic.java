package cylerel.activity.webdrv.restapiwebapp.lens;

import account.Account;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/**
 * The subscription of a lens web app shown for one account (the one set with setAccount; the
 * selected account while none is set). Its url logic (a LensUrlLogic) reads the account from it.
 */
public abstract class LensAccountUrlLogic extends RestWebAppBaseSubscription {

    private volatile Account m_account;

    public LensAccountUrlLogic(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    public void setAccount(Account account) {
        m_account = account;
    }

    /** The account the lens is shown for; null: the selected account. */
    public Account getAccount() {
        return m_account;
    }
}
