/*
 * Opens a web-driven trading settings screen whose fragment receives the launching intent's
 * extras. Static helpers build the intent, optionally carrying a conid/exchange preset, a boolean
 * flag and a title, and start it through RoRwSwitchLogic. The same extras keys are read back by
 * TradingSettingsFragment, and the title extra is applied in onCreateGuarded. openDeliveryPage
 * starts DeliveryIntentActivity instead.
 */
package cylerel.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import util.StringUtils;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.futuredelivery.DeliveryIntentActivity;
import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.util.BaseUIUtil;

public class TradingSettingsActivity extends WebDrivenFragmentActivity<TradingSettingsFragment> {
    /**
     * Sent by openDecisionMaker as the preset in place of a conid/exchange.
     */
    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    /**
     * Reads CEX as the contract and OPIM as the flag from a deep-link URI; a missing OPIM parses
     * as false, and a null URI opens the screen with neither.
     */
    public static Intent getStartingIntent(Activity from, Uri aUri) {
        String contract = null;
        boolean opIsim = false;
        if (aUri != null) {
            contract = aUri.getQueryParameter("CEX");
            opIsim = Boolean.parseBoolean(aUri.getQueryParameter("OPIM"));
        }
        return getStartingIntent(from, contract, opIsim);
    }

    public static void openMainScreen(BaseActivity from, String title) {
        openMainScreen(from, 0, title);
    }

    public static void openMainScreen(BaseActivity from, int reqCode, String title) {
        Intent intent = getStartingIntent(from, null, false);
        // The title is added only when an intent was built, which fails only for a null caller.
        if (intent != null) {
            intent.putExtra("cylerel.activity.title", title);
        }
        startActivity(from, intent, reqCode);
    }

    public static void openSpecificTickerPreset(BaseActivity from, String conidAndExchange, boolean notShownYet, int reqCode) {
        startActivity(from, getStartingIntent(from, conidAndExchange, notShownYet), reqCode);
    }

    public static void openSpecificTickerPreset(BaseActivity from, String conidAndExchange, boolean notShownYet, int reqCode, String title) {
        Intent intent = getStartingIntent(from, conidAndExchange, notShownYet);
        if (intent != null) {
            intent.putExtra("cylerel.activity.title", title);
        }
        startActivity(from, intent, reqCode);
    }

    private static void startActivity(BaseActivity from, Intent intent, int reqCode) {
        // A request code of 0 means none and is passed on as null.
        RoRwSwitchLogic.startActivity(from, intent, reqCode != 0 ? reqCode : null);
    }

    /** Puts the contract (conid and exchange) into the extras when one is given; otherwise the screen opens
     * without a particular contract selected. */
    public static Intent getStartingIntent(Activity from, String conidAndExchange, boolean opIsim) {
        // A null caller yields no intent.
        if (from == null) {
            return null;
        }
        Intent intent = new Intent(from, TradingSettingsActivity.class);
        Bundle b = null;
        // A bundle is created only for a non-empty preset or a set flag, so the intent otherwise
        // has no extras; for example, (null, false) gives a bare intent, while (null, true) gives
        // a bundle holding only the flag.
        if (StringUtils.isNotEmpty(conidAndExchange)) {
            b = new Bundle();
            b.putString("cylerel.activity.conidExchange", conidAndExchange);
        }
        if (opIsim) {
            if (b == null) {
                b = new Bundle();
            }
            b.putBoolean("cylerel.activity.trading.settings.oppisim", true);
        }
        if (b != null) {
            intent.putExtras(b);
        }
        return intent;
    }

    public static void openDecisionMaker(BaseActivity from, int reqCode) {
        startActivity(from, getStartingIntent(from, DECISION_MAKER_CONID, false), reqCode);
    }

    @Override
    public TradingSettingsFragment createFragment() {
        TradingSettingsFragment f = new TradingSettingsFragment();
        // The intent extras become the fragment's arguments, from which createSubscription reads
        // the preset and the flag.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back_multiline;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Uses the title extra when present; otherwise it sets the activity's current title again.
        if (getIntent().hasExtra("cylerel.activity.title")) {
            setTitle(getIntent().getStringExtra("cylerel.activity.title"));
        } else {
            setTitle(getTitle());
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    public static void openDeliveryPage(BaseActivity from) {
        Intent intent = BaseUIUtil.createIntent(from, DeliveryIntentActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a DeliveryIntentActivity already on the back stack and
        // removes the screens above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_in_root", false);
        // no_collapse is put as the String "true", while open_in_root is a boolean.
        intent.putExtra("no_collapse", "true");
        startActivity(from, intent, 0);
    }
}
