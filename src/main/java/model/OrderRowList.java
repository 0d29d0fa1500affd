package model;

import java.util.Vector;

import utils.OrderPredicate;

/** The rows of a table model, in display order. */
public class OrderRowList extends Vector<Object> {

    public void addRow(Object row) {
        addElement(row);
    }

    public BaseColumnModel getRow(int index) {
        return (BaseColumnModel) elementAt(index);
    }

    /** Index of the first row the predicate accepts, -1 when none. */
    public int indexOf(OrderPredicate predicate) {
        for (int i = 0; i < size(); i++) {
            if (predicate.accept(elementAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
