/*
 * Draws a price series onto a canvas and keeps enough of the resulting scale to turn a touch
 * height back into a price. paint clears the canvas and splits it into a price area, an optional
 * volume pane at the bottom and a right-hand label column. It then draws volume bars, the bars,
 * candles or a close-price line, the model's trader lines and the price labels. Prices come from
 * the tick series as longs scaled by the series' factor and are mapped linearly between the
 * series' lowest and highest price. The scale of the last paint is stored in volatile fields, so
 * priceAt reads the values paint wrote, even from another thread.
 */
package cylerel.shared.chart;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import chart.ChartData;
import chart.ChartType;

import chartdata.TimeSeriesKey;

import control.Record;

import history.TimeSeries;

import timeseries.PriceBar;
import timeseries.TickSeries;

/**
 * Draws a price history onto a canvas: the bars as a line, OHLC bars or candles, an optional
 * volume pane under them, the price scale and last price on the right edge (left out when
 * compact), and the chart trader's lines of the model.
 */
public class ChartPaintOutput {
    /** Width of one bar on screen; the request asks for as many bars as the screen holds. */
    public static final float BAR_WIDTH_DP = 4f;
    /**
     * Lower bound on bars requested, used when there is no activity or the screen is too narrow to
     * reach it.
     */
    private static final int MIN_REQUEST_SIZE = 20;
    /**
     * Share of the height between the top and bottom margins given to the volume pane.
     */
    private static final float VOLUME_PANE = 0.2f;
    private static final int UP_COLOR = Color.rgb(0, 170, 80);
    private static final int DOWN_COLOR = Color.rgb(220, 50, 50);
    private static final int LINE_COLOR = Color.rgb(30, 120, 230);
    private static final int VOLUME_COLOR = Color.argb(90, 128, 128, 128);

    private final ChartData m_chartData;
    private final boolean m_wantVolume;
    private final ChartType m_chartType;
    private final String m_resolution;
    private final boolean m_readOnly;
    private final ChartModel m_model;
    private final Record m_record;
    /**
     * Hides the price labels even when paint is asked to show them.
     */
    private boolean m_compact;
    // where the last paint put the price scale (for priceAt): the price area's top and bottom, the
    // height painted and the prices (scaled by the series' factor) at its top and bottom
    private volatile float m_paintedTop;
    private volatile float m_paintedPriceBottom;
    private volatile int m_paintedHeight;
    private volatile long m_paintedMin;
    private volatile long m_paintedMax;
    private volatile double m_paintedFactor;

    /**
     * data must not be null, since its key is read here; the chart type falls back to DEFAULT when
     * the key has none.
     */
    public ChartPaintOutput(TimeSeries data, boolean wantVolume, String resolution, boolean readOnly, ChartModel model, Record record) {
        this(data, wantVolume, data.getKey() != null ? data.getKey().getChartType() : null, resolution, readOnly, model, record);
    }

    public ChartPaintOutput(TimeSeries data, boolean wantVolume, ChartType chartType, boolean readOnly, ChartModel model, Record record) {
        this(data, wantVolume, chartType, data.getKey() != null ? data.getKey().getResolution() : null, readOnly, model, record);
    }

    private ChartPaintOutput(TimeSeries data, boolean wantVolume, ChartType chartType, String resolution, boolean readOnly,
                             ChartModel model, Record record) {
        m_chartData = new ChartData(data.tickSeries());
        m_wantVolume = wantVolume;
        m_chartType = chartType != null ? chartType : ChartType.DEFAULT;
        m_resolution = resolution;
        m_readOnly = readOnly;
        m_model = model;
        m_record = record;
    }

