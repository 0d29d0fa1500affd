/*
 * Open-price column: it requests the OPEN field, reads Record.getOpen and writes that text into a
 * value cell, tagging the row view for tests. Each bound cell lets the base update the row first
 * and then applies tick highlighting from the row's change state. The factory uses the default
 * minimum width and DEFAULT meta.
 */
package cylerel.shared.ui.table;

import android.view.View;

import columnmeta.ColumnMeta;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import fields.FieldIds;

import model.TableRow;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class OpenColumn extends MarketDataColumn {
    public OpenColumn(int minInternalWidth) {
        super("q.open", minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.open)});
    }

    public static TableColumn createOpenColumn() {
        return TableColumn.withMeta(new OpenColumn(MarketDataColumn.DEFAULT_MIN_WIDTH), ColumnMeta.DEFAULT);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[] {FieldIds.OPEN};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        // The cast requires a Record; any other ContractInfo throws ClassCastException.
        return ((Record) ci).getOpen();
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        int valueId = getValueViewId();
        // The value view id is passed through as is, with no fallback for an unset id as AskColumn
        // and BidColumn have.
        return new ValueCell(convertView, valueId, getLineCount()) {
            @Override
            public void updateRow(TableRow model, int position) {
                super.updateRow(model, position);
                // Highlighting runs after the base update here, which is the reverse of the order
                // in AskColumn and BidColumn.
                TickHighlighter.highlight(TableRowUtils.getChangeState(model), getValueView(), getRowData(model));
            }

            @Override
            public String formatValue(ContractInfo ci) {
                String value = getTextValue(ci);
                BaseUIUtil.setTestTag(convertView, value, "OPEN_COLUMN");
                return value;
            }
        };
    }
}
