package grid;

import android.view.View;
import android.widget.TextView;

import portfolio.PortfolioPosition;

/**
 * The portfolio grid: its cells show one value of a row's position.
 */
public class PortfolioGrid {

    /**
     * A cell of a position row: a text view of the row (limited to numLines lines when given) that
     * shows the position's value as formatValue gives it; taps on the value run the cell's click
     * action, when it has one.
     */
    public abstract static class Cell {
        private final TextView m_valueView;

        public Cell(View parentView, int viewId, int numLines) {
            View value = viewId > 0 && parentView != null ? parentView.findViewById(viewId) : null;
            m_valueView = value instanceof TextView ? (TextView) value : null;
            if (m_valueView != null) {
                if (numLines > 0) {
                    m_valueView.setMaxLines(numLines);
                }
                final Runnable action = createClickAction();
                if (action != null) {
                    m_valueView.setOnClickListener(v -> action.run());
                }
            }
        }

        public abstract String formatValue(PortfolioPosition position);

        /** Action for taps on the value, or null when taps go to the row. */
        public Runnable createClickAction() {
            return null;
        }

        public boolean isSortable() {
            return false;
        }
    }
}
