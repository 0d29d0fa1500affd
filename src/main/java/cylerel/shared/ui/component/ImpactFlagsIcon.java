package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Flag icon of the order preview's impact section with a count; hidden without a count.
 */
public class ImpactFlagsIcon extends AppCompatTextView {

    public ImpactFlagsIcon(Context context) {
        super(context);
    }

    public ImpactFlagsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(String count) {
        setText(count);
        setVisibility(count == null || count.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
