package cylerel.shared.ui.editor;

import android.content.Context;

/**
 * Prices from 0 up, a tick apart, with the tick's decimals.
 */
public class PriceSpinnerAdapter extends NumberSpinnerAdapter {

    public PriceSpinnerAdapter(Context context, double tick, int decimals) {
        super(context, 0, Double.MAX_VALUE, tick, decimals);
    }
}
