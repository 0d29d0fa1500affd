package cylerel.activity.webdrv.restapiwebapp.discover;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The discover web app, opened at the given page (relative to its landing page; null: the landing
 * page).
 */
public class DiscoverActivity extends RestApiWebAppActivity {

    public static Intent getStartIntent(Context context, String page) {
        return startIntent(context, DiscoverActivity.class, new WebAppUrlData().relativeUrl(page));
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.DISCOVER;
    }
}
