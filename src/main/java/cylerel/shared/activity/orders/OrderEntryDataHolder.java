package cylerel.shared.activity.orders;

import orders.OrderTypeToken;

/**
 * The order ticket's data holder. Written here for OrderFieldsLayout's static check only;
 * A-orderedit: extend this file with the holder itself (extends BaseOrderEntryDataHolder, the
 * members OrderEditFragment calls).
 */
public class OrderEntryDataHolder {

    /** If-touched orders name their stop (aux) price the trigger price. */
    public static boolean usesTriggerPrice(OrderTypeToken orderType) {
        return OrderTypeToken.LIMIT_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.MARKET_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.TRAILING_LIMIT_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.TRAILING_MARKET_IF_TOUCHED.equals(orderType);
    }
}
