package sorting;

/**
 * How a column takes part in sorting its table: DEFAULT makes it the column the table is sorted by
 * until the user picks another.
 */
public enum SortMode {
    DEFAULT
}
