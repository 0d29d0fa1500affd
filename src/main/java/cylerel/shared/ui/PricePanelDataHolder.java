package cylerel.shared.ui;

import marketdata.OrderSubscription;

/**
 * What a screen's price panel (ScrollablePricePanel) keeps its market data subscription in, so a
 * panel made again for the same screen (recreation) reuses it.
 */
public interface PricePanelDataHolder {
    OrderSubscription getSubscription();

    void setSubscription(OrderSubscription subscription);
}
