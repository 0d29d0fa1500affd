/*
 * Ask size column: it requests the ASK_SIZE field, reads Record.getAskSize and writes that text
 * unchanged into a value cell, tagging the row view for tests. The factory uses the default
 * minimum width and DEFAULT meta, and getTitle returns a title string separate from the header
 * label.
 */
package cylerel.shared.ui.table;

import android.view.View;

import columnmeta.ColumnMeta;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import fields.FieldIds;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

/*
* ask size column
*/

public class AskSizeColumn extends MarketDataColumn {
    public AskSizeColumn(int minInternalWidth) {
        super("q.ask.sz", minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.askSize)});
    }

    public static TableColumn createAskSizeColumn() {
        return TableColumn.withMeta(new AskSizeColumn(MarketDataColumn.DEFAULT_MIN_WIDTH), ColumnMeta.DEFAULT);
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.askSizeTitle);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[] {FieldIds.ASK_SIZE};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        // The cast requires a Record; any other ContractInfo throws ClassCastException.
        return ((Record)ci).getAskSize();
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        // The value view id is passed through as is, with no fallback for an unset id as AskColumn
        // has.
        int valueId = getValueViewId();
        return new ValueCell(convertView, valueId, getLineCount()) {
            @Override
            public String formatValue(ContractInfo ci) {
                String value = getTextValue(ci);
                BaseUIUtil.setTestTag(convertView, value, "ASK_SIZE_COLUMN");
                return value;
            }
        };
    }
}
