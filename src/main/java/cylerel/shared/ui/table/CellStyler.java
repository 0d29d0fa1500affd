package cylerel.shared.ui.table;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies a row's style, position and value colour to a cell's text.
 */
public final class CellStyler {

    private CellStyler() {
    }

    /**
     * Group rows are bold, highlighted rows bold-italic, other rows normal; the text is set.
     */
    public static void applyStyle(int rowStyle, TextView view, String text) {
        if (view == null) {
            return;
        }
        int typeface = rowStyle == RowStyleHelper.GROUP ? Typeface.BOLD
            : rowStyle == RowStyleHelper.HIGHLIGHTED ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
        view.setTypeface(Typeface.create(view.getTypeface(), typeface));
        view.setText(text);
    }

    /**
     * Odd rows get a slightly dimmed cell for banding.
     */
    public static void applyPosition(TextView view, int rowIndex) {
        if (view != null) {
            view.setAlpha(rowIndex % 2 == 1 ? 0.95f : 1f);
        }
    }

    /**
     * Colours the value (tick colour of the price); 0 keeps the current colour.
     */
    public static void applyValue(TextView view, int color) {
        if (view != null && color != 0) {
            view.setTextColor(color);
        }
    }
}
