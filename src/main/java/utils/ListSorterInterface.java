package utils;

/** Sorts a list in place by a Comparison (objects that are not lists are left alone). */
public interface ListSorterInterface {

    void sortList(Object list, Comparison comparison);
}
