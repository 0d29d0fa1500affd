package cylerel.activity.webdrv.restapiwebapp.ads;

import restapi.RestApiWebAppFragment;

import webdrv.RestWebAppType;

/**
 * The ads web app shown inside the navigation menu (its ADS row).
 */
public class AdsFragment extends RestApiWebAppFragment {

    @Override
    public RestWebAppType defaultWebAppType() {
        return RestWebAppType.ADS;
    }
}
