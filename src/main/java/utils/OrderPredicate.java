package utils;

/** A yes/no test on one item (filters of order types, accounts, activities ...). */
public interface OrderPredicate extends cylerel.shared.ui.table.RowFilter<Object> {

    @Override
    boolean accept(Object item);
}
