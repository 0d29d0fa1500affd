/*
 * Shows PrivacyModeTextView.MASK in place of its text while the context chain reaches a
 * PrivacyAware screen that reports privacy mode. The real text is kept so that refreshPrivacy can
 * show or mask it again when the mode changes.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of an account value: shows "****" while its screen is in privacy mode.
 */
public class PrivacyModeTextView extends AppCompatTextView {
    public static final String MASK = "****";

    private CharSequence m_value;

    public PrivacyModeTextView(Context context) {
        super(context);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static boolean privacy(Context c) {
        // Unwraps context wrappers until one is PrivacyAware or the chain ends. With no
        // PrivacyAware context, the text is never masked.
        while (c instanceof android.content.ContextWrapper && !(c instanceof PrivacyAware)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof PrivacyAware && ((PrivacyAware) c).privacyMode();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The real value is saved before any masking, because the shown text may only be the mask.
        m_value = text;
        // Null and empty text are shown as they are, never masked.
        boolean mask = text != null && text.length() > 0 && getContext() != null && privacy(getContext());
        super.setText(mask ? MASK : text, type);
    }

    /**
     * Shows the value again after privacy mode changed.
     */
    public void refreshPrivacy() {
        // Re-runs the masking decision on the saved value. The original buffer type is not kept.
        setText(m_value, BufferType.NORMAL);
    }
}
