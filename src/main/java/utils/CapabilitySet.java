package utils;

import java.util.ArrayList;

/** The capability codes of an order spec ("o", "a" ...), in the order added. */
public class CapabilitySet extends ArrayList<String> {

    /** Index of the first capability the predicate accepts, -1 when none. */
    public int indexOf(OrderPredicate predicate) {
        for (int i = 0; i < size(); i++) {
            if (predicate.accept(get(i))) {
                return i;
            }
        }
        return -1;
    }
}
