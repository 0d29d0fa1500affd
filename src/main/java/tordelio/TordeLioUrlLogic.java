/*
 * Native web-app fragment that points its init data at the IMPACT lens settings URL and builds its
 * URLs with ImpactLensUrlLogic.
 */
package tordelio;

import app.web.settings.NativeWebAppFragment;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

public class TordeLioUrlLogic extends NativeWebAppFragment  {
    public TordeLioUrlLogic(BaseSubscription.SubscriptionKey k, WebAppUrlData initData) {
        // Null init data is passed on as null instead of being given the settings URL.
        super(k, initData != null ? initData.withRelativeUrl(Lens.IMPACT.settingsRelativeURL()) : null);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Passes itself as the params, with the init data or its default.
        return new ImpactLensUrlLogic(this, getInitDataOrDefault());
    }
}
