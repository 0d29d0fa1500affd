package cylerel.shared.ui.table;

import android.view.View;

import control.ContractInfo;

/**
 * A quote column (bid, ask, high, position, ...): its header is a view of the header row, and
 * its cell a ValueCell of getLineCount() lines in the value view.
 */
public class MarketDataColumn extends BaseTableColumn {

    /**
     * Width of a market data column: a sixth of the table.
     */
    public static final int DEFAULT_MIN_WIDTH = 16;

    public MarketDataColumn(String key, int minInternalWidth, int gravity, int headerViewId, String... headerTexts) {
        super(key, minInternalWidth, gravity, -1, headerTexts);
        setHeaderViewId(headerViewId);
    }

    public int getLineCount() {
        return 1;
    }

    @Override
    public int getTextViewId() {
        return getValueViewId();
    }

    @Override
    public RowHolder createRowHolder(View view) {
        return new ValueCell(view, getValueViewId(), getLineCount()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                return getTextValue(contractInfo);
            }
        };
    }
}
