package cylerel.shared.columnchooser;

/**
 * What a row model is told about the column it formats a value for (BaseColumnModel.formatColumn,
 * ColumnTitleProvider). The same type is used under the names ColumnData, ColumnDataType and
 * ColumnMetadata; their users import this one.
 */
public interface ColumnDescriptor {
}
