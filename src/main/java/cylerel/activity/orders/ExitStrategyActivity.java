package cylerel.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The exit strategy tool of a position (profit taker and stop loss orders), opened from the
 * contract's screen for a result (RequestCodes.EXIT_STRATEGY) with the exit side: BUY for a short
 * position, SELL for a long one. Its editor is ExitStrategyDialog (initContent(this, state)); until
 * that joins the build the tool answers RESULT_CANCELED (no exit orders chosen).
 */
public class ExitStrategyActivity extends BaseActivity<BaseSubscription> {
    public static final String EXTRA_SIDE = "cylerel.act.contractdetails.orderSide";

    /** Declares NameNotFoundException as the contract screen expects (the tool's screen may be absent from the package). */
    public static Intent createIntent(Context context, char side) throws android.content.pm.PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, ExitStrategyActivity.class);
        intent.putExtra(EXTRA_SIDE, side);
        return intent;
    }

    /** The side of the exit orders ('B' or 'S'); 0 when not given. */
    public char side() {
        return getIntent().getCharExtra(EXTRA_SIDE, (char) 0);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
