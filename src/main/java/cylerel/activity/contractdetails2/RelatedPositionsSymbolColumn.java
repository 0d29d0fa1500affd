/*
 * Defines the instrument column of the related positions table: a left-aligned text column under
 * key 'rp.sy' that shows each row's display text, with its own cell and header layouts and symbol
 * sort keys. Its minimum width is read from an integer resource once, when the class is
 * initialized.
 */
package cylerel.activity.contractdetails2;

import android.content.Context;

import fields.FieldIds;

import align.Alignment;

import cylerel.app.R;

import strings.ResourceStrings;

public class RelatedPositionsSymbolColumn extends TextColumnBase {
    public static final Integer[] sortKeys = new Integer[]{ FieldIds.SYMBOL_SORT_PRIMARY, FieldIds.SYMBOL_SORT_SECONDARY };
    public static final int symbolColumnWidth = ResourceStrings.getInteger(R.integer.related_positions_symbol_column_width);

    public RelatedPositionsSymbolColumn() {
        // The minimum width and a weight of 3 go to TableColumn, and INSTRUMENT becomes an extra
        // header row title; getTitle's 'SYMBOL' is what createHolder passes to each cell holder.
        super("rp.sy", symbolColumnWidth, 3, ResourceStrings.getString(R.string.INSTRUMENT));
        // Replaces the cell layout set by TextColumnBase.
        setLayoutId(R.layout.related_positions_symbol_text_cell);
        setTextViewId(R.id.TEXT);
        setHeaderLayout(R.layout.table_header_cell);
        setAlignment(Alignment.LEFT);
    }

    @Override
    public String getTitle() {
        return "SYMBOL";
    }

    @Override
    public CharSequence getCellText(RelatedPositionsTableRow row, Context context) {
        return row.getDisplayText();
    }

    @Override
    public Integer[] getSortKeys() {
        // Primary then secondary symbol sort fields; the shared static array is returned.
        return sortKeys;
    }
}
