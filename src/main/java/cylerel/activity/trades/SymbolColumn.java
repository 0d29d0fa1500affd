/*
 * Shows the instrument in a two-part cell: the row's display key as the main text and the trade's
 * additional info in a second TextView below it. It uses its own layout, which has to contain both
 * the SYMBOL and ADD_INFO views. createRowHolder looks up the ADD_INFO view once and hands it to
 * SymbolCellHolder, which refills it on every update after the base text update.
 */
package cylerel.activity.trades;

import android.view.View;
import android.widget.TextView;

import cellstyle.CellStyles;

import util.StringUtils;

import app.contract.SecType;

import dc.TradeDetails;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;

import model.BaseColumnModel;

import strings.ResourceStrings;

public class SymbolColumn extends TradeTableColumn {
    public static final int SYMBOL_WEIGHT;

    static {
        SYMBOL_WEIGHT = ResourceStrings.getInteger(R.integer.trade_symbol_column_weight);
    }

    public SymbolColumn() {
        // Passes 3 as the gravity, where the other trade columns shown here pass 5.
        super("t.sy", SYMBOL_WEIGHT, 3, ResourceStrings.getString(R.string.INSTRUMENT));
        setLayoutId(R.layout.contract_and_addinfo_trades_new);
        setTextViewId(R.id.SYMBOL);
        setCellStyle(CellStyles.DEFAULT);
    }

    @Override
    public String extractText(TradesTableRow row) {
        // The display key is a CharSequence and is flattened to a String; a null key gives no
        // text.
        CharSequence conId = row.getDisplayKey();
        return conId != null ? conId.toString() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        // Four field ids are requested for this column, against one for each of the other columns.
        return new Integer[]{1, 15, 16, 19};
    }

    @Override
    public RowHolder createRowHolder(View root) {
        final int cellId = getCellId();
        // The view is looked up here once per holder, and the holder keeps it, rather than
        // searching the layout on every update.
        TextView addInfoView = root.findViewById(R.id.ADD_INFO);

        return new SymbolCellHolder(root, cellId, getTextViewId(), addInfoView);
    }

    public class SymbolCellHolder extends TradeCellHolder {
        private final TextView addInfoView;

        public SymbolCellHolder(View view, int key, int textViewId, TextView addInfoView) {
            super(view, key, textViewId);
            this.addInfoView = addInfoView;
        }

        @Override
        public void update(BaseColumnModel model) {
            super.update(model);

            // Starts empty, so a non-trade model or a row without details clears any text left
            // from an earlier bind.
            String addInfoStr = "";
            if (model instanceof TradesTableRow) {
                TradeDetails tr = ((TradesTableRow) model).getTradeDetails();
                if (tr != null) {
                    addInfoStr = tr.getAdditionalInfo();
                    boolean isForex = SecType.FOREX.getCode().equals(tr.getSecType());
                    // The info is blanked when it is empty or when the security type matches the
                    // forex code; for example, a forex trade with non-empty info still shows
                    // nothing.
                    if (!StringUtils.isNotEmpty(addInfoStr) || isForex) {
                        addInfoStr = "";
                    }
                }
            }
            // Written on every update, so the second line always matches the current model.
            addInfoView.setText(addInfoStr);
        }
    }
}
