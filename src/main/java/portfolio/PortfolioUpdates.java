package portfolio;

import org.json.JSONObject;

/**
 * The running summary of the selected account's portfolio that the server pushes (how many live
 * orders it has); the last update is kept for screens that open later.
 */
public class PortfolioUpdates {
    /** One summary update. */
    public static final class Update {
        private final String m_account;
        private final int m_ordersCount;

        public Update(String account, int ordersCount) {
            m_account = account;
            m_ordersCount = ordersCount;
        }

        /** The update a portfolio summary reply carries (JSON: "account", "ordersCount"). */
        public static Update fromJson(JSONObject json) {
            return new Update(json.optString("account", null), json.optInt("ordersCount", 0));
        }

        public String account() {
            return m_account;
        }

        public int ordersCount() {
            return m_ordersCount;
        }

        @Override
        public String toString() {
            return "Update[account=" + m_account + ", orders=" + m_ordersCount + "]";
        }
    }

    private volatile Update m_last;

    public Update lastUpdate() {
        return m_last;
    }

    public void setLastUpdate(Update update) {
        m_last = update;
    }
}
