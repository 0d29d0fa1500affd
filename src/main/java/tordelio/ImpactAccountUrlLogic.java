/*
 * Lens account URL logic that fixes its account when built and produces an ImpactLensUrlLogic for
 * its URLs.
 */
package tordelio;

import account.Account;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.lens.LensAccountUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/**
 * Account specific logic for lens.
 */
public class ImpactAccountUrlLogic extends LensAccountUrlLogic {
    public ImpactAccountUrlLogic(BaseSubscription.SubscriptionKey k, WebAppUrlData initData, Account account) {
        super(k, initData);
        // The account is set only after the superclass constructor has run.
        setAccount(account);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Passes itself as the URL-logic params, along with the init data or its default.
        return new ImpactLensUrlLogic(this, getInitDataOrDefault());
    }
}
