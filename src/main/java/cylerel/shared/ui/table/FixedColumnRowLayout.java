package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row of a fixed-column table: its first child is the fixed column, the others scroll
 * horizontally with the table (FixedColumnTableLayoutManager). A row with the fixed column
 * disabled (a footer, a full-width banner) does not scroll its children.
 */
public class FixedColumnRowLayout extends LinearLayout {
    private boolean m_fixedColumnEnabled = true;

    public FixedColumnRowLayout(Context context) {
        super(context);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedColumnEnabled(boolean enabled) {
        m_fixedColumnEnabled = enabled;
        if (!enabled) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0);
            }
        }
    }

    public boolean isFixedColumnEnabled() {
        return m_fixedColumnEnabled;
    }

    /**
     * Puts the children holding the given cells (views, or the cell holders of the row's columns) first, in the
     * columns' order; the children holding none follow.
     */
    public void orderCells(List<?> cells) {
        int next = 0;
        for (Object cell : cells) {
            View view = cell instanceof TextCellHolder ? ((TextCellHolder) cell).getValueView()
                    : cell instanceof ValueCell ? ((ValueCell) cell).getValueView() : cell instanceof View ? (View) cell : null;
            while (view != null && view.getParent() != this) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null && indexOfChild(view) >= next) {
                removeView(view);
                addView(view, next++);
            }
        }
    }
}
