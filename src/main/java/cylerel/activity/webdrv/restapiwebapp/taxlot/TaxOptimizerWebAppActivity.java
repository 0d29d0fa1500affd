package cylerel.activity.webdrv.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppActivity;

import webdrv.RestWebAppType;

/**
 * The tax optimizer web app (choosing the tax lots a sale closes), for a contract and, from a
 * trade, its date, execution and account.
 */
public class TaxOptimizerWebAppActivity extends RestApiWebAppActivity {

    public static Intent getStartIntent(Context context, Integer conid, String symbol, String tradeDate, String execId, String accountId) {
        WebAppUrlData data = new WebAppUrlData().conid(conid).param("symbol", symbol).param("tradeDate", tradeDate).param("execId", execId);
        if (accountId != null) {
            data.setAccountId(accountId);
        }
        return startIntent(context, TaxOptimizerWebAppActivity.class, data);
    }

    @Override
    public RestWebAppType webAppType() {
        return RestWebAppType.TAX_OPTIMIZER;
    }
}
