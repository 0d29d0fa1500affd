/*
 * Opens the option analysis web app for one contract; the static starter carries the contract id
 * in the url data.
 */
package cylerel.activity.webdrv.restapiwebapp.optanalysis;

import android.content.Context;

import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The option analysis web app of a contract.
 */
public class OptAnalysisActivity extends RestApiWebAppActivity {

    public static void startOptAnalysis(Context context, int conId) {
        // startIntent builds the intent for this class around the url data, and the caller's
        // context starts it at once.
        context.startActivity(startIntent(context, OptAnalysisActivity.class, new WebAppUrlData().conid(conId)));
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.OPTION_ANALYSIS;
    }
}
