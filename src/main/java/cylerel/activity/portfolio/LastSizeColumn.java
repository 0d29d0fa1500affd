/*
 * Defines a portfolio table column that shows a position's or a record's last size. It has regular
 * and partitioned variants, with keys, widths and a column id from resources. The constructor uses
 * the long LAST_SIZE string as its header, while getTitle returns the short LAST_SZ string. Its
 * holder only adds accessible text when formatting.
 */
package cylerel.activity.portfolio;

import android.view.View;

import columns.ColumnBase;

import control.Record;

import fields.FieldIds;

import cylerel.app.R;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import portfolio.PortfolioPosition;

import strings.ResourceStrings;

public class LastSizeColumn extends ColumnBase {
    /**
     * Both widths are read from resources once, when the class loads.
     */
    public static final int LAST_SIZE_WIDTH = ResourceStrings.getInt(R.integer.portfolio_last_size_width);
    public static final int PARTITION_LAST_SIZE_WIDTH = ResourceStrings.getInt(R.integer.partition_portfolio_last_size_width_port);

    public LastSizeColumn(String key, int width) {
        super(key, width, R.id.COLUMN_6, new String[]{ResourceStrings.getString(R.string.LAST_SIZE)});
    }

    public static TableColumn createColumn() {
        return TableColumn.of(new LastSizeColumn("p.lst.sz", LAST_SIZE_WIDTH));
    }

    public static TableColumn createPartitionColumn() {
        return TableColumn.ofPartition(new LastSizeColumn("pp.lst.sz", PARTITION_LAST_SIZE_WIDTH));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.LAST_SZ);
    }

    @Override
    public ColumnBase.ColumnHolder createHolder(View view) {
        return new ColumnBase.ColumnHolder(view, getKey(), isPartitioned()) {
            @Override
            public String formatText(PortfolioPosition portfolioPosition) {
                String cellText = LastSizeColumn.this.getCellText(portfolioPosition);
                BaseUIUtil.setAccessibleText(view, cellText, "LAST_SIZE_COLUMN");
                return cellText;
            }
        };
    }

    @Override
    public String getText(PortfolioPosition portfolioPosition) {
        return portfolioPosition.getLastSize();
    }

    @Override
    public Integer[] getColumnClasses() {
        return new Integer[]{FieldIds.LAST_SIZE};
    }

    @Override
    public String getRecordText(Record record) {
        return record.getLastSize();
    }
}
