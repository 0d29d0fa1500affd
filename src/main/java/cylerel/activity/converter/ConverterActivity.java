package cylerel.activity.converter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The currency converter (see MissingScreenActivity: the screen's own code is not part of this
 * project). The currency to start with, if any, comes in the symbol extra.
 */
public class ConverterActivity extends MissingScreenActivity {
    public static final String EXTRA_SYMBOL = "cylerel.activity.converter.symbol";

    public static Intent getStartIntent(Context context, String symbol) {
        Intent intent = new Intent(context, ConverterActivity.class);
        if (symbol != null) {
            intent.putExtra(EXTRA_SYMBOL, symbol);
        }
        return intent;
    }

    public static void startActivity(Activity activity, String symbol) {
        activity.startActivity(getStartIntent(activity, symbol));
    }
}
