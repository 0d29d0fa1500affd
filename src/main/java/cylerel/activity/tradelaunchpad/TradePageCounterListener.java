/*
 * Callback that receives the page type of a clicked counter.
 */
package cylerel.activity.tradelaunchpad;

import cylerel.shared.valredex.ValreDexPageType;

public interface TradePageCounterListener {
    void onTradePageCounterClicked(final ValreDexPageType tradePageCounterType);
}
