/*
 * Row whose order is also a ChildOrder, kept as a typed reference to the same object. The prefix
 * is "!" only when isNegated returns true, and the order key is read as a Long.
 */
package app.orders;

import alerts.ChildOrder;

import orders.OrderRecord2;

public class ChildOrderRow
        extends OrderRow
{
    public final ChildOrder childOrder;

    public ChildOrderRow(OrderRecord2 order, OrderRow parent)
    {
        super(order, parent);
        childOrder = (ChildOrder) order;
    }

    public ChildOrder getChildOrder()
    {
        return childOrder;
    }

    public String getPrefix()
    {
        Boolean negated = childOrder.isNegated();
        return negated != null && negated ? "!" : "";
    }

    public Long getOrderId()
    {
        return (Long) childOrder.getKey();
    }

    public String getDisplayText()
    {
        return childOrder.getDisplayText();
    }
}
