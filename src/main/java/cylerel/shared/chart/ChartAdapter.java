/*
 * Builds and drives the on-screen chart. The constructor inflates the mode's layout, places a
 * ChartView and ChartControls in the chart holder, and wires one toolbar callback object into the
 * view, the controls and an optional ChartToolbar. Size changes arrive through onSizeChanged,
 * which computes the drawable chart area and then asks the host to subscribe. Painting threads
 * read that size through the ChartRenderer methods and hand finished paint data back through
 * onBitmapReady, which re-posts to the constructing thread and swaps between the chart view and
 * the error controls. The static members manage persisted upgrade and toolbar hint flags: a
 * platform listener seeds the upgrade hint once on logoff, and closing the message advances the
 * flags. destroy marks the adapter disposed and drops the host, after which size changes are
 * ignored and renderers see isDisposed as true.
 */
package cylerel.shared.chart;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import chart.ChartType;
import chartdata.TimeSeriesKey;

import app.contract.ConidExchange;

import control.Control;
import control.ControlFlags;
import control.ControlListener;
import control.Record;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;

import java.util.List;

import resources.ColorIds2;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.TaggedLogger;

public class ChartAdapter implements ChartRenderer {
    /**
     * Default loading text, used when showLoadingMessage gets empty text and by ChartBitmapThread
     * when painting throws an exception.
     */
    public static final String PROGRESS_TEXT = ResourceStrings.getString(StringIds.chart_progress);
    public static final String NO_CHART_TEXT = ResourceStrings.getString(StringIds.chart_no_chart);


    public final ChartBitmapInfo lookAndFeel;

    public final ChartView chartView;
    public final ChartControls chartControls;
    public final ViewGroup container;

    public final ChartToolbar toolbar;

    /**
     * lastWidth and lastHeight hold the last accepted container size and let onSizeChanged drop
     * repeats. chartWidth and chartHeight are the area left for the chart after padding, toolbar
     * and message, and are what getWidth and getHeight report.
     */
    public int lastHeight;
    public int lastWidth;
    public int chartWidth;
    public int chartHeight;

    public final TaggedLogger logger;
    /**
     * Set only by destroy; isDisposed reports it whatever key is passed.
     */
    public boolean disposed;
    /**
     * Bound to the looper of the constructing thread. onBitmapReady posts here so results from
     * ChartBitmapThread reach the views on that thread.
     */
    public final Handler handler = new Handler();

    public final View progressView;

    /**
     * Set to null by destroy. The toolbar refresh and action callbacks, onRecordChanged,
     * onSizeChanged and onBitmapReady check it for null before use.
     */
    public ChartSubscription host;

    /**
     * Inflates the mode's layout without attaching it to parentView; the caller adds getRootView
     * to a parent, as ChartPanelHolder.attach does. The toolbar callbacks are created before the
     * toolbar and then handed to the chart view and the controls, so label taps, toolbar taps and
     * control clicks all reach the same host methods.
     */
    public ChartAdapter(final Activity activity, ViewGroup parentView, boolean portraitOnly,
            ChartSubscription host, ChartView.Mode mode, Record record) {

        this.host = host;
        container = (ViewGroup) LayoutInflater.from(activity).inflate(mode.getChartLayout(), parentView, false);
        lookAndFeel  = ChartBitmapInfo.create(activity);
        // The ChartView sits in its own wrapper layout, which is added to the chart holder before
        // the controls view.
        ViewGroup wrapper = new cylerel.shared.ui.ChartWrapperLayout(activity);
        chartView = new ChartView(activity, portraitOnly);
        chartView.mode(mode);
        chartView.setLookAndFeel(lookAndFeel);
        wrapper.addView(chartView);

        ViewGroup controlsWrapper = (ViewGroup) container.findViewById(ViewIds.chart_holder);
        controlsWrapper.setVisibility(View.VISIBLE);

        controlsWrapper.addView(wrapper);

        chartControls = new ChartControls(activity);
        chartControls.setLookAndFeel(lookAndFeel);
        controlsWrapper.addView(chartControls);

        ChartToolbarCallbacks toolbarCallbacks = new ChartToolbarCallbacks() {
            @Override
            public ChartType getChartSubscription() {
                return ChartAdapter.this.host.subscribeDefaultPeriod();
            }

            @Override
            public void onToolbarRefresh() {
                if (ChartAdapter.this.host != null) {
                    ChartAdapter.this.host.updateToDefaultPeriod();
                }
            }

            @Override
            public void onToolbarAction(String checked) {
                // "GEAR" matches the value LabelPainter.getLabelAt returns for the settings icon;
                // any other string is passed on to the host as a time period.
                if (checked.equals("GEAR")) {
                    showSettingsDialog();
                } else if (ChartAdapter.this.host != null) {
                    ChartAdapter.this.host.updateTimePeriod(checked);
                }
            }

            @Override
            public void showSettingsDialog() {
                activity.showDialog(40);
            }
        };

        // Without toolbar support the toolbar view is hidden and toolbar stays null, so
        // getToolbarHeight returns 0 and every toolbar update is skipped.
        if (mode.supportToolbar()) {
            ViewGroup dialogParent = (ViewGroup) activity.getWindow().getDecorView();
            // The toolbar receives pauseChart as a callback, and pauseChart forwards to the
            // overridable onPause hook.
            toolbar = new ChartToolbar(dialogParent, container, toolbarCallbacks, mode,
                    ChartAdapter.this::pauseChart, record, portraitOnly);
        } else {
            toolbar = null;
            container.findViewById(ViewIds.chart_toolbar).setVisibility(View.GONE);
        }
        
        chartView.labelListener(toolbarCallbacks);
        chartControls.setToolbarCallbacks(toolbarCallbacks);

        // The same upgrade_message view that showProgress fills; onSizeChanged subtracts its
        // height while it is not GONE.
        progressView = container.findViewById(ViewIds.upgrade_message);
        logger = new TaggedLogger("ChartAdapter");
    }