    /**
     * The number of bars to request for a chart as wide as the screen less the margins, unless
     * the key asks for a total of its own.
     */
    public static int getRequestSize(Activity activity, int margin, TimeSeriesKey key) {
        // A key with its own positive bar total wins over the screen size.
        if (key != null && key.getTotalBars() > 0) {
            return key.getTotalBars();
        }
        if (activity == null) {
            return MIN_REQUEST_SIZE;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Uses the longer side so the count also fills landscape; e.g. 2340 px, margin 16, density
        // 2.75 gives 2308 / 11 = 209 bars.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels) - 2 * margin;
        int bars = (int) (width / (BAR_WIDTH_DP * metrics.density));
        return Math.max(MIN_REQUEST_SIZE, bars);
    }

    /** A compact chart (an expanded table row) has no price scale. */
    public void setCompact(boolean compact) {
        m_compact = compact;
    }

    public ChartData chartData() {
        return m_chartData;
    }

    public String resolution() {
        return m_resolution;
    }

    public boolean isIbcfd() {
        return m_record != null && "CFD".equals(m_record.secType());
    }

    /**
     * Paints the chart into width x height, inset by margin.
     */
    public void paint(Canvas canvas, int width, int height, ChartBitmapInfo lookAndFeel, float margin, boolean showLabels) {
        ChartBitmapInfo look = lookAndFeel != null ? lookAndFeel : ChartBitmapInfo.DEFAULT;
        // Cleared before the early return, so a series without prices paints as an empty chart.
        canvas.drawColor(look.useAlphaBitmap() ? Color.TRANSPARENT : Color.WHITE);
        if (!m_chartData.hasPrices()) {
            return;
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A twentieth of the height, at least 10 px; e.g. height 400 gives 20 px text.
        text.setTextSize(Math.max(10f, height / 20f));
        boolean labels = showLabels && !m_compact;
        // The label column is sized from a sample price string plus one margin.
        float labelWidth = labels ? text.measureText("00000.00") + margin : 0;

        float left = margin;
        float right = width - margin - labelWidth;
        float top = margin;
        float bottom = height - margin;
        boolean volume = m_wantVolume && m_chartData.maxVolume() > 0;
        // E.g. top 10 and bottom 390 with volume give priceBottom = 390 - 380 * 0.2 = 314.
        float priceBottom = volume ? bottom - (bottom - top) * VOLUME_PANE : bottom;
        // Too little room draws nothing further, and the scale of the previous paint stays in
        // place for priceAt.
        if (right <= left || priceBottom <= top) {
            return;
        }

        TickSeries ticks = m_chartData.tickSeries();
        int count = ticks.size();
        // Math.max keeps an empty series from dividing by zero.
        float step = (right - left) / Math.max(1, count);
        long min = m_chartData.minPrice();
        long max = m_chartData.maxPrice();
        // A flat series uses span 1, so every price lands on the bottom line instead of dividing
        // by zero.
        double span = max > min ? max - min : 1;
        double factor = ticks.factor();
        // Recorded for priceAt before drawing, from the same values toY uses below.
        m_paintedTop = top;
        m_paintedPriceBottom = priceBottom;
        m_paintedHeight = height;
        m_paintedMin = min;
        m_paintedMax = max;
        m_paintedFactor = factor;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(Math.max(1f, step / 4f));
        if (volume) {
            paint.setColor(VOLUME_COLOR);
            // The volume pane starts one margin below the price area.
            float volumeTop = priceBottom + margin;
            for (int i = 0; i < count; i++) {
                PriceBar bar = ticks.tick(i);
                if (bar.volume() == PriceBar.NONE) {
                    continue;
                }
                float x = left + i * step;
                // Height is proportional to the largest volume, which reaches volumeTop.
                float y = bottom - (float) ((bottom - volumeTop) * bar.volume() / (double) m_chartData.maxVolume());
                canvas.drawRect(x, y, x + Math.max(1f, step * 0.8f), bottom, paint);
            }
        }

        if (m_chartType == ChartType.BAR || m_chartType == ChartType.CANDLE) {
            for (int i = 0; i < count; i++) {
                PriceBar bar = ticks.tick(i);
                // Bars without OHLC data or a close are left as gaps.
                if (!bar.hasBarData() || bar.close() == PriceBar.NONE) {
                    continue;
                }
                float x = left + i * step + step / 2;
                float yHigh = toY(bar.high(), min, span, top, priceBottom);
                float yLow = toY(bar.low(), min, span, top, priceBottom);
                float yOpen = toY(bar.open(), min, span, top, priceBottom);
                float yClose = toY(bar.close(), min, span, top, priceBottom);
                // A bar whose close equals its open counts as up.
                paint.setColor(bar.close() >= bar.open() ? UP_COLOR : DOWN_COLOR);
                canvas.drawLine(x, yHigh, x, yLow, paint);
                if (m_chartType == ChartType.CANDLE) {
                    float half = Math.max(1f, step * 0.35f);
                    // The extra pixel keeps a candle with open equal to close visible.
                    canvas.drawRect(x - half, Math.min(yOpen, yClose), x + half, Math.max(yOpen, yClose) + 1, paint);
                } else {
                    // OHLC bar: the open tick points left and the close tick points right.
                    canvas.drawLine(x - step / 2, yOpen, x, yOpen, paint);
                    canvas.drawLine(x, yClose, x + step / 2, yClose, paint);
                }
            }
        } else {
            // Any type other than BAR or CANDLE, DEFAULT included, is drawn as a line through the
            // closes.
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < count; i++) {
                PriceBar bar = ticks.tick(i);
                if (bar.close() == PriceBar.NONE) {
                    continue;
                }
                float x = left + i * step + step / 2;
                float y = toY(bar.close(), min, span, top, priceBottom);
                // Missing closes are skipped, so the path joins the bars on either side of a gap.
                if (started) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    started = true;
                }
            }
            paint.setColor(LINE_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, height / 150f));
            canvas.drawPath(path, paint);
            // Restores the fill style the label drawing below relies on.
            paint.setStyle(Paint.Style.FILL);
        }

