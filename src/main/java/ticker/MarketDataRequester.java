package ticker;

/**
 * The store that requests and keeps the market data of the tickers the screens show (handed out
 * by the subscription manager as its ticker store).
 */
public interface MarketDataRequester {
}
