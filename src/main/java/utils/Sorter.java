package utils;

import java.util.Collections;
import java.util.List;

/** Sorts lists in place with a Comparison; equal items keep their order (stable). */
public class Sorter {
    private static final Sorter INSTANCE = new Sorter();

    public static Sorter instance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void sort(List items, Comparison comparison) {
        Collections.sort((List<Object>) items, comparison::compare);
    }
}
