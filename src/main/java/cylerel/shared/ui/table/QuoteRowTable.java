package cylerel.shared.ui.table;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylerel.app.R;
import model.BaseRecordModel;

/**
 * The columns of a watchlist row outside the quotes table (the page editor's rows): the contract
 * column (its name) with its weight in the row.
 */
public final class QuoteRowTable {
    /** The contract text with a short disclaimer mark / with the full disclaimer text. */
    public static final int TEXT_MODE_SHORT = 0;
    public static final int TEXT_MODE_FULL = 1;

    private QuoteRowTable() {
    }

    /** A row's contract column: the text view R.id.symbol of the row, given the column's weight. */
    public static class RowLayout {
        private final TextView m_contractView;
        private final boolean m_fullText;

        public RowLayout(View rowView, int contractColumnWeight, boolean fullText) {
            m_contractView = rowView.findViewById(R.id.symbol);
            m_fullText = fullText;
            if (m_contractView != null && m_contractView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) m_contractView.getLayoutParams()).weight = contractColumnWeight;
            }
        }

        public int getTextMode() {
            return m_fullText ? TEXT_MODE_FULL : TEXT_MODE_SHORT;
        }

        /** The contract's name (its symbol when the name is not shown for its kind); "" for a blank row. */
        public CharSequence getContractText(BaseRecordModel model) {
            if (model.getSource() == null) {
                return "";
            }
            String name = model.getDisplayName();
            return name != null ? name : model.getSource().symbol();
        }

        public void setRow(BaseRecordModel model) {
            if (m_contractView != null) {
                m_contractView.setText(getContractText(model));
            }
        }
    }
}
