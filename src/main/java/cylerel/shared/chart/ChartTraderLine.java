package cylerel.shared.chart;

import control.OrderSide;
import orders.OrderRecord;

/**
 * A price line of the chart trader: where a touch on the chart falls (a price to buy or sell at)
 * or an order's line. A plain price line has side NONE and no order.
 */
public class ChartTraderLine {
    private final double m_price;
    private final OrderSide m_side;
    private final OrderRecord m_order;

    public ChartTraderLine(double price, OrderSide side, OrderRecord order) {
        m_price = price;
        m_side = side != null ? side : OrderSide.NONE;
        m_order = order;
    }

    public double getPrice() {
        return m_price;
    }

    public OrderSide getSide() {
        return m_side;
    }

    public OrderRecord getOrder() {
        return m_order;
    }

    @Override
    public String toString() {
        return "ChartTraderLine[" + m_price + " " + m_side + (m_order != null ? " order" : "") + "]";
    }
}
