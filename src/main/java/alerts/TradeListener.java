package alerts;

/** Told when one of the user's orders traded (filled). */
public interface TradeListener {
    void onTradeOccurred();
}
