package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view of a pinned (fixed) table column; its text size is set in pixels by the table.
 */
public class FixedColumnTextView extends AdjustableTextView {

    public FixedColumnTextView(Context context) {
        super(context);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void textSize(float sizePx) {
        textSize(Math.round(sizePx));
    }
}
