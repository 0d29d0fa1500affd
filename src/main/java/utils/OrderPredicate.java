package utils;

/** A yes/no test on one item (filters of order types, accounts, activities ...). */
public interface OrderPredicate {

    boolean accept(Object item);
}
