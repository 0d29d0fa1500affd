package cylerel.impact.contractdetails3.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal band from a low to a high value (today's range, the 52-week range, the volume
 * scale): the part between two values is filled, and up to two values are marked with a pointer
 * and a label (the last price above the band; the open price above it too, or below when
 * inverted). A title sits at the band's start. Double.MAX_VALUE stands for "no value".
 */
public class HighLowTodayBand extends View {
    private static final int TRACK_COLOR = Color.rgb(220, 220, 220);
    private static final int FILL_COLOR = Color.rgb(30, 120, 230);
    private static final int MARKER_COLOR = Color.rgb(60, 60, 60);

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();

    private double m_min = Double.MAX_VALUE;
    private double m_max = Double.MAX_VALUE;
    private double m_fillFrom = Double.MAX_VALUE;
    private double m_fillTo = Double.MAX_VALUE;
    private double m_marker = Double.MAX_VALUE;
    private String m_markerLabel;
    private double m_secondMarker = Double.MAX_VALUE;
    private String m_secondMarkerLabel;
    private boolean m_secondMarkerInverted;
    private String m_title;

    public HighLowTodayBand(Context context) {
        this(context, null);
    }

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_text.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        m_text.setColor(MARKER_COLOR);
    }

    /**
     * Sets the band: its scale (min..max), the filled part (fillFrom..fillTo), the marked value
     * with its label, the second marked value with its label (drawn below the band when
     * secondMarkerInverted) and the title.
     */
    public void setValues(double min, double max, double fillFrom, double fillTo, double marker, String markerLabel,
                          double secondMarker, String secondMarkerLabel, boolean secondMarkerInverted, String title) {
        m_min = min;
        m_max = max;
        m_fillFrom = fillFrom;
        m_fillTo = fillTo;
        m_marker = marker;
        m_markerLabel = markerLabel;
        m_secondMarker = secondMarker;
        m_secondMarkerLabel = secondMarkerLabel;
        m_secondMarkerInverted = secondMarkerInverted;
        m_title = title;
        invalidate();
    }

    private static boolean has(double value) {
        return value != Double.MAX_VALUE && !Double.isNaN(value);
    }

    /** The x of a value on the band, clamped to its ends. */
    private float toX(double value, float left, float right) {
        double t = (value - m_min) / (m_max - m_min);
        t = Math.max(0, Math.min(1, t));
        return (float) (left + (right - left) * t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = m_text.getTextSize();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float bandHeight = Math.max(4f, textSize / 3f);
        float bandTop = getHeight() / 2f - bandHeight / 2f;
        float bandBottom = bandTop + bandHeight;

        if (m_title != null) {
            m_text.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(m_title, left, bandTop - textSize * 0.4f, m_text);
        }

        m_paint.setColor(TRACK_COLOR);
        canvas.drawRect(left, bandTop, right, bandBottom, m_paint);
        if (!has(m_min) || !has(m_max) || m_max <= m_min) {
            return;
        }

        if (has(m_fillFrom) && has(m_fillTo)) {
            float x1 = toX(Math.min(m_fillFrom, m_fillTo), left, right);
            float x2 = toX(Math.max(m_fillFrom, m_fillTo), left, right);
            m_paint.setColor(FILL_COLOR);
            canvas.drawRect(x1, bandTop, Math.max(x2, x1 + 1), bandBottom, m_paint);
        }

        m_text.setTextAlign(Paint.Align.CENTER);
        if (has(m_marker)) {
            drawMarker(canvas, toX(m_marker, left, right), bandTop, bandBottom, false, m_markerLabel, textSize);
        }
        if (has(m_secondMarker)) {
            drawMarker(canvas, toX(m_secondMarker, left, right), bandTop, bandBottom, m_secondMarkerInverted,
                    m_secondMarkerLabel, textSize);
        }
    }

    private void drawMarker(Canvas canvas, float x, float bandTop, float bandBottom, boolean below, String label, float textSize) {
        float size = textSize / 2f;
        m_path.reset();
        if (below) {
            m_path.moveTo(x, bandBottom);
            m_path.lineTo(x - size / 2, bandBottom + size);
            m_path.lineTo(x + size / 2, bandBottom + size);
        } else {
            m_path.moveTo(x, bandTop);
            m_path.lineTo(x - size / 2, bandTop - size);
            m_path.lineTo(x + size / 2, bandTop - size);
        }
        m_path.close();
        m_paint.setColor(MARKER_COLOR);
        canvas.drawPath(m_path, m_paint);
        if (label != null) {
            float y = below ? bandBottom + size + textSize : bandTop - size - textSize * 0.2f;
            canvas.drawText(label, x, y, m_text);
        }
    }
}
