package utils;

import java.util.List;

/** Comparisons for lists sorted in the custom order. */
public class SortFactory {

    /**
     * The custom order of the list's rows: rows that define their own order (Comparable) are put
     * in it; rows that do not keep their places relative to each other.
     */
    public static Comparison forList(List list) {
        return new Comparison() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Object a, Object b) {
                if (a instanceof Comparable && b != null && a.getClass().isInstance(b)) {
                    return ((Comparable<Object>) a).compareTo(b);
                }
                return 0;
            }
        };
    }
}
