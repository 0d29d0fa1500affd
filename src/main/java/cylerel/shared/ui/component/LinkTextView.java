package cylerel.shared.ui.component;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose links (URLSpans in its text) run a callback when tapped, and can be drawn
 * without underline. The callback and the underline setting apply to the text set before and after
 * they are given.
 */
public class LinkTextView extends AppCompatTextView {

    private Runnable m_linkCallback;
    private UrlCallback m_urlCallback;
    private boolean m_replaceUrl;
    private boolean m_noUnderline;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs callback when a link of the text is tapped. With replaceUrl the link's own URL is not
     * opened; otherwise it is opened after the callback.
     */
    public void linkClickCallback(Runnable callback, boolean replaceUrl) {
        m_linkCallback = callback;
        m_replaceUrl = replaceUrl;
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(getText(), BufferType.SPANNABLE);
    }

    /** Hears a tapped link's URL; true when it handled the link. */
    public interface UrlCallback {
        boolean onUrl(String url);
    }

    /**
     * Hands the tapped link's URL to callback. The URL is opened afterwards only when the callback
     * did not handle it and replaceUrl is false.
     */
    public void linkClickUrlCallback(UrlCallback callback, boolean replaceUrl) {
        m_urlCallback = callback;
        m_replaceUrl = replaceUrl;
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(getText(), BufferType.SPANNABLE);
    }

    /**
     * Links are drawn without underline from now on.
     */
    public void stripUnderLines() {
        m_noUnderline = true;
        setText(getText(), BufferType.SPANNABLE);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && (m_linkCallback != null || m_urlCallback != null || m_noUnderline)) {
            Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            if (spans.length > 0) {
                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    int flags = spannable.getSpanFlags(span);
                    spannable.removeSpan(span);
                    spannable.setSpan(new CallbackSpan(span.getURL()), start, end, flags);
                }
                text = spannable;
                type = BufferType.SPANNABLE;
            }
        }
        super.setText(text, type);
    }

    private class CallbackSpan extends URLSpan {
        CallbackSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Runnable callback = m_linkCallback;
            if (callback != null) {
                callback.run();
            }
            UrlCallback urlCallback = m_urlCallback;
            boolean handled = urlCallback != null && urlCallback.onUrl(getURL());
            if (!handled && (callback == null && urlCallback == null || !m_replaceUrl)) {
                try {
                    super.onClick(widget);
                } catch (RuntimeException e) {
                    // no activity to open the link with
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            if (m_noUnderline) {
                ds.setUnderlineText(false);
            }
        }
    }
}
