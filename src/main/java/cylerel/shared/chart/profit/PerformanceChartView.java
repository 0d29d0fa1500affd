/*
 * Draws a profit/loss curve from a ChartDataSet inside the view's padding, or a centred label
 * instead of it. onDraw maps each point through x() and y(), which scale the price range to the
 * padded width and the P&L range to the padded height, and drawSegment colours each piece by its
 * side of zero. The P&L range is widened to include zero, so the zero line always falls inside the
 * view. setLabel and setChartData share m_label: a label hides the chart until setChartData clears
 * it.
 */
package cylerel.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import chartdata.ChartDataSet;
import performance.ChartPoint;

/**
 * The profit/loss chart of an option strategy: the profit or loss at expiry (vertical) over the
 * underlying price (horizontal), the part above zero in green and below in red, with the zero line.
 * While a label is set (loading text, a failure or "no data") the label is shown instead.
 */
public class PerformanceChartView extends View {
    private static final int PROFIT_COLOR = Color.rgb(0, 160, 80);
    private static final int LOSS_COLOR = Color.rgb(210, 40, 40);
    /**
     * drawSegment and the single-point branch change this paint's colour before each use.
     */
    private final Paint m_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartDataSet m_data;
    private String m_label;

    public PerformanceChartView(Context context) {
        this(context, null);
    }

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns dp into pixels, giving a 2dp curve and a 1dp zero line.
        float density = getResources().getDisplayMetrics().density;
        m_linePaint.setStyle(Paint.Style.STROKE);
        m_linePaint.setStrokeWidth(2 * density);
        m_axisPaint.setStyle(Paint.Style.STROKE);
        m_axisPaint.setStrokeWidth(density);
        m_axisPaint.setColor(Color.GRAY);
        m_textPaint.setColor(Color.GRAY);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /** Shows the text instead of the chart. */
    public void setLabel(String label) {
        m_label = label;
        invalidate();
    }

    /** Shows the points (the label is cleared). */
    public void setChartData(ChartDataSet data) {
        m_data = data;
        m_label = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // An empty data set with no label draws nothing at all.
        if (m_label != null || m_data == null || m_data.isEmpty()) {
            if (m_label != null) {
                // Ascent is negative, so subtracting half of (descent + ascent) puts the text's
                // visual middle, not its baseline, at the centre.
                float y = getPaddingTop() + h / 2f - (m_textPaint.descent() + m_textPaint.ascent()) / 2;
                canvas.drawText(m_label, getPaddingLeft() + w / 2f, y, m_textPaint);
            }
            return;
        }
        // Zero is always inside the vertical range, so the zero line is drawn.
        double minPnl = Math.min(0, m_data.minPnl());
        // Example: P&L from 50 to 200 gives minPnl 0, maxPnl 200 and pnlRange 200, so zero is the
        // bottom edge.
        double maxPnl = Math.max(0, m_data.maxPnl());
        double pnlRange = maxPnl - minPnl;
        // This is zero when every point has the same price; x() then centres them all.
        double priceRange = m_data.maxPrice() - m_data.minPrice();
        float zeroY = y(0, minPnl, pnlRange, h);
        canvas.drawLine(getPaddingLeft(), zeroY, getPaddingLeft() + w, zeroY, m_axisPaint);

        ChartPoint prev = null;
        for (ChartPoint p : m_data.points()) {
            if (prev != null) {
                double fromPrice = prev.price();
                double fromPnl = prev.pnl();
                // A segment crossing zero is split at the crossing, so each part gets its side's colour.
                if ((prev.pnl() < 0) != (p.pnl() < 0)) {
                    // Linear interpolation to the zero P&L. Example: prev (100, -20) and p (110,
                    // 30) give 100 + 10 * 20 / 50 = 104. The signs differ, so the divisor is never
                    // zero.
                    double crossPrice = prev.price() + (p.price() - prev.price()) * (-prev.pnl()) / (p.pnl() - prev.pnl());
                    // The piece up to the crossing takes prev's colour.
                    drawSegment(canvas, fromPrice, fromPnl, crossPrice, 0, prev.pnl() < 0, minPnl, pnlRange, priceRange, w, h);
                    fromPrice = crossPrice;
                    fromPnl = 0;
                }
                // Without a crossing this is the whole segment; after one, it is the rest of it,
                // in p's colour.
                drawSegment(canvas, fromPrice, fromPnl, p.price(), p.pnl(), p.pnl() < 0, minPnl, pnlRange, priceRange, w, h);
            }
            prev = p;
        }
        // One point draws no segment, so it is marked as a dot whose size comes from the line
        // paint's stroke width.
        if (m_data.points().size() == 1) {
            ChartPoint p = m_data.points().get(0);
            m_linePaint.setColor(p.pnl() < 0 ? LOSS_COLOR : PROFIT_COLOR);
            canvas.drawPoint(x(p.price(), priceRange, w), y(p.pnl(), minPnl, pnlRange, h), m_linePaint);
        }
    }

    private void drawSegment(Canvas canvas, double price0, double pnl0, double price1, double pnl1, boolean loss,
                             double minPnl, double pnlRange, double priceRange, int w, int h) {
        m_linePaint.setColor(loss ? LOSS_COLOR : PROFIT_COLOR);
        canvas.drawLine(x(price0, priceRange, w), y(pnl0, minPnl, pnlRange, h),
                x(price1, priceRange, w), y(pnl1, minPnl, pnlRange, h), m_linePaint);
    }

    private float x(double price, double priceRange, int w) {
        // Fraction of the price range, 0 at the left padding and 1 at the right. Example: prices
        // 100 to 120, price 105, gives f 0.25.
        double f = priceRange > 0 ? (price - m_data.minPrice()) / priceRange : 0.5;
        return (float) (getPaddingLeft() + f * w);
    }

    private float y(double pnl, double minPnl, double pnlRange, int h) {
        double f = pnlRange > 0 ? (pnl - minPnl) / pnlRange : 0.5;
        // 1 - f flips the axis because canvas y grows downward, so maxPnl sits at the top padding.
        return (float) (getPaddingTop() + (1 - f) * h);
    }
}
