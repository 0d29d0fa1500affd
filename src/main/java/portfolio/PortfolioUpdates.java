package portfolio;

import fields.AccountFields;
import fields.AccountFields.Kind;
import fields.AccountFields.NumericTag;
import messages.FieldContainer;

/**
 * The running summary of the selected account's portfolio that the server pushes (how many live
 * orders it has); the last update is kept for screens that open later.
 */
public class PortfolioUpdates {
    /** Number of live orders of the account. */
    public static final NumericTag ORDERS_COUNT = new NumericTag(7220, "ORDERS_COUNT", Kind.INT);

    /** One summary update. */
    public static final class Update {
        private final String m_account;
        private final int m_ordersCount;

        public Update(String account, int ordersCount) {
            m_account = account;
            m_ordersCount = ordersCount;
        }

        /** The update a portfolio summary message carries. */
        public static Update fromMessage(FieldContainer message) {
            return new Update(message.getValue(AccountFields.ACCOUNT.getTag()), message.getInt(ORDERS_COUNT.getTag()));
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
