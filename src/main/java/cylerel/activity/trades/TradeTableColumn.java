/*
 * Serves as the base for the trade table's columns: each subclass supplies extractText, and this
 * class turns that text into cell values and row holders. Every column uses R.id.COLUMN_0 as its
 * cell id and registers itself on construction. getValue passes only TradesTableRow models on to
 * getCellValue. TradeCellHolder formats text through extractText only when the row has trade
 * details, applies the column's gravity on each update, and passes extra width to
 * FixedColumnTextView cells.
 */
package cylerel.activity.trades;

import android.view.View;

import cylerel.app.R;
import cylerel.shared.ui.table.ExtraWidthColumn;
import cylerel.shared.ui.table.ExtraWidthHolder;
import cylerel.shared.ui.table.FixedColumnTextView;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TextCellHolder;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

public abstract class TradeTableColumn extends TableColumn implements ExtraWidthColumn {
    public TradeTableColumn(String id, int weight, int gravity, String title) {
        super(id, weight, gravity, R.id.COLUMN_0, new String[]{title});
		// Registration runs before the subclass constructor body, so the layout, text view id and
		// cell style a subclass sets are applied after registering.
		register(this);
    }

	public abstract String extractText(TradesTableRow row);

    /**
     * Defaults to the display text; ActionColumn overrides it to return the raw side code.
     */
    public Object getCellValue(TradesTableRow row) {
        return extractText(row);
    }

	@Override
	public RowHolder createRowHolder(View root) {
		int cellId = getCellId();
		// Tags the root with the column id plus ".cell", for example "t.ex.cell"; ActionColumn and
		// SymbolColumn override this method and do not get the tag.
		BaseUIUtil.setAccessibilityId(root, null, getColumnId() + ".cell");
		return new TradeCellHolder(root, cellId, getTextViewId());
	}

	@Override
	public Object getValue(BaseColumnModel model) {
		return model instanceof TradesTableRow ?
				getCellValue((TradesTableRow) model) : null;
	}

    public class TradeCellHolder extends TextCellHolder implements ExtraWidthHolder {

        /**
         * key is accepted but neither stored nor passed on.
         */
        public TradeCellHolder(View view, int key, int textViewId) {
            super(view, textViewId);
        }

        @Override
        public void bind(BaseColumnModel model) {
            super.bind(model);
            // bind also runs update, so gravity and any subclass styling apply on first display
            // and not only on later updates.
            update(model);
        }

        @Override
        public void setExtraWidth(int width) {
            View v = getValueView();
            if (v instanceof FixedColumnTextView) {
                ((FixedColumnTextView) v).extraWidth(width);
            }
        }

        @Override
        public void update(BaseColumnModel model) {
            super.update(model);
            // The column's gravity is set again on every update.
            getValueView().setGravity(TradeTableColumn.this.getGravity());
        }

        @Override
        public String formatValue(BaseColumnModel model) {
            // Returns null for non-trade models and for rows without details, so extractText never
            // sees missing details when called from here.
            String s = model instanceof TradesTableRow && ((TradesTableRow) model).getTradeDetails() != null ?
                    extractText((TradesTableRow) model) : null;
            return s;
        }
    }
}
