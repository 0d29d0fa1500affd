/*
 * Drives a chart for one subscribed contract record. It builds a TimeSeriesKey from the record's
 * chart settings and the persisted chart preferences, asks the TimeSeriesManager for data, turns
 * the data into ChartPaintData and hands it to a ChartRenderer delegate supplied by the bound
 * activity or frame. Requests are posted to the AppExecutor, and so are the data, errors and
 * messages that come back through the inner TimeSeriesDataProcessor; each result is dropped unless
 * its key still equals the processor's current key. Order rows from an attached OrderHolder are
 * copied into a volatile snapshot and merged into the ChartModel before a repaint. A nested waiter
 * holds a callback until study configuration has loaded, and shows a progress state if a short
 * timer runs out first.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import account.Account;
import app.contract.ConidExchange;
import control.Control;
import control.ContractInfo;
import control.ControlFlags;
import control.OrderSide;
import control.PriceRules;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.app.AppExecutor;
import cylerel.shared.chart.ChartBitmapInfo;
import cylerel.shared.chart.ChartBitmapThread;
import cylerel.shared.chart.ChartCache;
import cylerel.shared.chart.ChartConfigMapper;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartPaintOutput;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;

import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesListener;
import history.TimeSeriesManager;
import history.TimeSeriesPan;

import model.OrderRowList;

import orderlist.AbstractOrderPanel;
import orderlist.OrderHolder;

import resources.DimenResIds;
import res.StringIds;

import strings.ResourceStrings;

import com.connection.connect.ConnectionListener;

import util.StringUtils;

import utils.LogUtils;
import utils.OrdersSnapshot;

import chart.ChartContext;
import chart.ChartSettings;
import chart.ChartType;
import chart.StudyConfig;
import chartdata.TimeSeriesKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChartSubscription extends SubscriptionHandler implements ChartRenderer {
    /**
     * Text shown in place of a chart when a request returns no bars; loadChart, onChartData and
     * the same-key branch of submitChartRequest all fall back to it.
     */
    public static final String title = ResourceStrings.getString(StringIds.no_chart_data);
    public static boolean chartDebug = false;
    /**
     * Static switch read by loadChart: when true, paint data is rendered on a new
     * ChartBitmapThread; when false, it is passed straight to onBitmapReady. It applies to every
     * instance at once.
     */
    public static boolean useBitmapThread = false;
    public final LifecycleDelegatingActivity parent;
    public final boolean fullScreen;
    /**
     * Starts from the resource dimension and is re-read from the bound activity's resources in
     * bindActivity; it feeds the request size and the bitmap thread.
     */
    public int chartMargin = (int) ResourceStrings.getDimension(DimenResIds.chart_margin);
    /**
     * Renderer that receives every paint result and reports the drawable size. It is null until a
     * frame or activity is bound and again after resetChartState; while it is null getWidth and
     * getHeight return 0 and isDisposed returns true.
     */
    public ChartRenderer chartDelegate;

    /**
     * Registered as the TimeSeriesManager listener, and holds the key that every posted result is
     * checked against.
     */
    public final TimeSeriesDataProcessor dataProcessor = new TimeSeriesDataProcessor();

    public final ChartModel chartModel;

    /**
     * Message shown instead of a chart: the loading text while a request runs, the no-data title,
     * or an error message; onChartData clears it when data arrives.
     */
    public String lastTitle;

    /**
     * Height the chart was last rendered for; the same-key branch of submitChartRequest compares
     * it with the delegate's height to decide whether to re-render.
     */
    public int chartHeight;

    /**
     * Width counterpart of chartHeight. resetChartState zeroes both, so the next same-key request
     * re-renders as soon as a delegate reports a non-zero size.
     */
    public int chartWidth;
    public OrderHolder ordersModel;
    /**
     * Written by the orders listener and read by syncWithOrdersModel2 on the executor; volatile so
     * the reader sees the latest snapshot reference.
     */
    public volatile OrdersSnapshot ordersCopy;
    /**
     * Latest data for the current key; null while a new key is loading, after a terminal error and
     * after resetChart.
     */
    public TimeSeriesData chartData;
    public StudyConfigWaiter studyWaiter;
    /**
     * Set only when onSubscribeRequest started an unloaded orders panel; resetChart stops that
     * panel and clears the flag, so a panel loaded elsewhere is left running.
     */
    public boolean wasStopped;
    public ChartBitmapThread bitmapThread;
    /**
     * Only stored and returned by this class.
     */
    public Bundle viewState = new Bundle();
    /**
     * Added to the ChartModel in bindActivity and removed in resetChartState.
     */
    public final ChartModel.TouchListener touchListener;
    /**
     * Kept so that cancelOrdersListener can remove the exact listener instance from the orders
     * model.
     */
    public Runnable ordersListener;

    public static Control getControl() {
        return Control.getInstance();
    }

    public ChartSubscription(LifecycleDelegatingActivity parent, boolean fullScreen, ChartView.Mode mode) {
        this(parent, fullScreen, new ChartModel(mode));
    }

    /**
     * Both constructors end up here; the ChartModel must be assigned before refreshFullScreenState
     * runs, since that reads the model's mode.
     */
    public ChartSubscription(LifecycleDelegatingActivity parent, boolean fullScreen, ChartModel model) {
        this.parent = parent;
        this.fullScreen = fullScreen;
        // On a touch the chart is rebuilt from the current data; afterwards the touch is forwarded
        // only for a trader line that has a side other than NONE or carries an order.
        touchListener = new ChartModel.TouchListener() {
            @Override
            public void onChartTouch(ChartTraderLine trader, MotionEvent event) {
                // Reads the field once so that loadChart works on a single reference even if
                // chartData is replaced meanwhile.
                TimeSeriesData oldData = chartData;
                loadChart(oldData);
                if (trader != null && chartDelegate != null && (trader.getSide() != OrderSide.NONE || trader.getOrder() != null)) {
                    chartDelegate.onChartTouch(trader, event);
                }
            }
        };
        chartModel = model;
        // Runs setFullScreen during construction; the orders sync it posts finds no chart data
        // yet, so it logs the missing price rule and returns.
        refreshFullScreenState();
    }

    /**
     * Merges the order snapshot into the ChartModel. It needs price rules, which come from
     * chartData's settings (so no data means no sync), and an attached orders model; the buy and
     * sell colours also come from chartData.
     */
    public final void syncWithOrdersModel2() {
        // Reads the volatile field once, so that the null check and the sync below use the same
        // snapshot.
        final OrdersSnapshot orders = ordersCopy;
        final PriceRules rule = getPriceRule();
        if (rule == null) {
            getStateHandle().warning(".syncWithOrdersModel() no priceRule - ignore");
            return;
        }
        if (ordersModel == null) {
            getStateHandle().warning(".syncWithOrdersModel() no ordersModel ignore");
            return;
        }
        if (orders != null) {
            chartModel.syncOrders(orders, rule, chartData.getBuyColor(), chartData.getSellColor());
        } else {
            getStateHandle().warning(".syncWithOrdersModel() no ordersCopy - ignore");
        }
    }

    /**
     * Returns the price rules of the current data's chart settings, or null while no data is
     * loaded.
     */
    public PriceRules getPriceRule() {
        ChartContext chart = chartData;
        if (chart != null) {
            return chart.getSettings().getPriceRules();
        } else {
            return null;
        }
    }

    /**
     * Removes the listener from the current orders model. The ordersListener field keeps its
     * reference, and ordersModel itself is not cleared.
     */
    public final void cancelOrdersListener() {
        if (ordersListener != null && ordersModel != null) {
            ordersModel.removeListener(ordersListener);
        }
    }

    /**
     * Creates a new waiter only when none exists yet or when the previous one has ready or done
     * set. While a wait is still in progress both flags are false, so the call is ignored and this
     * callback never runs.
     */
    public void waitForStudies(final Runnable callback) {
        if (studyWaiter == null || studyWaiter.isBusy()) {
            studyWaiter = new StudyConfigWaiter();
            studyWaiter.waitForStudyConfig(new Runnable() {
                @Override
                public void run() {
                    // Stores the loaded study configs in persistent config and clears ChartCache
                    // before the callback runs, so charts built afterwards use the new studies.
                    PersistentConfig.instance.setChartStudyConfig(StudyConfig.STUDY_CONFIG);
                    PersistentConfig.instance.setChartStudyGroupConfig(StudyConfig.STUDY_GROUP_CONFIG);
                    ChartCache.clear();
                    callback.run();
                }
            });
        }
    }

    /** The chart shows the record: the handler subscribes with its key (once active). */
    public void setRecord(ConidExchange key, Record record) {
        subscribe(key, record);
    }

    /**
     * Acts only on a thread that is still alive: it cancels the thread, interrupts it, and drops
     * the reference. A thread that has already finished stays referenced.
     */
    public final void stopBitmapThread() {
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.cancel();
            bitmapThread.interrupt();
            bitmapThread = null;
        }
    }

    /**
     * The orders sync is posted to the AppExecutor rather than run here, so it runs with the
     * executor's other chart work.
     */
    public void setFullScreen(boolean fullScreen) {
        chartModel.setFullScreen(fullScreen);
        AppExecutor.getInstance().post(this::scheduleOrdersSync);
    }

    public Bundle getViewState() {
        return viewState;
    }

    public void setViewState(Bundle state) {
        viewState = state;
    }

    /**
     * Sends lastTitle as a text-only paint for the given key. A null key is skipped silently,
     * while missing params log a warning.
     */
    public final void notifyDelegateWithFlag(TimeSeriesKey key, boolean beingHandled) {
        if (getParams() != null) {
            if (key != null)
                sendDelegateChart(key, lastTitle, beingHandled);
        } else {
            getStateHandle().warning(".notifyDelegateMessage ignored null params");
        }
    }

    public final void notifyDelegateDefault() {
        notifyDelegateAllFlag(false);
    }

    /**
     * Uses the key rebuilt from the current record and preferences, not the processor's current
     * key.
     */
    public final void notifyDelegateAllFlag(boolean beingHandled) {
        notifyDelegateWithFlag(getTimeSeriesKey(), beingHandled);
    }

    /**
     * When asked, persists the period first. The rest runs on the AppExecutor and picks one of
     * three paths: a pan resubscribes at once; an unchanged key and request only re-renders when
     * the size or chart type changed; anything else starts a fresh load with a loading message.
     */
    public void submitChartRequest(final TimeSeriesKey tsKey, boolean saveSubscription) {
        ConidExchange conExch = tsKey.getConidExchange();
        // A null ConidExchange passes this check; only an unset one stops the request.
        if (conExch != null && conExch.isUnset()) {
            return;
        }
        if (saveSubscription) {
            saveSubscription(tsKey);
        }
        AppExecutor appExecutor = AppExecutor.getInstance();
        if (appExecutor != null) {
            appExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, so the parent is checked again here instead of at
                    // submit time.
                    if (parent.isDestroyed()) {
                        getStateHandle().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
                        return;
                    }
                    // Delegate size, 0 when no delegate is bound.
                    int w = getWidth();
                    int h = getHeight();
                    if (Control.isDebugMode()) {
                        LogUtils.logWithFlag("Subscribe to chart:", true);
                    }
                    // Key of the chart currently shown, read before the request is handled and
                    // compared against the new key below.
                    TimeSeriesKey current = dataProcessor.getCurrentKey();

                    final TimeSeriesManager tm = getControl().getTimeSeriesManager();
                    // Runs for every request that gets this far. Its result must be true, together
                    // with equal keys, for the re-render-only branch.
                    boolean requestIsSame = tm.subscribeIfNeeded(tsKey, getRequestSize(tsKey), SourceWidget.QUOTE_DETAILS);

                    // A pan resubscribes directly and leaves the processor key, chartData and
                    // lastTitle as they are.
                    if (tsKey.getPan().isPan()) {
                        subscribe();
                    } else if (StringUtils.equalKeys(tsKey, current) && requestIsSame) {
                        if (Control.isDebugMode()) {
                            LogUtils.logWithFlag("Chart keys are equal:" + tsKey.describeKey(), true);
                        }
                        if (chartDelegate != null) {
                            // Re-renders only when there is something to show and the width, the
                            // height or the chart type differs. For example, a view going from
                            // 800x400 to 400x800 with the same key takes this path and no new data
                            // is requested.
                            if ((chartData != null || lastTitle != null) && (chartHeight != h || chartWidth != w || (tsKey.getChartType() != current.getChartType()))) {
                                dataProcessor.setKey(tsKey, fullScreen);
                                if (Control.isDebugMode()) {
                                    if (chartWidth != w) {
                                        LogUtils.logWithFlag("Chart width changed form:" + chartWidth + " to:" + w, true);
                                    } else if (chartHeight != h) {
                                        LogUtils.logWithFlag("Chart height changed form:" + chartHeight + " to:" + h, true);
                                    } else {
                                        LogUtils.logWithFlag("Chart bitmap is empty", true);
                                    }
                                }
                                // Stops any running render before the sizes are updated and a new
                                // render starts.
                                stopBitmapThread();
                                chartWidth = w;
                                chartHeight = h;
                                if (chartData != null) {
                                    // Bars plus a positive size lead to a render; otherwise,
                                    // including while the delegate reports 0x0, the no-data title
                                    // is used.
                                    if (chartData.size() > 0 && chartWidth > 0 && chartHeight > 0) {
                                        loadChart(chartData);
                                    } else {
                                        lastTitle = title;
                                    }
                                }
                                if (lastTitle != null) {
                                    notifyDelegateDefault();
                                }
                            }
                        } else if (Control.isDebugMode()) {
                            LogUtils.logWithFlag("Delegate is null", true);
                        }
                    } else {
                        if (Control.isDebugMode()) {
                            LogUtils.logWithFlag("New chart data requested for period:" + tsKey.describeKey(), true);
                        }
                        // The processor key changes first, so late results for the previous key
                        // fail the key checks. chartData is cleared and the loading text goes out
                        // with beingHandled set to true before the subscription is made.
                        dataProcessor.setKey(tsKey, fullScreen);
                        stopBitmapThread();
                        lastTitle = ResourceStrings.getFormattedString(StringIds.chart_loading, tsKey.getDisplayName());
                        chartData = null;
                        notifyDelegateAllFlag(true);
                        subscribe();
                    }
                }

                // Resets firstLoad so that the first data for this request refreshes the model's
                // orders once, then registers dataProcessor as the listener.
                private void subscribe() {
                    dataProcessor.resetFirstLoad();

                    TimeSeriesManager tm = getControl().getTimeSeriesManager();
                    tm.subscribe(tsKey, getRequestSize(tsKey), SourceWidget.QUOTE_DETAILS, dataProcessor);
                }

                // The request size is derived from the parent activity, the chart margin and the
                // key.
                private int getRequestSize(TimeSeriesKey tsKey) {
                    return ChartPaintOutput.getRequestSize(parent.getActivity(), chartMargin, tsKey);
                }
            });
        } else {
            getStateHandle().err(".subscribeToChart ignored. worker is null");
        }
    }

    /**
     * Swaps the chart type (LINE becomes BAR, and any other type becomes LINE), adapts the period
     * for bars, persists the result and submits it. Returns the new type, or null when no key can
     * be built.
     */
    public ChartType subscribeDefaultPeriod() {
        TimeSeriesKey tsKey = getTimeSeriesKey();
        if (tsKey != null) {
            ChartType chartType = tsKey.getChartType() == ChartType.LINE ? ChartType.BAR : ChartType.LINE;
            // getTimeSeriesKey returned non-null, which requires params to be present, so this
            // cast has a record to work on.
            ContractInfo record = (Record) getParams();
            final String shortSymbol = record.getSymbol();
            ChartSettings cs = record.getChartSettings();
            String key = cs.getKeyFor(shortSymbol);
            String newTimePeriod = tsKey.getTimePeriod();

            if (chartType == ChartType.BAR) { //bar
                // An unsupported period is replaced with the nearest supported bar size;
                // findNearestSize throws IllegalArgumentException if the symbol lists no bar
                // sizes.
                if (!cs.isSupported(shortSymbol, newTimePeriod)) {
                    String nearest = findNearestSize(newTimePeriod, cs.getBarSizesFor(shortSymbol));
                    if (!StringUtils.isEmpty(nearest)) {
                        LogUtils.logWithFlag("bar chart does not support selected line timePeriod=" + newTimePeriod + "; switching to nearest supported " + nearest, true);
                        newTimePeriod = nearest;
                    }
                }
            }

            // Volume options are included only when the mode wants volume for the new chart type.
            tsKey = tsKey.withChartType(chartType, newTimePeriod, key, chartModel.getMode().wantVolume(chartType) ? cs.getVolumeOptions().toArray() : null);

            submitChartRequest(tsKey, true);
            return chartType;
        }
        return null;
    }

    /**
     * Clears the state tied to a bound view. Zeroing the sizes makes the next same-key request
     * re-render for whatever delegate binds next.
     */
    public final void resetChartState() {
        chartModel.removeTouchListener(touchListener);
        chartDelegate = null;
        chartWidth = 0;
        chartHeight = 0;
    }


    public final void unsubscribeChart() {
        chartModel.unsubscribe();
    }

    public void refreshChart() {
        loadChart(chartData);
    }

    /**
     * Runs only with a selected account; the symbol and description are read only for the debug
     * log.
     */
    public final void requestAlerts() {
        Account account = getControl().getSelectedAccount();
        if (account != null) {
            String shortSymbol = ((Record) getParams()).getShortSymbol();
            String contractDescription1 = ((Record) getParams()).getDescription();
            if (ChartModel.isChartDebugEnabled())
                LogUtils.logDebug("requestAlerts  shortSymbol=" + shortSymbol
                        + "; contractDescription1=" + contractDescription1 + " ...");
            chartModel.requestAlertsFor(account);
        }
    }

    /**
     * Time period and bar size are stored as alternatives, since setting one clears the other. If
     * a key carries both, the bar size wins because it is written last and clears the period. The
     * chart type code is saved in every case.
     */
    public void saveSubscription(TimeSeriesKey tsKey) {
        String timePeriod = tsKey.getTimePeriod();
        if (StringUtils.isNotEmpty(timePeriod)) {
            PersistentConfig.instance.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
            PersistentConfig.instance.setChartPeriod(timePeriod);
            PersistentConfig.instance.setChartBarSize(null);
        }
        String barSize = tsKey.getBarSize();
        if (StringUtils.isNotEmpty(barSize)) {
            PersistentConfig.instance.setChartBarSize(barSize);
            PersistentConfig.instance.setChartPeriod(null);
        }

        PersistentConfig.instance.setChartType(tsKey.getChartType().getCode());
    }

    /**
     * Builds paint data from the data using the processor's current key for the volume choice and
     * the chart type. Nothing happens if that key or the data is null.
     */
    public final void loadChart(TimeSeriesData data) {

        TimeSeriesKey olddKey = dataProcessor.getCurrentKey();

        if (olddKey != null && data != null) {
            final ChartPaintData out;
            final String[] volumes = olddKey.getVolumes();
            // Volume is drawn when the key carries at least one volume option.
            boolean shouldWantVolume = volumes != null && volumes.length > 0;

            // Normalizes the data in place before its size is checked.
            data.normalize();

            if (data.size() > 0) {
                Record record = (Record) getParams();
                ChartPaintOutput source = new ChartPaintOutput(data, shouldWantVolume, olddKey.getChartType(), false, chartModel, record);
                out = new ChartPaintData.FromOutput(source, shouldWantVolume, fullScreen, true, chartModel.getMode());
                // Marks the paint as a snapshot when the request status is SNAPSHOT.
                out.setSnapshot(data.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
            } else {
                // Zero bars produce a text-only paint carrying the no-data title.
                lastTitle = title;
                out = new ChartPaintData(lastTitle);
            }
            // With the bitmap thread off, the result still goes through onBitmapReady, so both
            // paths deliver on the AppExecutor and apply the same key check.
            if (ChartSubscription.useBitmapThread) {
                bitmapThread = new ChartBitmapThread(this, data, (ConidExchange) getKey(), out, chartMargin);
                bitmapThread.start();
                if (Control.isDebugMode()) {
                    LogUtils.logWithFlag("Bitmap thread started:" + olddKey.getConidExchange() + " " + data.describe(), true);
                }
            } else {
                // Passes the data's own key, so onBitmapReady compares it with the processor's key
                // before anything is shown.
                onBitmapReady(data.getKey(), out);
                if (Control.isDebugMode()) {
                    LogUtils.logWithFlag("Will use realtime chart painting:" + olddKey.getConidExchange() + " " + data.describe(), true);
                }
            }
        }
    }

    /**
     * Posts the teardown so it is ordered after pending chart work: the listener is removed and
     * the key cleared, so later results are dropped. chartModel.unsubscribe, by contrast, runs
     * immediately on the calling thread, before the posted teardown.
     */
    public void resetChart(ConidExchange exchange) {

        AppExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                stopBitmapThread();
                getControl().getTimeSeriesManager().removeListener(dataProcessor);
                dataProcessor.setKey(null, fullScreen);
                lastTitle = null;
                chartData = null;
            }
        });

        unsubscribeChart();

        if (wasStopped) {
            AbstractOrderPanel orders = ordersModel;
            if (orders != null && orders.isLoaded()) {
                ordersModel.onStop();
                wasStopped = false;
            }
        }

    }

    @Override
    public void onBitmapReady(TimeSeriesKey key, ChartPaintData out) {
        AppExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                TimeSeriesKey current = dataProcessor.getCurrentKey();
                if (StringUtils.equalKeys(key, current)) {
                    lastTitle = out.getTitle();
                    dispatchChart(out);
                }
            }
        });
    }

    @Override
    public void showLoadingMessage(final String aMessage, final TimeSeriesKey key) {
        AppExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                TimeSeriesKey current = dataProcessor.getCurrentKey();
                if (StringUtils.equalKeys(key, current)) {
                    lastTitle = aMessage;
                    notifyDelegateDefault();
                }
            }
        });
    }

    public ChartModel getChartView() {
        return chartModel;
    }

    @Override
    public ChartBitmapInfo getLookAndFeel() {
        ChartRenderer delegate = chartDelegate;
        return delegate != null ? delegate.getLookAndFeel() : ChartBitmapInfo.DEFAULT;
    }

    /**
     * Reads the delegate field once, so the null check and the call use the same reference; the
     * key passed on is the processor's current key.
     */
    public final void dispatchChart(final ChartPaintData out) {
        ChartRenderer delegate = chartDelegate;
        if (delegate != null) {
            delegate.onBitmapReady(dataProcessor.getCurrentKey(), out);
        }
    }

    /**
     * Wraps a title in a text-only ChartPaintData and sends it under the given key.
     */
    public final void sendDelegateChart(TimeSeriesKey key, String title, boolean beingHandled) {
        ChartRenderer delegate = chartDelegate;
        if (delegate != null) {
            final ChartPaintData out = new ChartPaintData(title, beingHandled);
            delegate.onBitmapReady(key, out);
        }
    }

    public List getTimeSeriesList(TimeSeriesKey key) {
        return ((Record) getParams()).getSeriesFor(key);
    }

    /**
     * When pinRequired is enabled, full screen follows the live-orders setting or turns on for the
     * exit-strategy and post-trade modes; otherwise it is always off.
     */
    public final void refreshFullScreenState() {
        boolean isLevel2 = getControl().pinRequired().isEnabled();
        if (isLevel2) {
            ChartView.Mode mode = chartModel.getMode();
            boolean shouldBeVisible =
                    mode == ChartView.Mode.exitStrategy
                            || mode == ChartView.Mode.exitStrategyNoParabola
                            || mode == ChartView.Mode.postTradeExperience;
            setFullScreen(PersistentConfig.instance.isShowLiveOrders() || shouldBeVisible);
        } else {
            setFullScreen (false);
        }
    }

    @Override
    public int getWidth() {
        ChartRenderer delegate = chartDelegate;
        return delegate != null ? delegate.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        ChartRenderer delegate = chartDelegate;
        return delegate != null ? delegate.getHeight() : 0;
    }

    @Override
    public boolean isDisposed(ConidExchange conid) {
        return chartDelegate == null || chartDelegate.isDisposed(conid);
    }

    @Override
    public void onChartTouch(ChartTraderLine order, MotionEvent event) {

    }

    /**
     * Refreshes the margin, touch listener and full-screen state for the activity. It subscribes
     * at once only for a ChartActivity whose subscribeInBind returns true.
     */
    public final void bindActivity(Activity activity) {
        if (activity != null) {
            chartMargin = (int) activity.getResources().getDimension(DimenResIds.chart_margin);
            chartModel.addTouchListener(touchListener);
            refreshFullScreenState();
            if (activity instanceof ChartActivity && ((ChartActivity) activity).subscribeInBind()) {
                subscribeToChart();
            }
        } else {
            getStateHandle().err(".bindInt: activity is null");
        }
    }

    /**
     * Listener for time series results. key and fullScreen are volatile because setKey is also
     * called outside the executor, for example by reloadChart.
     */
    public class TimeSeriesDataProcessor implements TimeSeriesListener {
        public volatile TimeSeriesKey key;
        public volatile boolean fullScreen;
        /**
         * True until the first data after a subscribe has refreshed the model's orders.
         */
        public boolean firstLoad = true;


        @Override
        public void onChartData(final TimeSeriesKey newKey, final TimeSeriesData data) {
            AppExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.equalKeys(key, newKey)) {
                        chartData = data;
                        if (chartData != null) {
                            if (ChartModel.isChartDebugEnabled())
                                LogUtils.logDebug("got chart data, " + (ordersCopy == null ? "ordersCopy==null" : ("orders num=" + ordersCopy.size())));
                            if (ordersModel != null) {
                                syncWithOrdersModel2();
                            }
                            if (firstLoad) {
                                chartModel.refreshOrders();
                                firstLoad = false;
                            }
                        }
                        lastTitle = null;
                        if (chartDelegate != null) {
                            stopBitmapThread();
                            int dataSize = chartData != null ? chartData.size() : 0;
                            LogUtils.logDebug("got " + dataSize + " chart bars");
                            if (dataSize > 0) {
                                loadChart(chartData);
                            } else {
                                // showLoadingMessage posts again, so the no-data title reaches the
                                // delegate one executor turn later.
                                showLoadingMessage(title, newKey);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTimeSeriesError(final TimeSeriesKey requestKey, final TimeSeriesKey newKey, final String aMessage) {
            AppExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.equalKeys(key, requestKey)) {
                        if (newKey == null) {
                            chartData = null;
                            lastTitle = aMessage;
                            notifyDelegateWithFlag(key, false);
                        } else {
                            notifyDelegateMessage(newKey, aMessage);
                        }
                    }
                }
            });
        }

        public TimeSeriesKey getCurrentKey() {
            return key;
        }

        public void setKey(TimeSeriesKey key, boolean fullScreen) {
            this.key = key;
            this.fullScreen = fullScreen;
        }

        public void resetFirstLoad() {
            firstLoad = true;
        }


        /**
         * Consistent with equals: combines fullScreen (31 or 0) with the key's hash; for example
         * fullScreen true with a null key gives 31.
         */
        @Override
        public int hashCode() {
            int result;
            result = (fullScreen ? 31 : 0);
            result += key != null ? key.hashCode() : 0;
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSeriesDataProcessor that = (TimeSeriesDataProcessor) o;

            return !(!StringUtils.equalKeys(key, that.key)
                    || fullScreen != that.fullScreen);
        }

        @Override
        public String toString() {
            return "TimeSeriesDataProcessor[" +
                    "#" + System.identityHashCode(TimeSeriesDataProcessor.this) + " " + hashCode() +
                    "; fullScreen=" + fullScreen +
                    "; m_key=" + key +
                    ']';
        }
    }

    /**
     * Holds a callback until study config has loaded. ready is set when the progress state runs
     * readyRunnable, and then a later load skips the callback; done is set after the callback runs
     * or after a disconnect.
     */
    public class StudyConfigWaiter {
        public boolean ready;
        public boolean done;
        public LoadingHourglassState loadingState;
        public TimerState timerState;
        public Runnable readyRunnable = new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        };

        /**
         * Clears the timer state at once, while removal of the progress state is posted to the
         * executor, after which the parent rechecks its states.
         */
        public void cancel() {
            if (timerState != null) {
                timerState.clearCurrentState();
                timerState = null;
            }
            AppExecutor.getInstance().post(cancelRunnable);
        }

        public final Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadingState != null) {
                    loadingState.clearCurrentState();
                    loadingState = null;
                    parent.scheduleCheckStates();
                }
            }
        };

        /**
         * Returns true once the wait has finished or been cancelled, which is when waitForStudies
         * starts a fresh waiter.
         */
        public boolean isBusy() {
            return ready || done;
        }

        /**
         * With the config already loaded, the callback runs at once on the calling thread.
         * Otherwise it waits for whenLoaded, watches for a disconnect, and starts a timer that
         * shows the progress state if the load takes longer.
         */
        public void waitForStudyConfig(final Runnable callback) {
            if (StudyConfig.isLoaded()) {
                callback.run();
                done = true;
            } else {
                final ConnectionListener listener = new ConnectionListener() {
                    @Override
                    public void onConnectionStateChanged() {
                        // The listener removes itself at the first connection change, so only that
                        // change is checked for a disconnect.
                        Control.getInstance().removeConnectionListener(this);
                        if (!Control.getInstance().isSocketConnected()) {
                            getStateHandle().err("Disconnected while waiting Studies config. cancel and dismiss");
                            cancel();
                            done = true;
                        }
                    }
                };
                Control.getInstance().addConnectionListener(listener);
                timerState = new TimerState(parent) {
                    @Override
                    public void onTimeout() {
                        loadingState = new LoadingHourglassState(parent, true, readyRunnable);
                        loadingState.startLoading();
                    }

                    @Override
                    public String toString() {
                        return "ChartSubscription.TimerState";
                    }
                };
                timerState.runNow();
                // On load: the connection watch and the timer or progress state are removed, and
                // the callback runs unless the user cancelled; done is set either way.
                StudyConfig.whenLoaded(new Runnable() {
                    @Override
                    public void run() {
                        Control.getInstance().removeConnectionListener(listener);
                        cancel();
                        if (ready) {
                            getStateHandle().warning("got StudyConfig but request already canceled");
                        } else {
                            callback.run();
                        }
                        done = true;
                    }
                });
            }
        }
    }

    /**
     * State that calls onTimeout after 300 ms unless clearCurrentState runs first. The timeout
     * runs on the Timer's own thread.
     */
    public abstract class TimerState extends StatefulSubscriptionActivity.ActivityState {
        public Timer timer;

        public TimerState(StatefulSubscriptionActivity parent) {
            parent.super();
        }

        @Override
        public void onRun() {
            final TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Locks the same monitor as clearCurrentState, so the timeout fires only if
                    // the timer has not been cleared.
                    synchronized (TimerState.this) {
                        if (timer != null) {
                            onTimeout();
                        }
                    }
                }
            };
            // Each run creates a new named Timer thread and schedules a single task.
            timer = new Timer("TimerState");
            timer.schedule(tt, 300L);
        }

        public abstract void onTimeout();

        @Override
        public void onStop() {
        }

        @Override
        public void onShow() {
        }

        @Override
        public boolean clearCurrentState() {
            // Cancelling and nulling under the lock means a task already waiting on the lock sees
            // a null timer and skips onTimeout.
            synchronized (this) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
            return super.clearCurrentState();
        }

        public void runNow() {
            startAction();
        }
    }

    /**
     * Returns the size whose length in minutes is closest to the target. A single entry is
     * returned without parsing, and an empty list throws. An unparsable target counts as 0, which
     * selects the shortest size. For example, target 2h is 120 minutes; against 1h, 4h and 1d (60,
     * 240, 1440) the differences are 60, 120 and 1320, so 1h is returned.
     */
    public static String findNearestSize(String targetTimePeriod, List<String> sizes) {
        if (sizes.size() == 1) {
            return sizes.get(0);
        }
        if (sizes.size() == 0) {
            throw new IllegalArgumentException("No allowed sizes for bar chart");
        }
        Integer refValue = parseTimePeriodMinutes(targetTimePeriod);
        if (refValue == null) {
            refValue = 0;
        }
        Map<Integer, String> m = new HashMap<Integer, String>();
        for (String tp : sizes) {
            // Sizes are lowercased only for parsing, and the original spelling is returned. Sizes
            // that parse to the same minutes keep the later entry, and sizes that do not parse are
            // skipped.
            Integer timePeriodMinutes = parseTimePeriodMinutes(tp.toLowerCase());
            if (timePeriodMinutes != null) {
                m.put(timePeriodMinutes, tp);
            }
        }
        int min = Integer.MAX_VALUE;
        Integer bestKey = null;
        for (Integer minutes : m.keySet()) {
            int diff = Math.abs(refValue - minutes);
            // Strict less-than keeps the first of equal differences in HashMap iteration order. If
            // no size parsed, bestKey stays null and the lookup returns null.
            if (diff < min) {
                bestKey = minutes;
                min = diff;
            }
        }
        return m.get(bestKey);
    }

    /**
     * Converts a period such as 5min, 2h, 1d, 1w, 3m or 1y to minutes; m counts 30 days (43200)
     * and y counts 365 days (525600). min is tested before m, so 5min gives 5 while 3m gives
     * 129600. An unknown suffix or an empty number gives null.
     */
    public static Integer parseTimePeriodMinutes(String timePeriod) {
        if (timePeriod == null) {
            return null;
        }
        String digitOnly = null;
        Integer multiplier = null;
        if (timePeriod.endsWith("min")) {
            int index = timePeriod.indexOf("min");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 1;
        } else if (timePeriod.endsWith("h")) {
            int index = timePeriod.indexOf("h");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 60;
        } else if (timePeriod.endsWith("d")) {
            int index = timePeriod.indexOf("d");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 1440;
        } else if (timePeriod.endsWith("w")) {
            int index = timePeriod.indexOf("w");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 10080;
        } else if (timePeriod.endsWith("m")) {
            int index = timePeriod.indexOf("m");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 43200;
        } else if (timePeriod.endsWith("y")) {
            int index = timePeriod.indexOf("y");
            digitOnly = timePeriod.substring(0, index);
            multiplier = 525600;
        }
        if (StringUtils.isNotEmpty(digitOnly)) {
            try {
                // int multiplication: a product above 2147483647 (for example 5000y) wraps around
                // instead of failing.
                return Integer.parseInt(digitOnly) * multiplier;
            } catch (NumberFormatException e) {
                LogUtils.logWarning("Can't parse string to number. String: " + digitOnly);
                return null;
            }
        }
        return null;
    }

    @Override
    public String createHandlerName() {
        return "ChartSubscription";
    }

    public OrderHolder getOrders() {
        return ordersModel;
    }

    /**
     * Returns null, with a warning, when either the subscription key or the record is missing.
     */
    public TimeSeriesKey getTimeSeriesKey() {
        Record record = (Record) getParams();
        final ConidExchange cex = (ConidExchange) getKey();
        if (cex == null || record == null) {
            getStateHandle().warning(this.getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + record + "; conidEx=" + cex);
            return null;
        }

        return buildTimeSeriesKey(record, cex);
    }

    /**
     * Extra periods are parsed only for a non-null symbol when pinRequired is supported and chart
     * studies are switched on; otherwise null.
     */
    public static List findExtraTimePeriods(String shortSymbol) {
        return (shortSymbol != null && getControl().pinRequired().isSupported() && PersistentConfig.instance.isChartStudies()) ? StudyConfig.parse(shortSymbol) : null;
    }

    /**
     * The chart type defaults to LINE for daily symbols and CANDLE for others, and a saved type
     * code overrides it. The key gets either a time period or a bar size, never both. Example: a
     * daily symbol with LINE and periods 1d, 1w and 1m, given a saved period of 2h, gets 1d.
     */
    public TimeSeriesKey buildTimeSeriesKey(Record record, ConidExchange cex) {
        final String shortSymbol = record.getSymbol();
        ChartSettings chartSettings = record.getChartSettings();
        ChartType chartType = chartSettings.isDaily(shortSymbol) ? ChartType.LINE : ChartType.CANDLE;
        String chartTypeStr = PersistentConfig.instance.getChartType();
        ChartType savedChartType = chartTypeStr != null ? ChartType.fromCode(chartTypeStr) : chartType;
        if (savedChartType != null)
            chartType = savedChartType;

        ChartView.Mode mode = chartModel.getMode();
        boolean wantExtras = mode.wantExtras();
        boolean wantVolume = mode.wantVolume(chartType);
        String timePeriod = PersistentConfig.instance.getChartPeriod(defaultPeriod());
        String barSize = PersistentConfig.instance.getChartBarSize();
        boolean isOrth = PersistentConfig.instance.isChartOrth() && chartSettings.supportsOrth();
        boolean isIndicators = PersistentConfig.instance.isChartIndicators();
        boolean isAnnotations = PersistentConfig.instance.isChartAnnotations();
        String key = chartSettings.getKeyFor(shortSymbol);
        final List extra = chartSettings.supportsExtras(key) && wantExtras ? findExtraTimePeriods(shortSymbol) : null;
        final List barSizes = chartSettings.getBarSizes(shortSymbol);
        final List timePeriods = chartSettings.getTimePeriods(shortSymbol);

        boolean isDaily = chartSettings.isDaily(shortSymbol);
        // bar sizes are selectable unless a daily contract offers only one
        boolean hasBarSizes = barSizes.size() > 1 || !isDaily;
        if (isDaily && (!hasBarSizes || !StringUtils.isNotEmpty(barSize))) {
            ChartType lineType = ChartType.LINE;
            List periods = chartType != lineType ? chartSettings.getBarSizesFor(shortSymbol) : timePeriods;
            if (StringUtils.isEmpty(timePeriod)) {
                // With no saved period the last entry of the list is used.
                timePeriod = (String) periods.get(periods.size() - 1);
            } else if (!periods.contains(timePeriod)) {
                timePeriod = findNearestSize(timePeriod, periods);
            }
            // Falls back to a line chart when no bar sizes can be chosen or the bar chart does not
            // support the period.
            if (!hasBarSizes || !chartSettings.isSupported(shortSymbol, timePeriod)) {
                chartType = lineType;
            }

            barSize = null;
        } else {
            // The intraday path never draws a line chart: LINE becomes CANDLE, and a missing or
            // unlisted bar size is replaced with the nearest listed one (the shortest when none is
            // saved).
            chartType = chartType == ChartType.LINE ? ChartType.CANDLE : chartType;
            barSize = StringUtils.isEmpty(barSize) || !barSizes.contains(barSize) ? findNearestSize(barSize, barSizes) : barSize;

            timePeriod = null;
        }
        // Volumes need the indicators setting together with a mode that wants volume for this
        // type; extras need the annotations setting together with a mode that wants extras.
        String[] volumes = isIndicators && wantVolume ? chartSettings.getVolumeOptions().toArray() : null;
        String[] extras = isAnnotations && wantExtras ? chartSettings.getExtraOptions().toArray() : null;

        return new TimeSeriesKey(cex, key, timePeriod, barSize, chartType, volumes, extras, extra, isOrth, ChartConfigMapper.mapFor(shortSymbol), TimeSeriesPan.NONE);
    }

    public final String defaultPeriod() {
        return ControlFlags.useDailyPeriod() ? "1d" : "2h";
    }

    /**
     * Activities that implement this supply the renderer in onActivityCreated, and subscribeInBind
     * decides whether bindActivity subscribes at once.
     */
    public interface ChartActivity {
        ChartRenderer getChartPaintCallback();

        void updateChartSize();

        boolean subscribeInBind();
    }

    /**
     * Frames that implement this supply the renderer in onFrameAttached.
     */
    public interface ChartPaintProvider {
        ChartRenderer getChartPaintCallback();
    }

    /**
     * Progress state shown by StudyConfigWaiter once its timer runs out; mayCancel and
     * readyRunnable are passed straight to the ProgressState.
     */
    public class LoadingHourglassState extends StatefulSubscriptionActivity.ProgressState {

        public LoadingHourglassState(StatefulSubscriptionActivity parent, boolean mayCancel, Runnable readyRunnable) {
            parent.super(mayCancel, readyRunnable);
        }

        public void startLoading() {
            startAction();
        }

        @Override
        public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }
    }

    /**
     * Gives the model the record and starts the orders panel if it is not loaded, remembering that
     * in wasStopped for resetChart; then subscribes and requests alerts.
     */
    @Override
    public void onSubscribeRequest() {
        chartModel.setRecord((Record) getParams());
        AbstractOrderPanel orders = ordersModel;
        if (orders != null && !orders.isLoaded()) {
            ordersModel.onStart();
            wasStopped = true;
        }
        subscribeToChart();
        requestAlerts();
    }

    @Override
    public void onUnsubscribeRequest(Object key) {
        resetChart((ConidExchange) key);
    }

    /**
     * In tradingView mode no data request is made, but the model is still activated.
     */
    public void subscribeToChart() {
        if (getParams() != null) {
            TimeSeriesKey tsKey = getTimeSeriesKey();
            if (tsKey != null) {
                if (chartModel.getMode() != ChartView.Mode.tradingView) {
                    submitChartRequest(tsKey, false);
                }
                chartModel.activate();
            } else {
                getStateHandle().warning(ChartSubscription.this.getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
            }
        } else {
            getStateHandle().warning(ChartSubscription.this.getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
        }
    }

    /**
     * Resubmits the current key's own period and bar size with a BACKWARD pan.
     */
    public void updateToDefaultPeriod() {
        updateTimeSeriesKey(null, true);
    }

    public void updateTimePeriod(String timePeriod) {
        updateTimeSeriesKey(timePeriod, false);
    }

    /**
     * The given value replaces the bar size when the current key has one, and the period
     * otherwise. For example, with bar size 5min and the value 1h, the bar size becomes 1h and no
     * period is saved here. If neither is set, an error is logged.
     */
    public final void updateTimeSeriesKey(String timePeriod, boolean setDefaultTimePeriod) {
        String tp = null;
        String barSize = null;
        TimeSeriesKey tsKey = getTimeSeriesKey();
        TimeSeriesPan pan = TimeSeriesPan.NONE;
        if (tsKey != null) {
            if (setDefaultTimePeriod) {
                pan = TimeSeriesPan.BACKWARD;
                barSize = tsKey.getBarSize();
                tp = tsKey.getTimePeriod();
            } else {
                if (tsKey.getBarSize() != null) {
                    barSize = timePeriod;
                } else {
                    tp = timePeriod;
                }
            }

            if (StringUtils.isEmpty(tp) && StringUtils.isEmpty(barSize)) {
                getStateHandle().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + timePeriod);
                return;
            }
            // Only a non-empty period is saved, both as the default full-chart period and as the
            // chart period.
            saveTimeSeriesKey(tp);

            submitChartRequest(tsKey.withPeriods(tp, barSize, pan), true);
        } else {
            getStateHandle().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
        }
    }

    public void saveTimeSeriesKey(String timePeriod) {
        if (StringUtils.isNotEmpty(timePeriod)) {
            PersistentConfig.instance.setDefaultFullChartPeriod(timePeriod);
            PersistentConfig.instance.setChartPeriod(timePeriod);
        }
    }

    /**
     * Clears the processor key and resets the time series manager before a fresh key is built and
     * submitted.
     */
    public void reloadChart() {
        dataProcessor.setKey(null, fullScreen);
        getControl().getTimeSeriesManager().reset();
        subscribeToChart();
    }

    @Override
    public void onFrameAttached(ActivityFeatures frame) {
        // The delegate is set before bindActivity, so a subscribe made during binding can read the
        // size from it.
        if (frame instanceof ChartPaintProvider) {
            chartDelegate = ((ChartPaintProvider) frame).getChartPaintCallback();
            bindActivity(frame.getActivity());
        }
    }

    @Override
    public void onFrameDetached(ActivityFeatures frame) {
        resetChartState();
        super.onFrameDetached(frame);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        if (activity instanceof ChartActivity) {
            chartDelegate = ((ChartActivity) activity).getChartPaintCallback ();
            bindActivity(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        resetChartState();
    }

    /**
     * Removes any earlier listener before attaching to the new model.
     */
    public void attachOrdersModel(OrderHolder ordersModel2) {
        cancelOrdersListener();

        ordersModel = ordersModel2;

        ordersModel.addListener(ordersListener = new Runnable() {
            @Override
            public void run() {
                TimeSeriesData d = chartData;
                OrderRowList rowList = ordersModel.getOrderRows();
                if (ChartModel.isChartDebugEnabled())
                    LogUtils.logDebug("orders changed (num=" + rowList.size() + ") - chart repaint? m_data=" + d);

                // A new snapshot is taken on every change even without data, so the next
                // onChartData can sync with it.
                ordersCopy = new OrdersSnapshot(rowList);
                // The repaint is posted only when data was present at the time; the posted
                // runnable then reads chartData again.
                if (d != null) {
                    AppExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            syncWithOrdersModel2();
                            loadChart(chartData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stops listening for order changes, while the orders model itself stays attached.
     */
    public void releaseOrders() {
        cancelOrdersListener();
    }

    /**
     * Runs the sync directly on the calling thread; setFullScreen posts it.
     */
    public final void scheduleOrdersSync() {
        syncWithOrdersModel2();
    }

    /**
     * The lastTitle parameter shadows the field, so the title is sent for the given key while the
     * stored title stays unchanged.
     */
    public final void notifyDelegateMessage(TimeSeriesKey key, String lastTitle) {
        if (getParams() != null) {
            sendDelegateChart(key, lastTitle, false);
        } else {
            getStateHandle().warning(".notifyDelegateMessage ignored null params");
        }

    }


}
