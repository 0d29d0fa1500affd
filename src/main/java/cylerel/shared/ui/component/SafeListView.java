package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

/**
 * List view that survives an adapter changed under it during layout or drawing (it logs and
 * lays out again instead of crashing the screen). The owner is named in the log.
 */
public class SafeListView extends ListView {
    private Object m_owner;

    public SafeListView(Context context) {
        super(context);
    }

    public SafeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOwner(Object owner) {
        m_owner = owner;
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            Log.w("SafeListView", "layout failed for " + m_owner + "; relayout", e);
            post(this::requestLayout);
        }
    }
}
