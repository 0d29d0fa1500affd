package portfolio;

/**
 * Receives the replies to a portfolio request (Control.requestPortfolio): each summary update, or
 * the error that ended the request.
 */
public interface PortfolioCallback {
    void onPortfolioUpdate(PortfolioUpdates.Update update);

    void onPortfolioError(String error);
}
