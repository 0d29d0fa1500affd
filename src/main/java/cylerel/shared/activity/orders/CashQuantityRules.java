package cylerel.shared.activity.orders;

import app.contract.SecType;

/**
 * Which instruments take orders in a cash amount (the cash quantity order type) rather than a
 * size: stocks, funds, forex and crypto.
 */
public final class CashQuantityRules {

    private CashQuantityRules() {
    }

    public static boolean isSupported(SecType secType) {
        return secType != null && (SecType.STOCK.equals(secType) || SecType.FUND.equals(secType) || SecType.FOREX.equals(secType) || SecType.isCrypto(secType));
    }
}
