package subscriptions;

import cylerel.impact.transactionhistory.UnsupportedOrderData;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * Keeps the order shown by the Impact "unsupported order" sheet across the sheet's recreation.
 */
public class UnsupportedOrderSubscription extends BaseSubscription {
    private UnsupportedOrderData m_orderData;

    public UnsupportedOrderSubscription(SubscriptionKey key) {
        super(key);
    }

    @Override
    public String loggerName() {
        return "UnsupportedOrderSubscription";
    }

    public UnsupportedOrderData getOrderData() {
        return m_orderData;
    }

    public void setOrderData(UnsupportedOrderData orderData) {
        m_orderData = orderData;
    }
}
