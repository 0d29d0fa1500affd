package tradedetails;

import depth.DepthCallback;

/**
 * Hears the details of the trade a trade-details screen subscribed to (onTradeDetails), or why they
 * could not be had (fail).
 */
public interface TradeDetailsListener extends DepthCallback {
}
