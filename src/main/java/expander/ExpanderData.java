package expander;

/**
 * Data shown in an expanded table row (a chart bitmap, legs, ...), keyed by the row it belongs to.
 */
public interface ExpanderData {

    String getKey();

    /**
     * True when the given object is this data's key.
     */
    boolean matchesKey(Object other);

    /**
     * Frees what the data holds (bitmaps).
     */
    void recycle();

    String describe();

    /**
     * True when this data belongs to the row whose data is given.
     */
    default boolean matchesData(Object rowData) {
        return matchesKey(rowData);
    }

    /**
     * Called when the row it was shown in collapses.
     */
    default void release() {
        recycle();
    }

    default String toShortString() {
        return getKey();
    }
}
