/*
 * Shows a trade's quantity as a table column, choosing between the total quantity and the plain
 * quantity according to the row's order side.
 */
package cylerel.activity.trades;

import util.StringUtils;

import control.OrderSide;

import cylerel.app.R;

import strings.ResourceStrings;

public class QuantityColumn extends TradeTableColumn {
	public static final int QTY_WEIGHT;

	static {
		QTY_WEIGHT = ResourceStrings.getInteger(R.integer.trade_qty_column_weight);
	}

	public QuantityColumn() {
		super("t.qt", QTY_WEIGHT, 5, ResourceStrings.getString(R.string.QTY_));
	}

	@Override
	public String extractText(TradesTableRow row) {
		OrderSide orderSide = row.getControl();
		String totalQty = row.getTradeDetails().getTotalQuantity();
		// The total is shown only when it is non-empty, the side is known and that side reports
		// usesTotalQuantity(); for example, a non-empty total with a null side still falls back to
		// getQuantity().
		return !StringUtils.isNotEmpty(totalQty) || orderSide == null || !orderSide.usesTotalQuantity() ?
                row.getTradeDetails().getQuantity() : totalQty;
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[] {
				5,
		};
	}

	@Override
	public String getFullName() {
		return ResourceStrings.getString(R.string.QUANTITY);
	}
}
