/*
 * Shows a trade's exchange as a table column, with a short header title and the longer name from
 * getFullName; its weight is read from an integer resource when the class loads.
 */
package cylerel.activity.trades;

import cylerel.app.R;

import strings.ResourceStrings;

public class ExchangeColumn extends TradeTableColumn {
	public static final int EXCHANGE_WEIGHT;
	static {
		EXCHANGE_WEIGHT = ResourceStrings.getInteger(R.integer.trade_exchange_column_weight);
	}

	public ExchangeColumn() {
		super("t.ex", EXCHANGE_WEIGHT, 5, ResourceStrings.getString(R.string.EXCH));
	}

	@Override
	public String extractText(TradesTableRow row) {
		// TradeCellHolder.formatValue calls this only after it has checked that the row has trade
		// details.
		return row.getTradeDetails().getExchange();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[] {
				10
		};
	}

	@Override
	public String getFullName() {
		return ResourceStrings.getString(R.string.EXCHANGE);
	}
}
