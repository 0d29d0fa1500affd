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

    private int m_extraWidth;

    /** The width (pixels) the column gets beyond its share: the view measures that much wider. */
    public void extraWidth(int width) {
        int w = Math.max(0, width);
        if (w != m_extraWidth) {
            m_extraWidth = w;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (m_extraWidth > 0) {
            setMeasuredDimension(getMeasuredWidth() + m_extraWidth, getMeasuredHeight());
        }
    }
}
