/*
 * Builds a plain Intent, or a trade Intent from contract id, symbol, exchange, side and window.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface TradeIntentFactory {
    Intent intentFor(Context context);

    Intent intentForTrade(Context context, int conId, String symbol, String exchange, String side, String window);
}
