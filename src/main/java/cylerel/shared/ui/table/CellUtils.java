package cylerel.shared.ui.table;

import android.widget.TextView;

import model.BaseColumnModel;

/**
 * Cell helpers of the order and portfolio tables: text in the row's style, banding by row
 * index, trend colour, and the price tick mark.
 */
public final class CellUtils {
    public static final int UP_COLOR = 0xFF00A050;
    public static final int DOWN_COLOR = 0xFFD50000;

    private CellUtils() {
    }

    public static void setCellText(int rowStyle, TextView view, String text) {
        CellStyler.applyStyle(rowStyle, view, text);
    }

    public static void setText(BaseColumnModel row, TextView view, String text) {
        CellStyler.applyStyle(RowStyleHelper.getRowStyle(row), view, text);
    }

    public static void setCellIndex(TextView view, int rowIndex) {
        CellStyler.applyPosition(view, rowIndex);
    }

    /**
     * Trend above 0 colours the text up (green), below 0 down (red); 0 leaves it.
     */
    public static void setCellColor(TextView view, int trend) {
        CellStyler.applyValue(view, trend > 0 ? UP_COLOR : trend < 0 ? DOWN_COLOR : 0);
    }

    /**
     * Flashes the cell when the raw price moved against the tick offset's sign: the offset is the
     * last change in ticks (above 0 up, below 0 down).
     */
    public static void showTick(TextView view, double rawPrice, int tickOffset) {
        if (view == null || rawPrice == 0) {
            return;
        }
        TickHighlighter.highlight(Integer.signum(tickOffset), view, rawPrice);
    }
}