        // Trader lines are drawn only when there is a model and the chart is not read-only.
        if (m_model != null && !m_readOnly) {
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setStrokeWidth(2f);
            for (ChartTraderLine traderLine : m_model.getTraderLines()) {
                // The line's price is scaled like the series; e.g. 101.25 with factor 100 becomes
                // 10125.
                long value = Math.round(traderLine.getPrice() * factor);
                // Lines outside the painted range are skipped, not pinned to an edge.
                if (value < min || value > max) {
                    continue;
                }
                float y = toY(value, min, span, top, priceBottom);
                // Sell lines use the down colour; buy and NONE lines use the up colour.
                line.setColor(traderLine.getSide() == control.OrderSide.SELL ? DOWN_COLOR : UP_COLOR);
                canvas.drawLine(left, y, right, y, line);
            }
        }

        if (labels) {
            text.setColor(look.getLabelTextColor());
            float x = right + margin / 2;
            // Dividing by the factor turns the scaled extremes back into prices for the top and
            // bottom labels.
            canvas.drawText(format(ticks, max / factor), x, top + text.getTextSize(), text);
            canvas.drawText(format(ticks, min / factor), x, priceBottom, text);
            PriceBar last = count > 0 ? ticks.tick(count - 1) : null;
            if (last != null && last.close() != PriceBar.NONE) {
                float y = toY(last.close(), min, span, top, priceBottom);
                Paint background = new Paint();
                background.setColor(look.getLabelBackgroundColor());
                // The last price gets a backing box across the label column unless the look asks
                // for transparent labels.
                if (!look.hasTransparentLabels()) {
                    canvas.drawRect(right, y - text.getTextSize(), width, y + text.getTextSize() / 3, background);
                }
                canvas.drawText(format(ticks, last.close() / factor), x, y, text);
            }
        }
    }

    /**
     * The price at a height of the painted chart, given as a fraction of its height (0 top, 1
     * bottom), read off the price scale of the last paint (kept within its lowest and highest
     * price); null before a paint with prices.
     */
    public Double priceAt(float heightFraction) {
        // No paint with prices yet, a collapsed price area or a zero factor gives null.
        if (m_paintedHeight <= 0 || m_paintedPriceBottom <= m_paintedTop || m_paintedFactor == 0) {
            return null;
        }
        // The fraction is taken of the whole painted height, margins included.
        float y = heightFraction * m_paintedHeight;
        double span = m_paintedMax > m_paintedMin ? m_paintedMax - m_paintedMin : 1;
        // Inverts toY; e.g. top 10, priceBottom 314, height 400, min 10000, max 10200, fraction
        // 0.5 gives y 200 and 10000 + 114 * 200 / 304 = 10075, returned as 100.75 with factor 100.
        double value = m_paintedMin + (m_paintedPriceBottom - y) * span / (m_paintedPriceBottom - m_paintedTop);
        // Touches in the margins or the volume pane clamp to the lowest or highest painted price.
        value = Math.max(m_paintedMin, Math.min(m_paintedMax, value));
        return value / m_paintedFactor;
    }

    private static float toY(long value, long min, double span, float top, float bottom) {
        // Linear mapping: min lands on bottom and min + span on top.
        return bottom - (float) ((bottom - top) * (value - min) / span);
    }

    private static String format(TickSeries ticks, double price) {
        // Formatted with the series' own price rules.
        return ticks.priceRules().formatPrice(price);
    }

    public String describe() {
        return "ChartPaintOutput[" + m_chartType + " bars=" + m_chartData.size() + " volume=" + m_wantVolume
                + (m_compact ? " compact" : "") + "]";
    }
}
