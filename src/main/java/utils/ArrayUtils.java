package utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Helpers over arrays and lists. */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /** Index of the value in the array (equals), -1 when absent or the array is null. */
    public static int indexOf(Object[] array, Object value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (Objects.equals(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The items the predicate accepts, in order (a new list; empty for null). */
    public static <T> List<T> filter(List<T> list, OrderPredicate predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (predicate.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Same size and, position by position, items the comparator finds equal. */
    public static <T> boolean sameItems(List<T> a, List<T> b, Comparator comparator) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            @SuppressWarnings("unchecked")
            int c = comparator.compare(a.get(i), b.get(i));
            if (c != 0) {
                return false;
            }
        }
        return true;
    }
}
