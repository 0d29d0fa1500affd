package cylerel.activity.webdrv.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * A news web page: the page of the url data given, else the news web app.
 */
public class NewsActivity extends RestApiWebAppActivity {

    public static Intent getStartIntent(Context context, WebAppUrlData data) {
        return startIntent(context, NewsActivity.class, data);
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.NEWS;
    }
}
