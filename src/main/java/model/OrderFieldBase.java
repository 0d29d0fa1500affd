package model;

/**
 * The row store behind a list model (BaseListModel.getItems): it holds the model's rows in display
 * order.
 */
public class OrderFieldBase {
    private final OrderRowList m_items = new OrderRowList();

    public OrderRowList items() {
        return m_items;
    }
}
