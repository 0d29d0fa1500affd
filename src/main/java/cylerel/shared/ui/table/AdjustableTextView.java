package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose text size can be set again after layout (e.g. after a configuration change),
 * given in pixels.
 */
public class AdjustableTextView extends AppCompatTextView {

    public AdjustableTextView(Context context) {
        super(context);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the text size in pixels; a non-positive size keeps the current one.
     */
    public void textSize(int sizePx) {
        if (sizePx > 0 && sizePx != (int) getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }
}
