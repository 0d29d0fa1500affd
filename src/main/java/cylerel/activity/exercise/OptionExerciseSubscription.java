package cylerel.activity.exercise;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/** The option exercise web app: its url comes from the links manager, for the contract in the url data. */
public class OptionExerciseSubscription extends RestWebAppBaseSubscription {
    public OptionExerciseSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppTypedUrlLogic(this, webdrv.RestWebAppType.OPTION_EXERCISE);
    }
}
