/*
 * Keeps a checked flag that performClick flips before the click listeners run. setChecked
 * refreshes the drawable state only when the flag actually changes, and onCreateDrawableState then
 * adds state_checked so a state-list drawable picks the checked image.
 */
package cylerel.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that toggles checked on tap (e.g. the privacy mode eye); the checked state selects the
 * drawable state (state_checked).
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean m_checked;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // toggle runs before super, so click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != m_checked) {
            m_checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, because mergeDrawableStates writes state_checked into free room
        // in this array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (m_checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