    /**
     * When hints are enabled, advances the persisted hint flags by one step. If the upgrade hint
     * is set, it is cleared and the toolbar hint is set to upgrade; otherwise a pending toolbar
     * hint is cleared. Example: upgrade hint on, called with true, gives upgrade hint off and
     * toolbar hint on; a second call then turns the toolbar hint off.
     */
    public static void applyUpgradeFlag(boolean upgrade) {
        if (ControlFlags.upgradeHintsEnabled()) {
            if (PersistentConfig.instance.showChartUpgradeHint()) {
                PersistentConfig.instance.showChartUpgradeHint(false);
                PersistentConfig.instance.showChartToolbarHint(upgrade);
            } else if (PersistentConfig.instance.showChartToolbarHint()) {
                PersistentConfig.instance.showChartToolbarHint(false);
            }
        }
    }

    /**
     * Registers the shared static listener. It reports itself as not one-shot, so it stays
     * registered until unregisterPlatformListener removes it.
     */
    public static void registerPlatformListener() {
        Control.getInstance().pinRequired().addListener( platformListener);
    }

    public static final ControlListener platformListener = new ControlListener() {
        @Override
        public boolean isOneShot() {
            return false;
        }

        @Override
        public void onChange(ControlFlags flags, boolean logoff) {
            if (logoff && ControlFlags.upgradeHintsEnabled()) {
                if (!PersistentConfig.instance.chartUpgradeHintInitialized()) {
                    boolean upgrade = BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE;
                    PersistentConfig.instance.showChartUpgradeHint(upgrade);
                    PersistentConfig.instance.chartUpgradeHintInitialized(true);
                }
            }
        }
    };

    public static void unregisterPlatformListener() {
        Control.getInstance().pinRequired().removeListener( platformListener);
    }

    /**
     * Empty lifecycle hook for subclasses.
     */
    public void onResume() {
    }

    /**
     * Empty hook; pauseChart calls it.
     */
    public void onPause() {
    }

    public void restoreChartState(Bundle state) {
        chartView.restoreState(state);
    }

    public void saveChartState(Bundle state) {
        chartView.saveState(state);
    }


    public void setChartClickListener(View.OnClickListener onClickListener) {
        chartControls.setOnClickListener(onClickListener);
        chartView.setOnClickListener(onClickListener);
    }

    /**
     * While the upgrade hint flag is set, shows the upgrade message. Otherwise it hides the
     * message and shows the toolbar hint if that flag is set. Nothing changes when hints are
     * disabled.
     */
    public void updateProgressVisibility(boolean upgradeUser) {
        if (ControlFlags.upgradeHintsEnabled()) {
            if (PersistentConfig.instance.showChartUpgradeHint()) {
                showProgress(upgradeUser);
            } else {
                container.findViewById(ViewIds.upgrade_message).setVisibility(View.GONE);
                if (PersistentConfig.instance.showChartToolbarHint()) {
                    showToolbarHint();
                }
            }
        }
    }

    /**
     * Empty hook that receives the hint anchor view from showToolbarHint.
     */
    public void onToolbarAttached(View v) {
    }

