/*
 * Every setText goes through the override, which keeps the raw value and renders it for the
 * current PrivacyDisplayMode. Changing the mode re-renders the kept value.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of a value that its screen's privacy mode may mask ("****") or hide.
 */
public class FormattedTextView extends AppCompatTextView {
    public static final String MASK = "****";

    private PrivacyDisplayMode m_mode = PrivacyDisplayMode.NORMAL;
    private CharSequence m_value;
    private boolean m_hidden;

    public FormattedTextView(Context context) {
        super(context);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPrivacyDisplayMode(PrivacyDisplayMode mode) {
        m_mode = mode != null ? mode : PrivacyDisplayMode.NORMAL;
        // Re-applies the last value so the new mode takes effect at once.
        setText(m_value, BufferType.NORMAL);
    }

    public PrivacyDisplayMode getPrivacyDisplayMode() {
        return m_mode;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The unmasked value is kept so that a later mode change can show it again.
        m_value = text;
        // A hidden view is made visible first, because the value may now be shown.
        if (m_hidden) {
            m_hidden = false;
            setVisibility(View.VISIBLE);
        }
        // Text is shown as given in NORMAL mode or when the context's privacy check is false.
        if (m_mode == null || m_mode == PrivacyDisplayMode.NORMAL || !PrivacyModeTextView.privacy(getContext())) {
            super.setText(text, type);
        } else if (m_mode == PrivacyDisplayMode.MASK) {
            // Empty or null text stays empty, so the mask never stands in for a missing value.
            super.setText(text == null || text.length() == 0 ? text : MASK, type);
        } else {
            // The third mode clears the text and uses INVISIBLE, keeping the view's space in the
            // layout.
            super.setText("", type);
            m_hidden = true;
            setVisibility(View.INVISIBLE);
        }
    }
}
