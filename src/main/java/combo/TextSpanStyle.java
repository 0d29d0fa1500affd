/*
 * Maps each span style to its matching android.graphics.Typeface style constant, which
 * typefaceStyle() hands back for styling text.
 */
package combo;

import android.graphics.Typeface;

/**
 * The type style of a text span (TrySpreadsBottomSheet.SpanPlaceholder).
 */
public enum TextSpanStyle {
    NORMAL(Typeface.NORMAL),
    BOLD(Typeface.BOLD),
    ITALIC(Typeface.ITALIC);

    private final int m_typefaceStyle;

    TextSpanStyle(int typefaceStyle) {
        m_typefaceStyle = typefaceStyle;
    }

    public int typefaceStyle() {
        return m_typefaceStyle;
    }
}
