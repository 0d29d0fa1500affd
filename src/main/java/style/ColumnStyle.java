package style;

/**
 * How a table column shows its values: as text (start-aligned) or as numbers (end-aligned).
 */
public enum ColumnStyle {
    TEXT,
    NUMBER
}
