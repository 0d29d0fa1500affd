/*
 * Paints one chart frame off the UI thread. run reads the renderer's current size and look and
 * feel, creates a bitmap of that size and lets the pending paint data draw into it. Only when
 * paint returns false are the bitmap and paint output wrapped in new paint data and passed to the
 * renderer's onBitmapReady. cancel may be called from another thread and reaches the pending data
 * through a volatile field.
 */
package cylerel.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import chartdata.TimeSeriesKey;

import app.contract.ConidExchange;

import cylerel.shared.util.BaseUIUtil;

import history.TimeSeries;

import res.StringIds;

import strings.ResourceStrings;

import utils.LogUtils;

/**
 * Paints a chart to a bitmap.
 */
public class ChartBitmapThread extends Thread {
    public ChartRenderer painter;
    public final float scale;

    /**
     * Volatile because cancel reads it from other threads; run clears it at the end, so a later
     * cancel does nothing.
     */
    public volatile ChartPaintData pendingRender;
    public final ConidExchange chartKey;
    public TimeSeries timeSeries;

    public ChartBitmapThread(ChartRenderer painter, TimeSeries timeSeries, ConidExchange chartKey, ChartPaintData pendingRender, float scale) {
        this.painter = painter;
        this.pendingRender = pendingRender;
        this.timeSeries = timeSeries;
        this.chartKey = chartKey;
        this.scale = scale;
        setName("ChartBitmapThread " + chartKey);
    }

    public ConidExchange getChartKey() {
        return chartKey;
    }

    public void cancel() {
        ChartPaintData render = pendingRender;
        if (render != null) {
            render.cancel();
        }
    }

    @Override
    public void run() {
        // The key is read before the try so the catch blocks and the final log can use it.
        TimeSeriesKey timeSeriesKey = timeSeries.getKey();
        try {
            int chartWidth = painter.getWidth();
            int chartHeight = painter.getHeight();
            // Nothing is painted for a non-positive size or a disposed renderer, and the finally
            // block still clears the fields.
            if (chartWidth <= 0 || chartHeight <= 0 || painter.isDisposed(chartKey)) {
                return;
            }

            ChartBitmapInfo lookAndFeel = painter.getLookAndFeel();
            // ARGB_8888 takes 4 bytes per pixel with alpha and RGB_565 takes 2 without it; a
            // 1000×600 chart needs 2.4 MB or 1.2 MB.
            Bitmap bitmap = Bitmap.createBitmap(chartWidth, chartHeight, lookAndFeel.useAlphaBitmap() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            if (!pendingRender.paint(canvas, chartWidth, chartHeight, lookAndFeel, scale)) {
                ChartPaintOutput output = pendingRender.getOutput();
                ChartPaintData paintData = new ChartPaintData(bitmap, output, null);
                painter.onBitmapReady(timeSeriesKey, paintData);
            }
        } catch (Exception e) {
            LogUtils.logErrorWithCause("Failed to show chart data", e);
            painter.showLoadingMessage(ChartAdapter.PROGRESS_TEXT, timeSeriesKey);
        } catch (OutOfMemoryError e) {
            LogUtils.logErrorWithCause("Failed to show chart data OutOfMemoryError", e);
            BaseUIUtil.releaseMemory();
            painter.showLoadingMessage(ResourceStrings.getString(StringIds.out_of_memory), timeSeriesKey);
        } finally {
            // to make it clean for GC
            painter = null;
            timeSeries = null;
            pendingRender = null;
        }

        LogUtils.logInfo("ChartBitmapThread finished: " + timeSeriesKey.getDescription());
    }

}
