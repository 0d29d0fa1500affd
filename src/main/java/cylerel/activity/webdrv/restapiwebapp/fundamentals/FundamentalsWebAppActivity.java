/*
 * Builds the start intent that opens the fundamentals web app for one contract, packing the
 * contract id and its quote fields into the url data as named parameters, and names the web app
 * type that activity loads.
 */
package cylerel.activity.webdrv.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The fundamentals web app of a contract (app.broker.OrderIntentFactory's form).
 */
public class FundamentalsWebAppActivity extends RestApiWebAppActivity {

    public static Intent createIntent(Context context, String isoCurrency, Integer conId, String symbol, String[] localSymbols,
                                      String perm, String pLastFor1, String mktData) {
        WebAppUrlData data = new WebAppUrlData().conid(conId).param("currency", isoCurrency).param("symbol", symbol)
                .param("perm", perm).param("lastPrice", pLastFor1).param("mktData", mktData);
        // Local symbols go in as one comma-separated parameter, so {"A", "B"} gives "A,B"; a null
        // or empty array adds no localSymbols parameter at all.
        if (localSymbols != null && localSymbols.length > 0) {
            data.param("localSymbols", String.join(",", localSymbols));
        }
        return startIntent(context, FundamentalsWebAppActivity.class, data);
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.FUNDAMENTALS;
    }
}
