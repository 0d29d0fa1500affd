package cylerel.activity.webdrv.restapiwebapp.pritato;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.shared.web.WebAppUrlData;

/**
 * Hosts the trade worldwide web app (PritaToFragment).
 */
public class PritaToActivity extends RestWebAppActivity<PritaToFragment> {

    @Override
    public PritaToFragment createFragment() {
        PritaToFragment fragment = new PritaToFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** The screen with empty url data: the web app's page comes from its link (TRADE_WORLDWIDE). */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, PritaToActivity.class);
        intent.putExtra("cylerel.activity.webapp.url.data", new WebAppUrlData());
        return intent;
    }
}
