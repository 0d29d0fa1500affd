package cylerel.shared.chart;

import android.graphics.Paint;
import android.graphics.Typeface;

/** Shared set-up of the paints that draw chart text. */
public final class BarGraphPainter {
    private BarGraphPainter() {
    }

    /** Smooth, regular text of the given size in pixels (a size of 0 or less keeps the paint's). */
    public static void initTextPaint(Paint paint, int textSize) {
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
    }
}
