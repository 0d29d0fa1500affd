package cylerel.activity.tradelaunchpad;

public interface TradePageCounterListener {
    /**
     * Receives the type of the trade page counter that was clicked.
     */
    void onTradePageCounterClicked(final TradePageCounterType tradePageCounterType);
}
