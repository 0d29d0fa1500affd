package carbonoffsets;

import account.Account;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/**
 * The carbon offsets web app of one account: its page is the url data the screen was started
 * with, opened for the account that was selected when the screen made the subscription.
 */
public class CarbonOffsetsSubscription extends RestWebAppBaseSubscription {
    private final Account m_account;

    public CarbonOffsetsSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData, Account account) {
        super(key, initData);
        m_account = account;
    }

    public Account account() {
        return m_account;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        WebAppUrlData data = getInitDataOrDefault();
        if (m_account != null && !Account.isEmpty(m_account)) {
            data.setAccountId(m_account.getId());
        }
        return new RestWebAppUrlLogic(data, this);
    }

    @Override
    public String loggerName() {
        return "CarbonOffsetsSubscription";
    }
}
