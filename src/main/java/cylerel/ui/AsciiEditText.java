/*
 * Every constructor installs filterAscii as the field's input filter, so each typed or pasted
 * change passes through it before it reaches the text; the filter reads the listener at call time,
 * so a listener set later still takes effect.
 */
package cylerel.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field that takes printable ASCII only (symbols are searched in ASCII): other typed or
 * pasted characters are dropped and the listener hears the first one dropped.
 */
public class AsciiEditText extends AppCompatEditText {

    public interface InvalidCharacterListener {
        void onInvalidCharacter(char c);
    }

    private InvalidCharacterListener m_invalidCharacterListener;

    public AsciiEditText(Context context) {
        super(context);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setInvalidCharacterListener(InvalidCharacterListener listener) {
        m_invalidCharacterListener = listener;
    }

    private void init() {
        setFilters(new InputFilter[] { this::filterAscii });
    }

    private CharSequence filterAscii(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Stays null while every character so far is kept, so all-ASCII input is not copied; at
        // the first rejected character it copies the prefix, then appends each later kept one,
        // e.g. "abéc" becomes "abc" and only é is reported.
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // 0x20 to 0x7E, space through tilde, so control characters such as newline and tab are
            // dropped too.
            if (c >= 0x20 && c < 0x7F) {
                if (kept != null) {
                    kept.append(c);
                }
            } else {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                    if (m_invalidCharacterListener != null) {
                        m_invalidCharacterListener.onInvalidCharacter(c);
                    }
                }
            }
        }
        // null keeps the source as it is
        return kept;
    }
}
