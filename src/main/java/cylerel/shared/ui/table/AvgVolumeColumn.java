/*
 * Average volume column: it requests the AVG_VOLUME field, reads Record.getAvgVolume and writes
 * that text unchanged into a value cell, tagging the row view for tests. The factory uses the
 * default minimum width and DEFAULT meta, and getTitle gives a title separate from the header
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

public class AvgVolumeColumn extends MarketDataColumn {
    public AvgVolumeColumn(int minInternalWidth) {
        super("q.avg.vol", minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.avgVolume)});
    }
    public static TableColumn createAvgVolumeColumn() {
        return TableColumn.withMeta(new AvgVolumeColumn(DEFAULT_MIN_WIDTH), ColumnMeta.DEFAULT);
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.avgVolumeTitle);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{FieldIds.AVG_VOLUME};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        // The cast requires a Record; any other ContractInfo throws ClassCastException.
        return ((Record) ci).getAvgVolume();
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        int valueId = getValueViewId();
        return new ValueCell(convertView, valueId, getLineCount()) {
            @Override
            public String formatValue(ContractInfo ci) {
                String value = getTextValue(ci);
                // The test tag name says daily volume, which differs from the column key
                // "q.avg.vol".
                BaseUIUtil.setTestTag(convertView, value, "AVG_DAILY_VOLUME_COLUMN");
                return value;
            }
        };
    }
}
