package cylerel.impact.converter;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The impact currency converter (see MissingScreenActivity: the screen's own code is not part of
 * this project). Takes the currency to start with and whether it was opened from a portfolio.
 */
public class ImpactCurrencyConverterActivity extends MissingScreenActivity {
    public static final String EXTRA_SYMBOL = "cylerel.impact.converter.symbol";
    public static final String EXTRA_FROM_PORTFOLIO = "cylerel.impact.converter.fromPortfolio";

    public static Intent getStartIntent(Context context, String symbol, boolean fromPortfolio) {
        Intent intent = new Intent(context, ImpactCurrencyConverterActivity.class);
        if (symbol != null) {
            intent.putExtra(EXTRA_SYMBOL, symbol);
        }
        intent.putExtra(EXTRA_FROM_PORTFOLIO, fromPortfolio);
        return intent;
    }
}
