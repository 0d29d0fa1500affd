package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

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
}
