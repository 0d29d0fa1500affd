/*
 * Draws a loading placeholder: colorA fills the bounds and a colorB band a third as wide sweeps
 * left to right once per PERIOD_MS. Because draw requests the next frame itself, the sweep keeps
 * running while the drawable is drawn.
 */
package cylerel.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Placeholder background while content loads: a band of colorB sweeping across colorA.
 */
public class LoadingDrawable extends Drawable {
    public static final long PERIOD_MS = 1200;

    private final Paint m_base = new Paint();
    private final Paint m_band = new Paint();

    public LoadingDrawable(int colorA, int colorB) {
        m_base.setColor(colorA);
        m_band.setColor(colorB);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, m_base);
        // phase runs from 0 to just under 1 and comes from the uptime clock, so every instance
        // sweeps in step.
        float phase = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS;
        float bandWidth = b.width() / 3f;
        // The band starts fully off the left edge and leaves at the right edge. With width 300 and
        // band 100, phase 0 puts it at -100..0 and phase 0.5 at 100..200.
        float left = b.left - bandWidth + phase * (b.width() + bandWidth);
        canvas.drawRect(left, b.top, left + bandWidth, b.bottom, m_band);
        // This schedules the next frame, which keeps the animation going.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        m_base.setAlpha(alpha);
        m_band.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_base.setColorFilter(colorFilter);
        m_band.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
