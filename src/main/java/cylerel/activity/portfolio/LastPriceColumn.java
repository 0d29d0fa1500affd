/*
 * Defines a portfolio table column that shows a position's last price, or a record's last price.
 * It has a regular variant and a partitioned variant, each with its own key and a width from
 * integer resources. Its cell holder is clickable. On bind it sets the text and cell index, then
 * colors the cell by the position's trend, then calls the inherited binding. Formatting also
 * updates the view's accessible text.
 */
package cylerel.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import columns.ColumnBase;

import control.Record;

import fields.FieldIds;

import cylerel.app.R;
import cylerel.shared.ui.table.CellUtils;
import cylerel.shared.ui.table.RowTexts;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import strings.ResourceStrings;

import tablemodel.PositionHolder;

public class LastPriceColumn extends ColumnBase {
    /**
     * Both widths are read from resources once, when the class loads.
     */
    public static final int LAST_WIDTH_PORT = ResourceStrings.getInt(R.integer.portfolio_last_width_port);
    public static final int PARTITION_LAST_WIDTH_PORT = ResourceStrings.getInt(R.integer.partition_portfolio_last_width_port);

    public LastPriceColumn(String key, int width) {
        super(key, width, R.id.column_1, new String[]{ResourceStrings.getString(R.string.LAST)});
    }

    public static TableColumn createColumn() {
        return TableColumn.of(new LastPriceColumn("p.lst", LAST_WIDTH_PORT));
    }

    public static TableColumn createPartitionColumn() {
        return TableColumn.ofPartition(new LastPriceColumn("pp.lst", PARTITION_LAST_WIDTH_PORT));
    }

    @Override
    public ColumnBase.ColumnHolder createHolder(View view) {
        return new ColumnBase.ColumnHolder(view, getKey(), isPartitioned()) {
            @Override
            public boolean isClickable() {
                return true;
            }

            @Override
            public void bindRow(BaseColumnModel baseColumnModel, int index) {
                TextView textView = getTextView();
                CellUtils.setCellText(RowTexts.getRowText(baseColumnModel), textView, getValueText(baseColumnModel));
                CellUtils.setCellIndex(textView, index);
                PortfolioPosition position = ((PositionHolder) baseColumnModel).getPosition();
                CellUtils.setCellColor(textView, position != null ? position.getTrend() : 0);
                super.bindRow(baseColumnModel, index);
            }

            @Override
            public String formatText(PortfolioPosition portfolioPosition) {
                String cellText = LastPriceColumn.this.getCellText(portfolioPosition);
                BaseUIUtil.setAccessibleText(view, cellText, "LAST_COLUMN");
                return cellText;
            }
        };
    }

    @Override
    public String getText(PortfolioPosition portfolioPosition) {
        return portfolioPosition.getLastPrice();
    }

    @Override
    public Integer[] getColumnClasses() {
        // Lists both the last and last-change field ids for this column.
        return new Integer[]{FieldIds.LAST, FieldIds.LAST_CHANGE};
    }

    @Override
    public String getRecordText(Record record) {
        return record.getLastPrice();
    }
}
