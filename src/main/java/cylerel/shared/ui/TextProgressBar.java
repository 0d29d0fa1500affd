/*
 * Draws a text string centred over a horizontal progress bar, after the bar itself is drawn;
 * setText stores the string and requests a redraw.
 */
package cylerel.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a text (e.g. the login step) drawn centred over it.
 */
public class TextProgressBar extends ProgressBar {
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String m_text = "";

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels, so the text follows the user's font-size setting.
        m_textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public synchronized void setText(String text) {
        // A null becomes an empty string, so onDraw always has a string to draw.
        m_text = text != null ? text : "";
        invalidate();
    }

    public String getText() {
        return m_text;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline and
        // centres the glyphs vertically; for example, height 40, ascent -11 and descent 3 give 20
        // + 4 = 24.
        float y = getHeight() / 2f - (m_textPaint.descent() + m_textPaint.ascent()) / 2f;
        canvas.drawText(m_text, getWidth() / 2f, y, m_textPaint);
    }
}
