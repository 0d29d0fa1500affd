package cylerel.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import chart.ChartType;

import cylerel.app.R;

/**
 * Shows a chart: the bitmap ChartBitmapThread painted (scaled to the view), else the chart's output
 * painted here, or a message over it or in its place.
 */
public class ChartView extends View {
    private static final String STATE_ERROR = "cylerel.chart.error";

    /** Where a chart is shown; the full charts have a toolbar, studies and volume. */
    public enum Mode {
        readonly(false),
        contractDetails4(true),
        chartTrader(true),
        tradingView(true),
        priceSelect(false),
        exitStrategy(false),
        exitStrategyNoParabola(false),
        postTradeExperience(false);

        private final boolean m_full;

        Mode(boolean full) {
            m_full = full;
        }

        /** The layout ChartAdapter inflates around the chart: it holds the chart_holder. */
        public int getChartLayout() {
            return R.layout.chart_panel;
        }

        public boolean supportToolbar() {
            return m_full;
        }

        public boolean wantExtras() {
            return m_full;
        }

        /** The full charts show a volume pane under every chart type. */
        public boolean wantVolume(ChartType chartType) {
            return m_full && chartType != null;
        }
    }

    private final boolean m_portraitOnly;
    private final Paint m_bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect m_dest = new Rect();
    private Mode m_mode = Mode.readonly;
    private ChartBitmapInfo m_lookAndFeel = ChartBitmapInfo.DEFAULT;
    private ChartToolbarCallbacks m_labelListener;
    private ChartPaintData m_paintData;
    private String m_errorMessage;

    public ChartView(Context context, boolean portraitOnly) {
        super(context);
        m_portraitOnly = portraitOnly;
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void mode(Mode mode) {
        m_mode = mode;
    }

    public void setLookAndFeel(ChartBitmapInfo lookAndFeel) {
        m_lookAndFeel = lookAndFeel != null ? lookAndFeel : ChartBitmapInfo.DEFAULT;
        m_textPaint.setColor(m_lookAndFeel.getLabelTextColor());
        invalidate();
    }

    /** Receives the actions of the labels and toolbar drawn with the chart. */
    public void labelListener(ChartToolbarCallbacks listener) {
        m_labelListener = listener;
    }

    public void setChartPaintData(ChartPaintData paintData) {
        m_paintData = paintData;
        m_errorMessage = null;
        invalidate();
    }

    /** What the view shows (null before the first chart). */
    public ChartPaintData getChartPaintData() {
        return m_paintData;
    }

    /**
     * Shows the message over the chart. Returns true when a chart is shown under it (the view
     * stays useful), false when there is none.
     */
    public boolean setErrorMessage(String message) {
        m_errorMessage = message;
        invalidate();
        return m_paintData != null && m_paintData.isLoaded();
    }

    public void saveState(Bundle state) {
        if (state != null) {
            state.putString(STATE_ERROR, m_errorMessage);
        }
    }

    public void restoreState(Bundle state) {
        if (state != null) {
            m_errorMessage = state.getString(STATE_ERROR);
            invalidate();
        }
    }

    public void destroy() {
        m_paintData = null;
        m_labelListener = null;
        m_errorMessage = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ChartPaintData data = m_paintData;
        Bitmap bitmap = data != null ? data.getBitmap() : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            m_dest.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, m_dest, m_bitmapPaint);
        } else if (data != null && data.getOutput() != null && getWidth() > 0 && getHeight() > 0) {
            data.paint(canvas, getWidth(), getHeight(), m_lookAndFeel, getResources().getDimension(R.dimen.chart_margin));
        }
        String message = m_errorMessage != null ? m_errorMessage : (bitmap == null && data != null ? data.getTitle() : null);
        if (message != null) {
            canvas.drawText(message, getWidth() / 2f, getHeight() / 2f, m_textPaint);
        }
    }
}
