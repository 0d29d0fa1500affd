package depth;

import dc.TradeDetails;

/** Gets the details of a trade (execution) asked for, or why they could not be had. */
public interface DepthCallback {

    void onTradeDetails(TradeDetails details);

    void fail(String errorMessage);
}
