/*
 * Opens the frequently asked questions web app by naming its type to the shared rest web app
 * activity.
 */
package cylerel.activity.webdrv.restapiwebapp.faq;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The frequently asked questions web app.
 */
public class FAQWebAppActivity extends RestApiWebAppActivity {

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.FAQ;
    }
}
