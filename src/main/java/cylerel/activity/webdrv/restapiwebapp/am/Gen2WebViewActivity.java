package cylerel.activity.webdrv.restapiwebapp.am;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * A web page in the app's web view: the page of the start intent's url data.
 */
public class Gen2WebViewActivity extends RestApiWebAppActivity {

    @Override
    public RestWebAppType webAppType() {
        return null;
    }
}
