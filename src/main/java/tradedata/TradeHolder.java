package tradedata;

import dc.TradeDetails;

/**
 * A table row that shows one trade (special rows of the trades table hold none).
 */
public interface TradeHolder {
    /** The row's id: its trade's execution id. */
    String getId();

    /** The row's trade is valid and no longer pending. */
    boolean isActive2();

    /** The trade, or null for a special row. */
    TradeDetails getTrade();

    /** The symbol the row shows for its trade. */
    String getDisplayKey();

    /** Same as {@link #getTrade()}, the name the trade columns use. */
    default TradeDetails getTradeDetails() {
        return getTrade();
    }
}
