package marketdata;

/** Gets the market-data updates of one kind of subscription (getType: 1 quotes/portfolio, 2 scanner). */
public interface MarketDataListener {

    void onData(MarketDataMessage message);

    void onFail(String reason);

    int getType();
}
