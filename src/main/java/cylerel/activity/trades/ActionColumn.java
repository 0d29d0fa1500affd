/*
 * Shows a trade's side as a table column and tints the cell text with a color chosen for that
 * side. The shown text comes from extractText as the side's display name, while getValue, through
 * getCellValue, yields the raw side code as a string. createRowHolder builds an ActionCellHolder,
 * whose update runs the base text and gravity update first and then applies the color.
 */
package cylerel.activity.trades;

import android.view.View;

import cellstyle.CellStyles;

import control.OrderSide;

import dc.TradeDetails;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;

import model.BaseColumnModel;

import strings.ResourceStrings;

public class ActionColumn extends TradeTableColumn {
    public static final int ACTION_WEIGHT;

    static {
        // Read once from an integer resource when the class loads, so every instance shares the
        // same weight.
        ACTION_WEIGHT = ResourceStrings.getInteger(R.integer.trade_action_column_weight);
    }

    public ActionColumn() {
        // Passes 5 as the gravity, which TradeCellHolder.update applies to the text view on every
        // update.
        super("t.ac", ACTION_WEIGHT, 5, ResourceStrings.getString(R.string.ACTION));
        setLayoutId(R.layout.trade_row_action_column);
        setTextViewId(R.id.action_text_field);
        setCellStyle(CellStyles.DEFAULT);
    }

    @Override
    public String extractText(TradesTableRow row) {
        TradeDetails tr = row.getTradeDetails();
        // Yields null when the details, the side code or the OrderSide found for that code is
        // missing, and the cell then shows no side text.
        OrderSide side = tr != null && tr.getSide() != null ? OrderSide.fromCode(tr.getSide()) : null;
        return side != null ? side.getDisplayName() : null;
    }

    @Override
    public Object getCellValue(TradesTableRow row) {
        TradeDetails tr = row.getTradeDetails();
        // Returns the raw side code rather than the display name, so getValue gives the code while
        // the cell shows the name.
        return tr != null && tr.getSide() != null ? tr.getSide().toString() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                2,
        };
    }

    @Override
    public RowHolder createRowHolder(View root) {
        final int cellId = getCellId();
        // root is passed both as the cell view and as actionView, and the holder uses actionView
        // only for its Context.
        return new ActionCellHolder(root, cellId, getTextViewId(), root);
    }

    public class ActionCellHolder extends TradeCellHolder {
        private final View actionView;

        public ActionCellHolder(View view, int key, int textViewId, View actionView) {
            super(view, key, textViewId);
            this.actionView = actionView;
        }

        @Override
        public void update(BaseColumnModel model) {
            super.update(model);
            // The color is set only for trade rows that have details; for any other model the text
            // keeps the color it already had.
            if (model instanceof TradesTableRow && ((TradesTableRow) model).getTradeDetails() != null) {
                int color = ((TradesTableRow) model).getSideColor(actionView.getContext());
                getValueView().setTextColor(color);
            }
        }
    }
}
