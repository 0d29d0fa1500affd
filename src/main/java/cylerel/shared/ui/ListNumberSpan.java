/*
 * Reserves the same fixed indent on every line the span covers and draws "n." inside it, only on
 * the item's first line. The number defaults to 1 until the caller sets it with setNumber.
 */
package cylerel.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * Item of an ordered (HTML &lt;ol&gt;) list: indents the item and draws its number ("3.") in the
 * margin of its first line.
 */
public class ListNumberSpan implements LeadingMarginSpan {
    private final int m_indent;
    private int m_number = 1;

    public ListNumberSpan(int indentPx) {
        m_indent = indentPx;
    }

    public void setNumber(int number) {
        m_number = number;
    }

    public int getNumber() {
        return m_number;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return m_indent;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // first is true for the first line of every paragraph, so comparing start with the span's
        // own start limits the drawing to the item's opening line.
        if (first && text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start) {
            String label = m_number + ".";
            float width = p.measureText(label);
            // Left to right, the label ends a quarter indent before the text; for example, x 0,
            // indent 40 and label width 12 give 40 - 12 - 10 = 18. Right to left, it starts three
            // quarters of the indent in from x.
            float textX = dir > 0 ? x + m_indent - width - m_indent / 4f : x - m_indent + m_indent / 4f;
            c.drawText(label, textX, baseline, p);
        }
    }
}
