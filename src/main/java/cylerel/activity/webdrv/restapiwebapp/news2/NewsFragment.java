package cylerel.activity.webdrv.restapiwebapp.news2;

import restapi.RestApiWebAppFragment;

import webdrv.RestWebAppType;

/**
 * The news web app as a page of the main screen.
 */
public class NewsFragment extends RestApiWebAppFragment {

    @Override
    public RestWebAppType defaultWebAppType() {
        return RestWebAppType.NEWS;
    }
}
