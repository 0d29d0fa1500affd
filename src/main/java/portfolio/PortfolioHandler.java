package portfolio;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/**
 * Hands the replies to a portfolio request to its callback: each reply's JSON_DATA is one summary
 * update ({"account", "ordersCount"}). It stays registered while its callback wants updates.
 */
public class PortfolioHandler extends BaseHandler {
    private final PortfolioCallback m_callback;

    public PortfolioHandler(PortfolioCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        if (m_callback != null) {
            m_callback.onPortfolioUpdate(PortfolioUpdates.Update.fromJson(response));
        }
    }

    @Override
    public void onError(String error) {
        if (m_callback != null) {
            m_callback.onPortfolioError(error);
        }
    }

    /** A subscription (a callback is listening) keeps receiving updates. */
    @Override
    public boolean isFinished() {
        return m_callback == null;
    }
}
