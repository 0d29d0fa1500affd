package cellstyle;

/**
 * The look of a table cell's text: DEFAULT is the table's regular text style.
 */
public enum CellStyles {
    DEFAULT
}
