package cylerel.shared.ui.table;

import android.view.View;

/**
 * Flashes a row's value cell when its value went up or down since it was shown last
 * (TickHighlighter's colours); a first value or one that is not a number is not flashed.
 */
public class RowHighlighter {

    public void highlight(View cell, String previous, String current) {
        if (cell == null || previous == null || current == null || previous.equals(current)) {
            return;
        }
        try {
            double before = Double.parseDouble(previous.replace(",", ""));
            double now = Double.parseDouble(current.replace(",", ""));
            TickHighlighter.highlight(Double.compare(now, before), cell, current);
        } catch (NumberFormatException notANumber) {
            // a status text (e.g. "Closed") in place of a price: nothing to compare
        }
    }
}
