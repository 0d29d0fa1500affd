package restapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;

/**
 * A leaf screen showing one rest web app: the one of webAppType() (its link), with the url data
 * of the start intent ("cylerel.activity.webapp.url.data") when there is one.
 */
public abstract class RestApiWebAppActivity extends RestWebAppActivity<RestApiWebAppFragment> {

    public static final String URL_DATA = "cylerel.activity.webapp.url.data";

    /** The start intent of the screen with this url data (may be null). */
    public static Intent startIntent(Context context, Class<?> activity, WebAppUrlData data) {
        Intent intent = new Intent(context, activity);
        if (data != null) {
            intent.putExtra(URL_DATA, data);
        }
        return intent;
    }

    /** The web app of the screen; null: the url data of the intent alone. */
    public abstract RestWebAppType webAppType();

    @Override
    public RestApiWebAppFragment createFragment() {
        Bundle extras = getIntent().getExtras();
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        RestWebAppType type = webAppType();
        if (type != null) {
            args.putString(RestApiWebAppFragment.WEB_APP_TYPE, type.name());
        }
        return RestApiWebAppFragment.create(args);
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
}
