/*
 * Contract between chart painting and the view that shows it: ChartBitmapThread reads size, look
 * and feel and disposed state, then delivers paint data or loading text.
 */
package cylerel.shared.chart;

import android.view.MotionEvent;

import chartdata.TimeSeriesKey;

import app.contract.ConidExchange;

public interface ChartRenderer {

    public int getHeight();

    public void onChartTouch(ChartTraderLine traderLine, MotionEvent event);

    public boolean isDisposed(ConidExchange chartKey);

    public int getWidth();

    public void showLoadingMessage(String message, TimeSeriesKey chartKey);

    public ChartBitmapInfo getLookAndFeel();

    public void onBitmapReady(TimeSeriesKey timeSeriesKey, ChartPaintData chartPainter);
}
