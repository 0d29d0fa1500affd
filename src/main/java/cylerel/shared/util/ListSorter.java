/*
 * Sorts a List in place with a Comparison adapted to a Comparator; any other object is left
 * unchanged.
 */
package cylerel.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.Comparison;
import utils.ListSorterInterface;

public class ListSorter implements ListSorterInterface {
    @Override
    public void sortList(Object list, final Comparison comparison) {
        if (list instanceof List) {
            // Collections.sort is stable, so items that compare equal keep their order.
            Collections.sort((List) list, comparatorFor(comparison));
        }
    }

    public Comparator comparatorFor(final Comparison comparison) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparison.compare(o1, o2);
            }
        };
    }
}
