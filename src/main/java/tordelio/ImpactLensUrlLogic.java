/*
 * Lens URL logic of type IMPACT_LENS that reports lens and account fallback as always on and
 * always loads data with the flag set to true.
 */
package tordelio;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.lens.LensUrlLogic;
import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;
import webdrv.WebAppLoadData;

/**
 * Lens specific logic.
 */
public class ImpactLensUrlLogic extends LensUrlLogic {
    public ImpactLensUrlLogic(RestWebAppUrlLogic.UrlLogicParams params, WebAppUrlData initData) {
        // initData must be non-null here, since its "unsupported" lookup is read at once.
        super(params, RestWebAppType.IMPACT_LENS, true, initData.lookup("unsupported"));
    }

    @Override
    public boolean isLensEnabled() {
        return true;
    }

    @Override public boolean supportsAccountFallback() {
        return true;
    }

    @Override
    public WebAppLoadData loadData(boolean restLogPrefType) {
        // The caller's argument is ignored and true is always passed.
        return super.loadData(true);
    }
}
