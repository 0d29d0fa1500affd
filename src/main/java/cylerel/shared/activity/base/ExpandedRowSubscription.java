/*
 * Subscribes one instrument key, a ConidExchange, for an expanded table row. onSubscribeRequest
 * builds the record, registers recordHandler (and rowFilter for combo keys) and may request a
 * chart; updateSubscriptions and unsubscribeExpandedRow undo this. Record updates and chart
 * results both write into the shared rowData and push a new ExpandedRowData built from it to the
 * single boundReceiver, which bindReceiver and unbindReceiver change as activities and frames come
 * and go. Chart series arrive in TimeSeriesProcessor, which drops results whose conid no longer
 * matches rowData or that come while unsubscribed, and renders bitmaps either inline or on a
 * ChartBitmapThread.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.broker.AppServices;
import app.contract.ConidExchange;
import app.contract.SecType;

import mktdata.DataAvailabilityInfo;

import chart.ChartSettings;
import chartdata.TimeSeriesKey;

import control.AccountUtils;
import control.Control;
import control.Record;
import control.RecordFilterListener;
import control.RecordListener;

import conid.ConidKey;

import expand.ExpandedRowParams;

import fields.FieldIds;
import fields.FieldSet;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.app.AppExecutor;
import cylerel.shared.chart.ChartAdapter;
import cylerel.shared.chart.ChartBitmapInfo;
import cylerel.shared.chart.ChartBitmapThread;
import cylerel.shared.chart.ChartConfigMapper;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartPaintOutput;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.ColumnSets;
import cylerel.shared.ui.table.ExpandedRowData;
import cylerel.shared.ui.table.TableChartCache;
import cylerel.shared.util.BaseUIUtil;

import history.SourceWidget;
import history.TimeSeries;
import history.TimeSeriesListener;
import history.TimeSeriesManager;

import java.util.List;

import model.BaseColumnModel;

import portfolio.PortfolioColumnSet;

import quotes.QuotesRow;

import resources.DimenResIds;
import resources.IntegerResIds;
import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;
import utils.TokenList;

public class ExpandedRowSubscription extends SubscriptionHandler implements ValueStore {
    /**
     * Base record fields; buildColumnSet wraps this in a new FieldSet before adding fields per
     * security type.
     */
    public static final FieldSet defaultColumns = new FieldSet(
        FieldIds.t,
        FieldIds.B,
        FieldIds.z2,
        FieldIds.u,
        FieldIds.v,
        FieldIds.x,
        FieldIds.A,
        FieldIds.y,
        FieldIds.m,
        FieldIds.n,
        FieldIds.j,
        FieldIds.i,
        FieldIds.h,
        FieldIds.g,
        FieldIds.V,
        FieldIds.b0,
        FieldIds.k2
    );
    /**
     * Built from defaultColumns with one more field; chosen by buildColumnSet when Control reports
     * portfolio mode.
     */
    public static final FieldSet portfolioColumns = new FieldSet(defaultColumns).add(FieldIds.v0);

    /**
     * Codes given to portfolioHolder, which getPortfolioColumns tags with the platform before
     * returning it.
     */
    public static final String[] columnCodes = {"cl", "fp", "mv", "t"};

    // when true chart bitmaps are rendered on a separate thread
    public static boolean useBitmapThread = false;

    public static final ChartBitmapInfo defaultChartMode = ChartBitmapInfo.EXPANDED_ROW;

    // record of the subscribed instrument
    public Record record;

    /**
     * When non-empty, listener changes are sent through updateAccountRecordSubscription for this
     * account instead of sendRecordUpdate.
     */
    public String accountId;

    // this one is subscribed to the record to respond to record updates
    public final RecordUpdateHandler recordHandler = new RecordUpdateHandler();

    /**
     * Created through the overridable createRowFilter; it is registered on the record only for
     * combo keys.
     */
    public final ExpandedRowFilter rowFilter;

    /**
     * One processor is reused across keys; its conidEx marks which key incoming chart results are
     * accepted for.
     */
    public final TimeSeriesProcessor chartProcessor;

    /**
     * Last started bitmap thread, checked in processSeriesData to skip duplicate work or cancel
     * stale work.
     */
    public ChartBitmapThread chartThread;

    /**
     * Set by markPendingRefresh and consumed in updateSubscriptions for combo keys, where it
     * resets the filter's cached columns.
     */
    public boolean pendingRefresh;

    // the row data that is pushed to the bound receiver
    public ExpandedRowData rowData;

    /**
     * Used only for its activity when computing the chart width.
     */
    public final BaseSubscription parentSubscription;

    public final PortfolioColumnSet portfolioHolder = new PortfolioColumnSet(columnCodes);

    public ExpandedRowSubscription(BaseSubscription parentSubscription) {
        this.parentSubscription = parentSubscription;
        this.chartProcessor = new TimeSeriesProcessor();
        this.rowFilter = createRowFilter();
    }

    public ExpandedRowSubscription(BaseSubscription parentSubscription, String accountId){
        this(parentSubscription);
        this.accountId = accountId;
    }

    public ExpandedRowFilter createRowFilter() {
        return new ExpandedRowFilter();
    }

    @Override
    public void onActivityCreated(Activity activity) {
        bindReceiver(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        unbindReceiver(activity);
    }

    @Override
    public void onFrameAttached(ActivityFeatures activityFeatures) {
        bindReceiver(activityFeatures);
    }

    @Override
    public void onFrameDetached(ActivityFeatures activityFeatures) {
        unbindReceiver(activityFeatures);
    }

    /**
     * Accepts any object but binds only ExpandedRowListener implementations; others are logged and
     * ignored. Both handlers get the same receiver so record and filter updates go to one place,
     * and when already subscribed the current row is pushed at once so the new receiver doesn't
     * wait for the next record update.
     */
    public final void bindReceiver(Object receiver) {
        if (!(receiver instanceof ExpandedRowListener)) {
            LogUtils.logError("Unable to bind to non " + ExpandedRowListener.class.getSimpleName() + " object: " + receiver);
            return;
        }
        ExpandedRowListener listener = (ExpandedRowListener) receiver;
        recordHandler.setReceiver(listener);
        rowFilter.setReceiver(listener);
        boundReceiver = listener;
        if (isSubscribed()) {
            ConidExchange expandedRowConid = (ConidExchange) getKey();
            forceRowUpdate(expandedRowConid);
        }
    }

    public final void unbindReceiver(Object receiver) {
        if (!(receiver instanceof ExpandedRowListener)) {
            LogUtils.logError("Unable to unbind from non " + ExpandedRowListener.class.getSimpleName() + " activity: " + receiver);
            return;
        }
        // Only the receiver that is currently bound clears the binding here.
        if (boundReceiver != receiver) {
            return;
        }
        // The receiver is also removed from both handlers, so updates that arrive later are not
        // delivered to the detached object.
        boundReceiver = null;
        recordHandler.setReceiver(null);
        rowFilter.setReceiver(null);
    }

    public void subscribe(ConidExchange key, ExpandedRowParams parameters) {
        QuotesRow.logEvent(String.format("ExpandedRSubscr.subscr key=%s", key));

        super.subscribe(key, parameters);
    }

    @Override
    public void subscribe(Object key, Object parameters) {
        // Keys or parameters of other types fail the cast with a ClassCastException.
        subscribe((ConidExchange) key, (ExpandedRowParams) parameters);
    }

    // Instance of the implementation of ExpandedRowListener
    public ExpandedRowListener boundReceiver;

    @Override
    public void clear(Object key) {
        // Does not reset any data; it re-pushes the current row when the given key matches.
        forceRowUpdate((ConidExchange) key);
    }

    /**
     * Reads boundReceiver and rowData once into locals, so a concurrent rebind or reset can't
     * change them between the check and the push; the receiver gets a new ExpandedRowData built
     * from the shared one.
     */
    public void forceRowUpdate(ConidExchange expandedRowConid) {
        final ExpandedRowListener activeActivity = boundReceiver;
        final ExpandedRowData data = rowData;
        if (isRowUpdateNeeded(expandedRowConid, activeActivity, data)) {
            activeActivity.onExpandedRowDataUpdate(new ExpandedRowData(data));
            if (Control.isDebugMode()) {
                LogUtils.logWithFlag("Row force update called :" + expandedRowConid, true);
            }
        }
    }

    /**
     * Check if it makes sense to push data to a given expanded row activity
     */
    public final boolean isRowUpdateNeeded(ConidExchange expandedRowConid, ExpandedRowListener activeActivity, ExpandedRowData data) {
        // True only with a receiver, with row data, and when the row data's key, the subscription
        // key and the given key all agree; e.g. row data still holding key A while subscribed to B
        // yields false even when called with B.
        return activeActivity != null && data != null
            && StringUtils.areEqual(data.getConidEx(), getKey())
            && StringUtils.areEqual(getKey(), expandedRowConid);
    }

    /**
     * Starts from the portfolio or default columns, then adds fields by the record's security
     * type; the last else covers every other type. Example: outside portfolio mode an OPTIONS
     * record gets the 17 default fields plus j0 and k0, and v1 when extended fields are enabled.
     */
    public FieldSet buildColumnSet() {
        FieldSet fieldSet = Control.getInstance().pinRequired().isPortfolioMode()
            ? new FieldSet(portfolioColumns) : new FieldSet(defaultColumns);
        // record is null before the first onSubscribeRequest, so then only the base set and the
        // extended field are returned.
        if (record != null) {
            SecType secType = SecType.fromCode(record.getSecType());
                if (secType == SecType.FUTURES) {
                    fieldSet.add(FieldIds.X0);
                } else if (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) {
                    fieldSet.add(FieldIds.j0);
                    fieldSet.add(FieldIds.k0);
                } else if ((secType == SecType.WARRANT) || (secType == SecType.IOPT)) {
                    fieldSet.add(FieldIds.R0);
                } else if (secType == SecType.COMMODITY || secType == SecType.FOREX) {
                    fieldSet.add(FieldIds.J1);
                } else if (secType == SecType.BOND || secType == SecType.BILL) {
                    fieldSet.add(FieldIds.Y0);
                } else {
                    fieldSet.add(FieldIds.Q);
                    fieldSet.add(FieldIds.R);
                }
        }

        if (Control.getInstance().pinRequired().isExtendedFieldsEnabled()) {
            fieldSet.add(FieldIds.v1);
        }
        return fieldSet;
    }

    /**
     * Listener registered on the record. lastConid holds the key a chart was last requested for;
     * lastRowKey holds the key the data availability check last ran for.
     */
    public class RecordUpdateHandler implements RecordListener {
        public ExpandedRowListener receiver;
        public ConidExchange lastConid;
        public ConidExchange lastRowKey;

        public void setLastConid(ConidExchange conid) {
            lastConid = conid;
        }

        public void setReceiver(ExpandedRowListener listener) {
            receiver = listener;
        }

        /**
         * Requests a chart from the record's own settings only when the record's key differs from
         * prevConid, then stores that key so repeated updates for the same key don't request it
         * again.
         */
        public void checkConidChange(Record rec, ConidExchange prevConid) {
            if (StringUtils.areEqual(prevConid, rec.getConidEx())) {
                // same conid as before, nothing to request
            } else {
                ExpandedRowSubscription.this.handleRecordUpdate(rec);
                lastConid = rec.getConidEx();
            }
        }

        // check the state with the captured values of the receiver and the row data
        public boolean isUpdateRelevant(Record rec, ExpandedRowListener activeActivity, ExpandedRowData data) {
            return isRowUpdateNeeded(rec.getConidEx(), activeActivity, data);
        }

        @Override
        public FieldSet getFieldSet() {
            return buildColumnSet();
        }

        @Override
        public void onRecordUpdate(final Record rec) {
            // the match is performed against the key of the subscribed item

            final ExpandedRowListener activeActivity = receiver;
            final ExpandedRowData data = rowData;
            // Captured before any work, so the conid comparison at the end uses the value from the
            // start of this update.
            final ConidExchange prevConid = lastConid;

            if (Control.isDebugMode()) {
                LogUtils.logWithFlag("Expander rec update " + rec.getConid(), true);
            }

            // Irrelevant updates, such as those for a key other than the current one or with no
            // receiver, are dropped without touching lastRowKey or lastConid.
            if (isUpdateRelevant(rec, activeActivity, data)) {
                // push updated data to the activity
                activeActivity.onExpandedRowDataUpdate(new ExpandedRowData(data));

                // getParams may be null; each use below checks for that.
                ExpandedRowParams parameters = (ExpandedRowParams) ExpandedRowSubscription.this.getParams();

                // check if market data is available
                final String recordExch = rec.getExchange();
                final String recordSym = rec.getSecType();
                String recordPrim = rec.getPrimaryExchange();

                // fall back to the value from the parameters
                if (StringUtils.isEmpty(recordPrim) && parameters != null) {
                    recordPrim = parameters.getPrimaryExchange();
                }

                // Availability checks need both exchange and security type; without them neither
                // the dialogs nor lastRowKey are touched.
                boolean dataAvailabilityPossible = StringUtils.isNotEmpty(recordExch) && StringUtils.isNotEmpty(recordSym);

                // Dialogs are considered once per key: when lastRowKey already equals the current
                // key they are skipped. The receiver must ask for them, the primary exchange must
                // be supported and the session must have availability enabled.
                if (activeActivity.needMarketDataAvailabilityUpdates() && !StringUtils.areEqual(lastRowKey, getKey())
                        && AccountUtils.supportsExchange(recordPrim)
                        && AppServices.getSessionFacade().isDataAvailabilityEnabled()
                        && dataAvailabilityPossible) {

                    String altSymbol = parameters != null ? parameters.getAltSymbol() : null;
                    // A dialog appears only when the persistent store holds no availability entry
                    // for the pair; the alternate symbol is checked as a second exchange.
                    if (AppServices.getPersistentStore().findAvailability(recordSym, recordExch) == null) {
                        activeActivity.showDataAvailabilityDialog(ConidKey.getTitle(rec), new DataAvailabilityInfo(recordExch, recordSym));
                    }

                    if (StringUtils.isNotEmpty(altSymbol) && AppServices.getPersistentStore().findAvailability(recordSym, altSymbol) == null) {
                        activeActivity.showDataAvailabilityDialog(ConidKey.getTitle(rec), new DataAvailabilityInfo(altSymbol, recordSym));
                    }
                }

                // lastRowKey is set even when the dialog conditions failed, so a later update for
                // the same key won't retry the dialogs.
                if (dataAvailabilityPossible) {
                    lastRowKey = (ConidExchange) getKey();
                }

                checkConidChange(rec, prevConid);
            }
        }

        @Override
        public PortfolioColumnSet getPortfolioColumns() {
            if (Control.getInstance().pinRequired().isPortfolioColumnsEnabled()) {
                portfolioHolder.setTag(getPlatformTag());
                return portfolioHolder;
            }
            return PortfolioColumnSet.NONE;
        }
    }

    private static Control getControlInstance() {
        return Control.getInstance();
    }

    public static String getPlatformTag() {
        // "dpl" or "fupl", chosen by the session facade.
        return AppServices.getSessionFacade().isDpl() ? "dpl" : "fupl";
    }

    public void unsubscribeExpandedRow(ConidExchange expandedRowConid) {
        // Null or invalid keys are ignored, matching the guard in onSubscribeRequest.
        if (expandedRowConid == null || !expandedRowConid.isValid()) {
            return;
        }
        // Forgets the last chart key, so the next relevant record update is compared against null
        // rather than the old key.
        recordHandler.setLastConid(null);
        updateSubscriptions(expandedRowConid);
        if (Control.isDebugMode()) {
            LogUtils.logWithFlag("Expander Unsubscribed conid" + record.getConid(), true);
        }
        QuotesRow.logEvent("Expand Unsubscr" + record.getConid());

        // Unsubscribing the processor and clearing its conidEx run on the executor, like the
        // request in requestChart; afterwards late results are compared against a null conidEx.
        AppExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                getControlInstance().getTimeSeriesManager().unsubscribe(chartProcessor);
                chartProcessor.setConidEx(null);
            }
        });

    }

    @Override
    public void onUnsubscribeRequest(Object key) {
        unsubscribeExpandedRow((ConidExchange) key);
    }

    /** Subscribes the record of the current key and requests its chart when the parameters define one. */
    @Override
    public void onSubscribeRequest() {
        final ConidExchange expandedRowConid = (ConidExchange) getKey();
        if (expandedRowConid == null || !expandedRowConid.isValid()) {
            return;
        }
        final ExpandedRowParams parameters = (ExpandedRowParams) getParams();

        Control control = Control.getInstance();
        // The record is rebuilt from Control for this key; rowData is kept when it already belongs
        // to the key, so existing chart data survives a resubscribe.
        record = control.buildRecordForRequest(expandedRowConid);
        if (rowData == null || !StringUtils.areEqual(rowData.getConidEx(), expandedRowConid)) {
            rowData = new ExpandedRowData(record, expandedRowConid);
        }

        // A chart is requested only when the parameters carry a non-empty chart key and chart
        // settings. lastConid is set first, so the first record update for the same key finds no
        // change and does not request the chart a second time.
        if (parameters != null && StringUtils.isNotEmpty(parameters.getChartKey())) {
            ChartSettings chartCfg = parameters.getChartSettings();
            if (chartCfg != null) {
                recordHandler.setLastConid(expandedRowConid);
                requestChart(expandedRowConid, chartCfg, parameters.getChartKey());
            }
        }

        subscribeAccount(expandedRowConid);

        if (Control.isDebugMode()) {
            LogUtils.logWithFlag("Expander subscribed conid " + record.getConid(), true);
        }
        QuotesRow.logEvent("Expand subscr " + record.getConid());
    }

    /**
     * The boolean from addRecordListener gates the resend, so nothing is sent when it returns
     * false. Combo keys also register rowFilter, so updates for their leg records reach the row.
     */
    public final void subscribeAccount(ConidExchange conid) {
        Control control = Control.getInstance();
        if (record.addRecordListener(recordHandler, true)) {
            if (StringUtils.isNotEmpty(accountId)) {
                control.updateAccountRecordSubscription(record, accountId);
            } else {
                control.sendRecordUpdate(record);
            }
        }
        if (conid.isCombo() && record.addFilterListener(rowFilter, true)) {
            control.resendRecords(record);
        }
    }

    /**
     * Filter variant for combo keys: an update is relevant when the record's conid matches a leg
     * of the current key. It never requests charts, because checkConidChange is empty.
     */
    public class ExpandedRowFilter extends RecordUpdateHandler implements RecordFilterListener {
        public FieldSet filterColumns = new FieldSet();

        public ExpandedRowFilter() {}

        // check the state with the captured values of the receiver and the row data
        @Override
        public boolean isUpdateRelevant(Record rec, ExpandedRowListener activeActivity, ExpandedRowData data) {
            if (activeActivity != null && data != null) {
                ConidExchange rowKey = data.getConidEx();
                ConidExchange currentKey = (ConidExchange) getKey();
                if (StringUtils.areEqual(rowKey, currentKey)) {
                    ConidExchange recordKey = rec.getConidEx();

                    // Example: for a key with legs 100 and 200 and row data for that key, an
                    // update for record conid 200 returns true.
                    for (ConidExchange.Leg item : (List<ConidExchange.Leg>) currentKey.getLegs()) {
                        if (item.getConidEx().getConid() == recordKey.getConid()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public FieldSet getFieldSet() {
            // Columns are built on the first call and cached until resetFields replaces the set.
            if (LogUtils.isEmpty(filterColumns.getFieldList())) {
                List columns = Control.getInstance().pinRequired().isPortfolioColumnsEnabled()
                    ? ColumnSets.portfolioSet().getColumns()
                    : ColumnSets.defaultSet().getColumns();
                filterColumns.addAll(columns);
                filterColumns.add(FieldIds.f0);
                filterColumns.add(FieldIds.t);
                if (getControlInstance().pinRequired().isExtendedFieldsEnabled()) {
                    filterColumns.add(FieldIds.v1);
                }
            }
            return filterColumns;
        }

        @Override
        public void resetFields() {
            filterColumns = new FieldSet();
        }

        @Override
        public void checkConidChange(Record rec, ConidExchange prevConid) {
        }
    }

    /**
     * Takes effect only in updateSubscriptions, and only for combo keys.
     */
    public void markPendingRefresh() {
        pendingRefresh = true;
    }

    /**
     * Removes and re-adds the listeners, which resends the record subscription; with
     * pendingRefresh set, the combo filter's fields are rebuilt.
     */
    public void refreshRow() {
        if (isSubscribed()) {
            final ConidExchange expandedRowConid = (ConidExchange) getKey();
            updateSubscriptions(expandedRowConid);
            subscribeAccount(expandedRowConid);
        }
    }

    /**
     * Mirror of subscribeAccount: removal is sent only when removeRecordListener or
     * removeFilterListener returns true.
     */
    public final void updateSubscriptions(ConidExchange expandedRowConid) {

        Control control = Control.getInstance();

        if (record.removeRecordListener(recordHandler, true)) {
            if (StringUtils.isNotEmpty(accountId)) {
                control.updateAccountRecordSubscription(record, accountId);
            } else {
                control.sendRecordUpdate(record);
            }
        }

        if (expandedRowConid.isCombo()) {
            if (record.removeFilterListener(rowFilter, true)) {
                control.resendRecords(record);
            }
            if (pendingRefresh) {
                pendingRefresh = false;
                rowFilter.resetFields();
            }
        }
    }

    public final void handleRecordUpdate(final Record rec) {
        // Uses the record's own chart settings and its security type as the bitmap key.
        requestChart(rec.getConidEx(), rec.getChartSettings(), rec.getSecType());
    }

    /**
     * When the time frames for bitmapKey number the same as all configured time frames, they map
     * through toTimePeriod, otherwise through toPeriod; an empty result falls back to the default
     * chart period. The row gets a loading placeholder, and the receiver sees it before the
     * request is queued.
     */
    public final void requestChart(final ConidExchange conid, ChartSettings timeBased, final String bitmapKey) {
        final TokenList timeList = timeBased.getTimeFrames(bitmapKey);
        final String period;
        if (timeList.size() == timeBased.getTimeFrameCount()) {
            period = ChartConfigMapper.toTimePeriod(timeList);
        } else {
            period = ChartConfigMapper.toPeriod(timeList);
        }
        final String resolution = StringUtils.isEmpty(period) ? PersistentConfig.instance.getDefaultChartPeriod() : period;
        final ExpandedRowData data = rowData;
        final ExpandedRowListener activity = boundReceiver;
        if (data != null) {
            data.setChartData(new ChartPaintData(ResourceStrings.getString(StringIds.chart_loading)));
            if (activity != null) {
                activity.onExpandedRowDataUpdate(new ExpandedRowData(data));
            }
        }
        if (Control.isDebugMode()) {
            LogUtils.logWithFlag("Expander requesting chart " + conid + " " + resolution, true);
        }
        AppExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // conidEx is set before the request so that results for this key pass the
                // processor's conid checks.
                chartProcessor.setConidEx(conid);
                getControlInstance().getTimeSeriesManager().request(conid, resolution, ChartConfigMapper.toRequestKey(bitmapKey), SourceWidget.EXPANDED_ROW, chartProcessor);
            }
        });
    }

    @Override
    public String createHandlerName() {
        return "ExpandedRowSubscription";
    }

    /**
     * Separate chart data processor that produces chart bitmaps and updates ExpandedRowData.
     */
    public class TimeSeriesProcessor implements TimeSeriesListener, ChartRenderer {
        /**
         * volatile because it is written from executor tasks and read in series callbacks that may
         * run on other threads.
         */
        public volatile ConidExchange conidEx;
        /**
         * Pixel size from the dimension resource, returned by getHeight.
         */
        public final int chartColumnCount = ResourceStrings.getDimensionPixelSize(DimenResIds.expanded_row_chart_height);
        public final int chartWidthPercent = ResourceStrings.getInteger(IntegerResIds.expanded_row_chart_width_percent);

        public void setConidEx(ConidExchange conidEx) {
            this.conidEx = conidEx;
        }

        @Override
        public void onTimeSeriesData(TimeSeriesKey tsk, TimeSeries ts) {
            ExpandedRowData rowDataLocal = rowData;
            if (rowDataLocal == null) {
                return;
            }
            // here we simply ignore time series result if the processor was re-assigned to a different conid
            if (StringUtils.areEqual(this.conidEx, rowDataLocal.getConidEx()) && isSubscribed()) {
                processSeriesData(ts);
            } else {
                LogUtils.logError("Chart data ignored not subscribed or wrong conid");
            }
        }

        public final void processSeriesData(final TimeSeries ts) {

            // Check if we have an active chart thread for the same conid
            ChartBitmapThread theChartThread = chartThread;
            // A live thread for the same conid makes this series a duplicate to drop; a live
            // thread for another conid is cancelled before new work starts.
            if (theChartThread != null && theChartThread.isAlive() && StringUtils.areEqual(theChartThread.getChartKey(), conidEx)) {
                // We already are rendering a chart for the same conid.
                // No need to process duplicate bitmap. Just ignore it.
                if (Control.isDebugMode()) {
                    LogUtils.logWithFlag("Expander ignoring series data thread is busy with same bitmap:" + conidEx, true);
                }
                return;
            } else if (theChartThread != null && theChartThread.isAlive() && !StringUtils.areEqual(theChartThread.getChartKey(), conidEx)) {
                // Some chart thread is working but for different conid...
                // stop it
                stopChartThread(theChartThread);
            }

            // An empty series shows the no-chart text through the failure path instead of
            // rendering.
            if (ts.size() > 0) {
                TimeSeriesKey tsk = ts.getKey();
                ChartPaintOutput paint = new ChartPaintOutput(ts, false, tsk.getResolution(), true, null, null);

                paint.setCompact(true);

                final ChartPaintData chartPaintData = new ChartPaintData.Builder(paint, false, false,
                        false, ChartView.Mode.readonly);

                // render the bitmap on a separate chart thread
                if (useBitmapThread) {
                    ChartBitmapThread newThread = new ChartBitmapThread(this, ts, (ConidExchange) ExpandedRowSubscription.this.getKey(), chartPaintData, TableChartCache.instance());

                    newThread.start();
                    chartThread = newThread;
                    if (Control.isDebugMode()) {
                        LogUtils.logWithFlag("Bitmap thread started:" + conidEx + " " + ts.describe(), true);
                    }
                } else {
                    // Don't use chart thread. Render bitmap in this thread.
                    chartPaintData.setSnapshot(ts.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onBitmapReady(tsk, chartPaintData);
                }
            } else {
                showLoadingMessage(ChartAdapter.NO_CHART_TEXT, ts.getKey());
            }
        }

        /**
         * Cancels, then interrupts; an exception from interrupt is logged rather than thrown.
         */
        public final void stopChartThread(ChartBitmapThread chartThread) {
            chartThread.cancel();
            try {
                chartThread.interrupt();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }

        @Override
        public void onTimeSeriesFailed(TimeSeriesKey tsk, TimeSeriesKey tskWas, final String errorMessage) {
            if (Control.isDebugMode()) {
                LogUtils.logWithFlag("Expander chart fail " + errorMessage, true);
            }
            final ExpandedRowListener activeActivity = boundReceiver;
            final ExpandedRowData rowData = ExpandedRowSubscription.this.rowData;
            if (rowData == null) {
                return;
            }
            // The message is stored in rowData even without a receiver, so a later bind pushes it.
            if (StringUtils.areEqual(this.conidEx, rowData.getConidEx()) && isSubscribed()) {
                rowData.setChartData(new ChartPaintData(errorMessage));
                if (activeActivity != null) {
                    activeActivity.onExpandedRowDataUpdate(new ExpandedRowData(rowData));
                } else if (Control.isDebugMode()) {
                    LogUtils.logWarning("Chart fail ignored due to null receiver!");
                }
            } else {
               LogUtils.logError("Chart failure ignored not subscribed or wrong conid");
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode depend only on conidEx, so two processors for the same key are
            // equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeSeriesProcessor that = (TimeSeriesProcessor) o;

            if (!StringUtils.areEqual(conidEx, that.conidEx)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return conidEx != null ? conidEx.hashCode() : 0;
        }

        @Override
        public boolean isDisposed(ConidExchange reqKey) {
            // A request counts as disposed when unsubscribed or when its key differs from the
            // current key.
            return !(isSubscribed() && StringUtils.areEqual(reqKey, getKey()));
        }

        @Override
        public void showLoadingMessage(final String msg, final TimeSeriesKey key) {
            // use failure because it handles null receiver and repaints
            onTimeSeriesFailed(key, null, msg);
        }

        @Override
        public ChartBitmapInfo getLookAndFeel() {
            return defaultChartMode;
        }

        @Override
        public int getWidth() {
            // Example: a 1080 px screen at 80 percent gives 1080 * 80 / 100 = 864; multiplying
            // before dividing keeps integer precision.
            return BaseUIUtil.getScreenWidth(parentSubscription.activity()) * chartWidthPercent / 100;
        }

        @Override
        public int getHeight() {
            return chartColumnCount;
        }

        @Override
        public void onChartTouch(ChartTraderLine mktPrice, MotionEvent event) {
            // ignored
        }

        @Override
        public void onBitmapReady(TimeSeriesKey tsk, ChartPaintData chartData) {

            final Bitmap bitmap;
            // The bitmap is read only for the log lines below.
            bitmap = chartData.getBitmap();
            final ExpandedRowListener activeActivity = boundReceiver;
            final ExpandedRowData rowDataLocal = rowData;
            if (rowDataLocal == null) {
                return;
            }
            if (StringUtils.areEqual(this.conidEx, rowDataLocal.getConidEx()) && isSubscribed()) {
                if (Control.isDebugMode()) {
                    LogUtils.logWithFlag("Expander Bitmap ready " + conidEx + " " + tsk.toShortString() + " " + bitmap, true);
                }
                // Chart data is stored in rowData even without a receiver, so the next bind or
                // forced update includes it.
                rowDataLocal.setChartData(chartData);
                if (activeActivity != null) {
                    if (Control.isDebugMode()) {
                        LogUtils.logWithFlag("Expander Bitmap pushed to receiver " + conidEx + " " + tsk.toShortString() + " " + bitmap, true);
                    }
                    activeActivity.onExpandedRowDataUpdate(new ExpandedRowData(rowDataLocal));
                }
            } else {
                LogUtils.logWarning("Chart paint result ignored!");
            }
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[conidEx=" + conidEx + "]";
        }
    }

    /**
     * Receiver contract: besides row data updates it shows availability dialogs and says whether
     * it wants them.
     */
    public interface ExpandedRowListener extends ExpandedRowDataListener {
        void showDataAvailabilityDialog(String title, DataAvailabilityInfo key);

        boolean needMarketDataAvailabilityUpdates();
    }

    @Override
    public void onResumed() {
        QuotesRow.logEvent("ExpandedRSubscr.parentSubsc:" + getKey());
        super.onResumed();
    }

    @Override
    public ExpandedRowParams resolve(BaseColumnModel column) {
        // The column's value is cast to parameters; other value types throw a ClassCastException.
        return (ExpandedRowParams) column.getValue();
    }

    @Override
    public ConidExchange getValue(String key) {
        // Builds a key from its string form.
        return new ConidExchange(key);
    }
}
