package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * List view of table rows that can be scrolled to a row, keep a row selected (checked), and tell
 * the offset of its top row for restoring the scroll position.
 */
public class ScrollControlListView extends ListView {

    public ScrollControlListView(Context context) {
        super(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public ScrollControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /**
     * Brings the row into view, at the top when it is not visible yet.
     */
    public void scrollToRow(int row) {
        if (row < 0 || row >= getCount()) {
            return;
        }
        if (row < getFirstVisiblePosition() || row > getLastVisiblePosition()) {
            setSelectionFromTop(row, 0);
        }
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < getCount()) {
            setSelection(position);
        }
    }

    public void selectRow(int row) {
        if (row >= 0 && row < getCount()) {
            setItemChecked(row, true);
        }
    }

    /**
     * Puts the first visible row back at the top offset saved from getTopPosition.
     */
    public void restorePosition(int position) {
        setSelectionFromTop(getFirstVisiblePosition(), position);
    }

    /**
     * Offset in pixels of the first visible row's top from the list's top (0 when empty).
     */
    public int getTopPosition() {
        View first = getChildAt(0);
        return first != null ? first.getTop() - getPaddingTop() : 0;
    }
}