    /**
     * Fills the upgrade message from a pattern that contains "{0}". For upgrade users the
     * placeholder is removed; otherwise its three characters are covered by an ImageSpan holding
     * the tinted icon. The close button hides the message and advances the hint flags.
     */
    public final void showProgress(boolean upgrade) {
        final View progressLayout = container.findViewById(ViewIds.upgrade_message);
        progressLayout.setVisibility(View.VISIBLE);
        final TextView progressText = (TextView) container.findViewById(ViewIds.upgrade_message_text);
        // The icon is drawn as a square whose side equals the text size in pixels, so it is as
        // tall as the text.
        int size = (int) progressText.getTextSize();

        String pattern = ResourceStrings.getString(StringIds.chart_upgrade_message);
        int pos = pattern.indexOf("{0}");

        if (upgrade) {
            // Example: "Tap {0} to upgrade" becomes "Tap  to upgrade", and replacing the double
            // space gives "Tap to upgrade".
            progressText.setText(pattern.replace("{0}", "").replace("  ", " "));
        } else {
            // the "{0}" placeholder is replaced by an inline icon
            Drawable wrenchIcon = AppCompatResources.getDrawable(container.getContext(), ColorIds2.upgrade_message_icon);
            wrenchIcon.setBounds(0, 0, size, size);
            // Tinting with the current text color keeps the icon in the same color as the text in
            // either theme.
            DrawableCompat.setTint(wrenchIcon, progressText.getCurrentTextColor());


            Spannable progressSpan = new SpannableString(pattern);
            progressSpan.setSpan(new ImageSpan(wrenchIcon, ImageSpan.ALIGN_BASELINE), pos, pos + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setText(progressSpan);
        }

        // Closing calls hideProgressOnClick with the layout captured here.
        container.findViewById(ViewIds.upgrade_message_close).setOnClickListener(v -> hideProgressOnClick(progressLayout, v));
    }

    /**
     * Passes true, so if the upgrade hint was still set, closing the message switches the toolbar
     * hint on.
     */
    public static void hideProgressOnClick(View progressLayout, View view) {
        progressLayout.setVisibility(View.GONE);
        applyUpgradeFlag(true);
    }

    /**
     * Does nothing when the layout has no hint anchor.
     */
    public final void showToolbarHint() {
        View hintAnchor = container.findViewById(ViewIds.toolbar_hint_anchor);
        if (hintAnchor != null) {
            onToolbarAttached(hintAnchor);
        }
    }

    /**
     * Updates the toolbar first and then asks the host to refresh, so the refresh runs with the
     * new record already on the toolbar.
     */
    public void onRecordChanged(Record newRecord) {
        if (toolbar != null) {
            toolbar.setRecord(newRecord);
        }
        if (host != null) {
            host.refreshChart();
        }
    }

    /**
     * Accepts a new container size and derives the chart area. It returns early for 0×0, for a
     * repeat of the last accepted size, and after destroy. Example: height 800, bottom padding 10,
     * toolbar 60 and a visible message 100 give chartHeight 800−10−60−100 = 630, and chartWidth
     * equals width. The host is asked to subscribe only after the chart view is resized, so
     * painting reads the new size.
     */
    public void onSizeChanged(int width, int height) {
        if (width == 0 && height == 0) {
            return;
        }
        if (width == lastWidth && height == lastHeight) {
            return;
        }
        if (isDisposed(null)) {
            return;
        }
        lastHeight = height;
        lastWidth = width;

        // Only the container's height is set here; its width is left to the parent.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = height;
        container.setLayoutParams(params);

        int toolbarHeight = getToolbarHeight();
        // A height below the toolbar height is only logged. chartHeight can then be zero or
        // negative, and ChartBitmapThread paints nothing for a non-positive size.
        if (height < toolbarHeight) {
            getLogger().err("Chart height is set smaller then its toolbar's height.");
        }

        // The message counts while it is VISIBLE or INVISIBLE, because both still take up layout
        // space.
        int messageHeight = (progressView != null && progressView.getVisibility() != View.GONE) ? progressView.getHeight() : 0;

        chartWidth = width;
        chartHeight = lastHeight - container.getPaddingBottom() - toolbarHeight - messageHeight;

        params = chartView.getLayoutParams();
        params.width = chartWidth;
        params.height = chartHeight;
        chartView.setLayoutParams(params);


        if (host != null) {
            host.subscribeToChart();
        }
    }

    /**
     * Reports the computed chart area height, not the view's measured height.
     */
    @Override
    public int getHeight() {
        return chartHeight;
    }

    @Override
    public void onChartTouch(ChartTraderLine traderLine, MotionEvent e) {
    }

    @Override
    public boolean isDisposed(ConidExchange chartKey) {
        return disposed;
    }

    @Override
    public int getWidth() {
        return chartWidth;
    }


    /**
     * Turns a text into paint data and routes it through onBitmapReady like a finished chart.
     * Empty or null text falls back to PROGRESS_TEXT, and nothing happens before the chart has a
     * positive width. Exceptions are logged rather than thrown, so a painting thread that calls
     * this is not interrupted.
     */
    @Override
    public void showLoadingMessage(String msg, TimeSeriesKey chartKey) {
        try {
            if (!StringUtils.isNotEmpty(msg)) {
                msg = PROGRESS_TEXT;
            }

            if (chartWidth <= 0) {
                return;
            }

            onBitmapReady(chartKey, new ChartPaintData(msg));
        } catch (Exception e) {
            getLogger().err("Failed to show progress!", e);
        }
    }

    @Override
    public ChartBitmapInfo getLookAndFeel() {
        return lookAndFeel;
    }

    @Override
    public void onBitmapReady(TimeSeriesKey timeSeriesKey, ChartPaintData paintData) {
        if (timeSeriesKey == null) {
            String msg = "onBitmapReady ignored - TimeSeriesKey is null";
            getLogger().err(msg, new Exception("trace"));
            Analytics.log(Analytics.Event.EXCEPTION, new Exception("trace"), "mp18391: " + msg);
            return;
        }

        if (chartWidth == 0)  {
            // chart is not sized yet
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String errorText = paintData.getErrorText();
                boolean ibcfdBitmap = paintData.isIbcfd();
                boolean canPaint = paintData.canPaint();

                if (Control.isDebugMode()) {
                    getLogger().log("onBitmapReady().run() errorText=" + errorText + "; canPaint=" + canPaint+ "; " + timeSeriesKey);
                }

                // Chooses which of chartView and chartControls is visible at the end; exactly one
                // of them is shown.
                boolean switchToChart = false;
                if (!canPaint) {
                    // Paint data that cannot be painted is offered to the chart view as an error
                    // text first. If setErrorMessage returns true on a pan period, the chart stays
                    // shown; otherwise the error goes to chartControls together with the series
                    // list, and the toolbar is updated with it.
                    if (chartView.setErrorMessage(errorText) && timeSeriesKey.getPeriod().isPan()) {
                        // error applied to a panned chart: keep the chart shown
                        switchToChart = true;
                    } else {
                        // These checks are needed because fetchChartDataList calls host without
                        // checking it.
                        if (host == null || !host.isSubscribed() || host.getParams() == null) {
                            getLogger().err("NO chartSubscription when processing error. errorText=" + errorText);
                        } else {
                            List chartDataList = fetchChartDataList(timeSeriesKey);
                            String contractSymbol = timeSeriesKey.getSymbol();
                            chartControls.showError(errorText, chartWidth, chartHeight, chartDataList, contractSymbol);
                            if (toolbar != null) {
                                toolbar.update(errorText, ibcfdBitmap, chartDataList, timeSeriesKey.getSecondaryKey() != null, contractSymbol, timeSeriesKey.getChartOptions());
                            }
                        }
                    }
                } else {
                    // The toolbar is cleared of errors only when host and its params exist, but
                    // the paint data reaches the chart view in every case.
                    if (host == null) {
                        getLogger().err("NO chartSubscription when chart is done (could be painted).");
                    } else if (host.getParams() == null) {
                        getLogger().err("NO chartSubscription's params when chart is done (could be painted).");
                    } else if (toolbar != null) {
                        List chartDataList = fetchChartDataList(timeSeriesKey);
                        toolbar.update(null, ibcfdBitmap, chartDataList, timeSeriesKey.getSecondaryKey() != null, timeSeriesKey.getSymbol(), timeSeriesKey.getChartOptions());
                    }
                    chartView.setChartPaintData(paintData);
                    switchToChart = true;
                }
                BaseUIUtil.setVisible(chartView, switchToChart);
                BaseUIUtil.setVisible(chartControls, !switchToChart);
            }
        });
    }

    public View getRootView() {
        return container;
    }

    public ChartSubscription getHost() {
        return host;
    }

    public ChartView getChart() {
        return chartView;
    }

    /**
     * Callers must make sure host is non-null.
     */
    private List fetchChartDataList(TimeSeriesKey timeSeriesKey) {
        return host.getTimeSeriesList(timeSeriesKey);
    }

    /**
     * disposed is set before host is cleared. From then on onSizeChanged returns early, and a
     * ChartBitmapThread that checks isDisposed paints nothing. The container is hidden, not
     * removed from its parent.
     */
    public void destroy() {
        container.setVisibility(View.GONE);
        disposed = true;
        chartView.destroy();
        host = null;
    }

    /**
     * 0 when the mode has no toolbar.
     */
    public int getToolbarHeight() {
        return toolbar != null ? toolbar.getToolbarHeight() : 0;
    }

    public final void pauseChart() {
        onPause();
    }

    public TaggedLogger getLogger() {
        return logger;
    }
}
