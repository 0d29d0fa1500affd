package columnmeta;

/**
 * Column-chooser description of a table column (set on market data columns that can be chosen).
 */
public enum ColumnMeta {
    DEFAULT
}
