/*
 * Supplies the ask-price column for market-data tables: it reads the ask from a Record, tags the
 * row view for tests and can show a dash for a missing value. Two factories build either the
 * default column or a raw-price variant keyed "rp.ask" with its own width, value view and width
 * layout. The raw flag set at construction is read later by the cell that createViewHolder builds.
 * Each bound cell applies tick highlighting from the row's change state before the base cell
 * updates its text.
 */
package cylerel.shared.ui.table;

import android.view.View;

import app.broker.AppServices;

import columnmeta.ColumnMeta;

import app.contract.ConidExchange;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import fields.FieldIds;

import model.TableRow;

import resources.ColorIds;
import resources.DimenIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

/*
* ask column
*/
public class AskColumn extends MarketDataColumn {
    /**
     * Only the three-argument constructor sets this, and only createRawAskColumn passes true; the
     * cell's getColumnWidth reads it through AskColumn.this.
     */
    public boolean rawPrice;

    public AskColumn(int minInternalWidth) {
        this("q.ask", minInternalWidth);
    }

    public AskColumn(String key, int minInternalWidth) {
        this(key, minInternalWidth, false);
    }

    public AskColumn(String key, int minInternalWidth, boolean rawPrice) {
        // The third argument, 5, fills the same slot that PositionColumn's constructor names
        // buttonCase.
        super(key, minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.ask)});
        this.rawPrice = rawPrice;
    }

    public static TableColumn createAskColumn() {
        return TableColumn.withMeta(new AskColumn(DEFAULT_MIN_WIDTH), ColumnMeta.DEFAULT);
    }

    public static TableColumn createRawAskColumn() {
        // The raw variant takes its minimum width in pixels from the rawPriceWidth dimension
        // instead of DEFAULT_MIN_WIDTH.
        TableColumn column = new AskColumn("rp.ask", ResourceStrings.getPixels(DimenIds.rawPriceWidth), true);
        column.setValueViewId(ViewIds.rawValue);
        column.setWidthId(LayoutIds.rawColumn);
        column.setMeta(ColumnMeta.DEFAULT);
        return column;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{FieldIds.ASK};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        return ((Record) ci).getAsk();
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        int valueId = getValueViewId();
        // A value view id of zero or less is treated as unset, so the default ask value view is
        // used; the raw factory sets rawValue first and keeps it.
        if (valueId <= 0) {
            valueId = ViewIds.askValue;
        }

        return new ValueCell(convertView, valueId, getLineCount()) {
            @Override
            public void updateRow(TableRow item, int position) {
                // Highlighting runs before the base update here, while HighColumn and OpenColumn
                // run it after.
                TickHighlighter.highlight(TableRowUtils.getChangeState(item), getValueView(), getRowData(item));
                super.updateRow(item, position);
            }

            @Override
            public String formatValue(ContractInfo ci) {
                String value = getTextValue(ci);
                // The test tag receives the value before any dash substitution, so a test sees the
                // unreplaced text.
                BaseUIUtil.setTestTag(convertView, value, "ASK_COLUMN");
                ConidExchange conidEx = ci.getConidExchange();
                // The dash replaces a value only when all four checks pass: StringUtils.isNull
                // reports it missing, the portfolio store's showDashForEmpty is on for this
                // context, and the contract has a non-null, valid conid-exchange; otherwise the
                // value is returned as read.
                if (StringUtils.isNull(value) && AppServices.getPortfolioStore().showDashForEmpty(convertView.getContext()) && conidEx != null && conidEx.isValid()) {
                    value = " - ";
                }
                return value;
            }

            @Override
            public int getColumnWidth(TableRow model) {
                if (AskColumn.this.rawPrice) {
                    return BaseUIUtil.getThemeColor(getValueView(), ColorIds.askColor);
                }
                return super.getColumnWidth(model);
            }
        };
    }
}
