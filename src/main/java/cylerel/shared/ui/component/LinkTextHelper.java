package cylerel.shared.ui.component;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links of a text view's current text run an action when tapped (like LinkTextView,
 * for a plain TextView).
 */
public class LinkTextHelper {
    private final TextView m_textView;

    public LinkTextHelper(TextView textView) {
        m_textView = textView;
    }

    /**
     * With replaceUrl the link's own URL is not opened; otherwise it opens after the action.
     */
    public LinkTextHelper setLinkAction(final Runnable action, final boolean replaceUrl) {
        CharSequence text = m_textView.getText();
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    if (action != null) {
                        action.run();
                    }
                    if (!replaceUrl) {
                        try {
                            super.onClick(widget);
                        } catch (RuntimeException e) {
                            // nothing opens the link
                        }
                    }
                }
            }, start, end, flags);
        }
        m_textView.setText(spannable, TextView.BufferType.SPANNABLE);
        m_textView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }
}
