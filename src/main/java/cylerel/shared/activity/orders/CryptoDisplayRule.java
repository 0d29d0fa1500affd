package cylerel.shared.activity.orders;

import orders.OrderTypeToken;

/**
 * How a crypto order's size is entered: a market buy as the cash amount to spend, every other
 * crypto order (sells, limit and stop orders) as a quantity of the coin.
 */
public enum CryptoDisplayRule {
    AMOUNT(true),
    QUANTITY(false);

    private final boolean m_amountMode;

    CryptoDisplayRule(boolean amountMode) {
        m_amountMode = amountMode;
    }

    public boolean isAmountMode() {
        return m_amountMode;
    }

    public static CryptoDisplayRule getByOrderTypeAndSide(OrderTypeToken orderType, char side) {
        return orderType == OrderTypeToken.MARKET && (side == 'B' || side == 'b') ? AMOUNT : QUANTITY;
    }
}
