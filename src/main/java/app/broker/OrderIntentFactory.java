/*
 * Builds an Intent from a currency, contract id, symbol, local symbols and three further strings.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface OrderIntentFactory {
    Intent intentFor(Context context, String isoCurrency, Integer conId, String symbol, String[] localSymbols,
                     String perm, String pLastFor1, String mktData);
}
