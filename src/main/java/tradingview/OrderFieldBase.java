package tradingview;

import orders.OrderRecord2;

/**
 * The screen hosting the TradingView chart web app, as the chart's actions reach it: the chart is
 * ready, an order line asks to modify its order, a cancel in a read-only session asks for the
 * read-write switch.
 */
public interface OrderFieldBase {
    void tvChartInitialized();

    void openOrderEditActivity(OrderRecord2 order);

    void startRoRwSwitch();
}
