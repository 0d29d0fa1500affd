package cylerel.activity.webdrv.restapiwebapp.balances;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The balances web app (the account's balances).
 */
public class BalancesWebAppActivity extends RestApiWebAppActivity {

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.BALANCES;
    }
}
