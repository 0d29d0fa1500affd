package cylerel.activity.converter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The close-currency-balances screen (see MissingScreenActivity: the screen's own code is not part
 * of this project). Where the close was started from (e.g. "clspcsh") comes in the origin extra;
 * the currencies to close, when chosen already, in the currencies extra, and the time the closing
 * orders are cancelled at (ms), when set, in the cancel-time extra.
 */
public class CloseCurrenciesActivity extends MissingScreenActivity {
    public static final String EXTRA_CLOSE_ORIGIN = "cylerel.activity.converter.close_origin";
    public static final String EXTRA_CURRENCIES = "cylerel.activity.converter.currencies";
    public static final String EXTRA_CANCEL_TIME = "cylerel.activity.converter.cancel_time";

    public static Intent getStartIntent(Context context, String closeOrigin) {
        Intent intent = new Intent(context, CloseCurrenciesActivity.class);
        intent.putExtra(EXTRA_CLOSE_ORIGIN, closeOrigin);
        return intent;
    }

    public static void startActivity(Activity activity, String closeOrigin) {
        activity.startActivity(getStartIntent(activity, closeOrigin));
    }
}
