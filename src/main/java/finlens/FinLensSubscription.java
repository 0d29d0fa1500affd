package finlens;

import app.web.settings.NativeWebAppFragment;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.lens.LensUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;
import webdrv.RestWebAppType;

/**
 * The settings page of the FIN lens: the lens web app (the one link type the lenses share,
 * RestWebAppType.IMPACT_LENS) opened at the FIN lens's settings path, as TordeLioUrlLogic does
 * for the impact lens.
 */
public class FinLensSubscription extends NativeWebAppFragment {

    public FinLensSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData data) {
        super(key, data != null ? data.withRelativeUrl(Lens.FIN.settingsRelativeURL()) : null);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        WebAppUrlData data = getInitDataOrDefault();
        return new LensUrlLogic(this, RestWebAppType.IMPACT_LENS, true, data.lookup("unsupported")) {
            @Override
            public boolean isLensEnabled() {
                return true;
            }
        };
    }

    @Override
    public String loggerName() {
        return "FinLensSubscription";
    }
}
