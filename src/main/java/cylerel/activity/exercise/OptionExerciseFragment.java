package cylerel.activity.exercise;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import webdrv.WebAppType;

/** The option exercise web app's screen; subclasses make its subscription (createSubsctionInstance). */
public abstract class OptionExerciseFragment extends RestWebAppFragment<OptionExerciseSubscription> {

    public abstract OptionExerciseSubscription createSubsctionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData);

    /** A rest web app, loaded with the session's SSO token. */
    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public OptionExerciseSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        return createSubsctionInstance(key, initData);
    }
}
