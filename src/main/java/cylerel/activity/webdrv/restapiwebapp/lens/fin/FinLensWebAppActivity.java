package cylerel.activity.webdrv.restapiwebapp.lens.fin;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The FIN lens: the lens web app (the link the lenses share) at the FIN lens's page.
 */
public class FinLensWebAppActivity extends RestApiWebAppActivity {

    public static Intent getStartIntent(Context context) {
        return startIntent(context, FinLensWebAppActivity.class, new WebAppUrlData().relativeUrl(Lens.FIN.codeName()).codeName(Lens.FIN.codeName()));
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.IMPACT_LENS;
    }
}
