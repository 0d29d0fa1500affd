package cylerel.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * What a chart shows: a message (loading, no data, an error), a chart still to be painted from
 * its output (Builder / FromOutput, painted by ChartBitmapThread), or the painted bitmap with the
 * output it came from.
 */
public class ChartPaintData {
    private final String m_title;
    private final boolean m_beingHandled;
    private final Bitmap m_bitmap;
    private final ChartPaintOutput m_output;
    private final String m_errorText;
    private final boolean m_wantVolume;
    private final boolean m_fullScreen;
    private final boolean m_showLabels;
    private final ChartView.Mode m_mode;
    private volatile boolean m_cancelled;
    private boolean m_snapshot;

    /** A message in place of the chart. */
    public ChartPaintData(String message) {
        this(message, false);
    }

    /** A message in place of the chart; beingHandled while the data is still on its way. */
    public ChartPaintData(String title, boolean beingHandled) {
        this(title, beingHandled, null, null, null, false, false, false, null);
    }

    /** The painted chart. */
    public ChartPaintData(Bitmap bitmap, ChartPaintOutput output, String errorText) {
        this(null, false, bitmap, output, errorText, false, false, false, null);
    }

    protected ChartPaintData(ChartPaintOutput output, boolean wantVolume, boolean fullScreen, boolean showLabels, ChartView.Mode mode) {
        this(null, false, null, output, null, wantVolume, fullScreen, showLabels, mode);
    }

    private ChartPaintData(String title, boolean beingHandled, Bitmap bitmap, ChartPaintOutput output, String errorText,
                           boolean wantVolume, boolean fullScreen, boolean showLabels, ChartView.Mode mode) {
        m_title = title;
        m_beingHandled = beingHandled;
        m_bitmap = bitmap;
        m_output = output;
        m_errorText = errorText;
        m_wantVolume = wantVolume;
        m_fullScreen = fullScreen;
        m_showLabels = showLabels;
        m_mode = mode;
    }

    /** A chart to paint for a table row or other small view. */
    public static class Builder extends ChartPaintData {
        public Builder(ChartPaintOutput output, boolean wantVolume, boolean fullScreen, boolean showLabels, ChartView.Mode mode) {
            super(output, wantVolume, fullScreen, showLabels, mode);
        }
    }

    /** A chart to paint for a chart screen or section. */
    public static class FromOutput extends ChartPaintData {
        public FromOutput(ChartPaintOutput output, boolean wantVolume, boolean fullScreen, boolean showLabels, ChartView.Mode mode) {
            super(output, wantVolume, fullScreen, showLabels, mode);
        }
    }

    /**
     * Paints the output into the canvas. Returns true when the render was cancelled, so the
     * bitmap is dropped.
     */
    public boolean paint(Canvas canvas, int width, int height, ChartBitmapInfo lookAndFeel, float margin) {
        if (m_cancelled || m_output == null) {
            return true;
        }
        m_output.paint(canvas, width, height, lookAndFeel, margin, m_showLabels || m_fullScreen);
        return m_cancelled;
    }

    public void cancel() {
        m_cancelled = true;
    }

    public void setSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    public boolean isSnapshot() {
        return m_snapshot;
    }

    public String getTitle() {
        return m_title;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public ChartPaintOutput getOutput() {
        return m_output;
    }

    public ChartPaintOutput output() {
        return m_output;
    }

    /** The error of a painted chart, else the message shown in its place. */
    public String getErrorText() {
        return m_errorText != null ? m_errorText : (m_output == null && m_bitmap == null ? m_title : null);
    }

    public String errorMessage() {
        return getErrorText();
    }

    public boolean isIbcfd() {
        return m_output != null && m_output.isIbcfd();
    }

    /**
     * A chart without error can be shown: painted (a bitmap), or its output, which the view paints
     * itself (ChartSubscription's realtime painting, without the bitmap thread).
     */
    public boolean canPaint() {
        return isLoaded() && m_errorText == null;
    }

    public boolean isLoaded() {
        return m_bitmap != null || m_output != null;
    }

    /** A message sent while the data is still loading. */
    public boolean isProgress() {
        return m_beingHandled;
    }

    public ChartView.Mode mode() {
        return m_mode;
    }

    public String describe() {
        return "ChartPaintData[title=" + m_title + " progress=" + m_beingHandled + " bitmap=" + (m_bitmap != null)
                + " error=" + m_errorText + " volume=" + m_wantVolume + " output=" + (m_output != null ? m_output.describe() : null) + "]";
    }
}
