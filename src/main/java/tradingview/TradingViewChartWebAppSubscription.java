/*
 * Connects a chart web page shown in a web view with the app's native chart data and order list.
 * The page sends actions that preProcessCustomSentData routes to one handler each. History
 * requests become a TimeSeriesKey submitted through the bound ChartSubscription. Results come back
 * through the renderer from createChartRenderer and are pushed to the page as md_history snapshots
 * or md_update ticks. Order actions read the chart's OrderHolder and pass cancel and modify
 * requests through login and status checks. bindChartActivity must run before any page action, URL
 * composition or order callback, because those paths dereference chartActivity.
 */
package tradingview;

import android.content.DialogInterface;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import app.broker.AppServices;

import chart.ChartData;

import util.StringUtils;

import control.Control;
import control.PriceRules;
import control.Record;

import fields.AccountFields;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.contractdetails.ContractDetailsUtils;
import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.orders.OrderCancelAction;
import cylerel.shared.app.Analytics;
import cylerel.shared.chart.ChartBitmapInfo;
import cylerel.shared.chart.ChartConfigMapper;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartPaintOutput;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;

import history.StudyConvertRequest;
import history.TimeSeriesPan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.BaseColumnModel;
import model.BaseListModel;
import model.OrderRowList;

import orderlist.LiveOrderRow;
import orderlist.OrderHolder;

import messages.ConvertTradingViewStudiesMessage;

import orders.OrderCallback;
import orders.OrderQueryRequest;
import orders.OrderRecord2;
import orders.OrderStatuses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strings.ResourceStrings;

import app.login.AccountSession;

import ssoserver.RestWebAppSsoParamsMgr;

import chart.ChartSettings;
import chart.ChartType;
import timeseries.PriceBar;
import timeseries.TickSeries;
import chartdata.TimeSeriesKey;

import utils.AppUtils;
import utils.FeaturesHelper;
import utils.LogUtils;
import utils.TaggedLogger;

import app.contract.ConidExchange;
import control.ContractInfo;
import app.contract.SecType;

import webdrv.RestWebAppType;
import webdrv.WebAppLoadData;
import webdrv.WebAppRegistry;
import webdrv.WebDrivenCommand;

/**
 * Keeps per-page session state between page messages and chart results: request ids the page
 * expects echoed back, keys of the outstanding chart requests, markers for static data already
 * sent, and the set of order ids to hide.
 */
public class TradingViewChartWebAppSubscription extends RestWebAppBaseSubscription {
    private static final TaggedLogger log = new TaggedLogger("TvChart: ");
    /**
     * Formats the first bar's time into the start-time string that onBitmapReady compares to tell
     * a new series from an update of the same one. No time zone is set, so the text follows the
     * device's default zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    /**
     * Computed once when the class loads: true only when a config exists and the last login was
     * not demo. Later logins do not change it, unlike checkDemoMode, which prepareInitData and
     * isDemo call on every use.
     */
    private static boolean useNightlyUrl = !checkDemoMode();

    /**
     * Progress shown by restartRefresh when a cancel starts and cleared by resetWebAppRefresh
     * after a cancel confirmation with no failures.
     */
    private final StatefulSubscriptionActivity.ProgressState refreshTimer = new StatefulSubscriptionActivity.ProgressState(true);
    /**
     * Dialog state for error text from failed cancels and for failure lists returned in cancel
     * confirmations.
     */
    protected final StatefulSubscriptionActivity.TextDialogState messageState = new StatefulSubscriptionActivity.TextDialogState();

    /**
     * Set to true by processSubscribeOrdersAction once the page subscribed and the chart supports
     * the chart trader; not cleared anywhere in this class. While false, model changes and
     * fragment rebinding push no orders.
     */
    private boolean ordersRequested;
    /**
     * Stays -1 until the page sends a non-zero requestID with subscribe_orders; every
     * subscribe_orders reply echoes it.
     */
    private int ordersRequestId = -1;
    private final CancelOrderConfirmer cancelConfirmer = new CancelOrderConfirmer();

    /**
     * Zero means the page has not yet sent get_md_update; sendUpdateTick drops every tick until a
     * non-zero id arrives.
     */
    private int updateRequestId;
    /**
     * Echoed in every md_history reply and md_history error so the page can match it to its last
     * get_md_history.
     */
    private int historyRequestId;
    /**
     * Resolution already sent as static_data; null forces the next md_update to include it.
     * processGetMarketUpdateAction resets it.
     */
    private String sentResolution;
    /**
     * Underlying symbol already sent as static_data; null forces the next md_update to include it,
     * reset together with sentResolution.
     */
    private String sentSymbol;
    /**
     * True from a history request until the first non-progress result or error; it selects a full
     * md_history snapshot over a single md_update tick.
     */
    private boolean pendingSnapshot;
    /**
     * True only while resubscribe runs the base resubscribe, so loadWebApp calls made during it
     * force a reload.
     */
    private boolean resubscribing;
    /**
     * Resolution string from the last get_md_update, sent once as itvl in static_data.
     */
    private String resolution;

    /**
     * Key of the last history request with direction 0, the initial load rather than a pan;
     * subscribeData replays it.
     */
    private TimeSeriesKey baseKey;
    /**
     * Key of the latest history request in any direction; onBitmapReady accepts results matching
     * this key or baseKey.
     */
    private TimeSeriesKey requestedKey;

    /**
     * Set by bindChartActivity; source of the contract Record, the OrderHolder, price rules and
     * chart request submission.
     */
    private ChartSubscription chartActivity;

    /**
     * Static, so a missing order side is reported to analytics at most once per process, across
     * all instances.
     */
    private static boolean sideErrorReported;

    /**
     * Start-time string of the last series seen by onBitmapReady. A result with the same string is
     * sent as an update tick. resubscribe clears it so the next series counts as new.
     */
    private String lastStartTime;
    /**
     * A missing config counts as demo. Both the live flag and useNightlyUrl depend on this.
     */
    private static boolean checkDemoMode() {
        PersistentConfig p = PersistentConfig.instance;
        return p == null || p.isLastLoginIsDemo();
    }

    /**
     * One Runnable instance, so the same reference can be added to the OrderHolder in
     * bindChartActivity and onFragmentBound and removed in unbindOrdersListener.
     */
    private final Runnable ordersCallback = () -> handleOrdersChanged();

    /**
     * Raw list of Long order ids that were already done when the page subscribed; buildOrdersJson
     * skips them. Ids are only added, never removed.
     */
    private final List doneSnapshotOrders = new ArrayList();

    public TradingViewChartWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData urlData) {
        super(key, urlData);
    }


    /**
     * The inner class instance is tied to this subscription, and this subscription is also passed
     * as the URL logic params, so composeUrl can read chartActivity.
     */
    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TradingViewUrlLogic(this);
    }

    /**
     * Fixes the base URL logic to the trading-view web app type. It turns off chart settings,
     * account-change handling, notification passing and extra params, and composeUrl appends the
     * chart state itself.
     */
    public class TradingViewUrlLogic extends RestWebAppTypedUrlLogic {
        public TradingViewUrlLogic(RestWebAppUrlLogic.UrlLogicParams urlLogicParams) {
            super(urlLogicParams, RestWebAppType.TRADING_VIEW);
        }

        @Override
        public String timeZoneParam() {
            return "time_zone";
        }

        /**
         * Returning false leaves chart state to composeUrl, which takes it from the chart's
         * current TimeSeriesKey.
         */
        @Override
        public boolean useChartSettings() {
            return false;
        }

        @Override
        public boolean handlesAccountChanges() {
            return false;
        }

        @Override
        public boolean passNotifications() {
            return false;
        }

        @Override
        public boolean passExtraParams() {
            return false;
        }

        /**
         * Reads the config on every call, so it follows the current login even when the static
         * useNightlyUrl no longer matches it.
         */
        @Override
        public boolean isDemo() {
            return checkDemoMode();
        }

        /**
         * Only error code 300 triggers the fallback: the nightly or beta page location is
         * registered for this web app type and the base load restarts. Every other code goes to
         * the base handler unchanged.
         */
        @Override
        public void onError(int errorCode, String message) {
            if (errorCode == 300) {
                /* fall back to the default web app location */
                WebAppUrlData wau = new WebAppUrlData()
                .setUrl(
                   useNightlyUrl
                   ? "https://charts.example/trading.view.mobile/nightly/android1/android.html#/"
                   : "https://charts.example/trading.view.mobile/beta/android1/android.html#/"
                );

                WebAppRegistry.register(webAppType, wau);
                // prepareInitData below overrides the URL again when useNightlyUrl is set and
                // stamps the live flag, so init data is built from a clone and the registered
                // object is not changed.
                initData = prepareInitData(wau.clone());
                proceedWithBaseLoad();
            } else {
                super.onError( errorCode, message );
            }
        }

        /**
         * With useNightlyUrl set, the nightly location replaces whatever the base returned. The
         * live flag is then set to the inverse of the current demo state.
         */
        @Override
        public WebAppUrlData prepareInitData(WebAppUrlData data) {
            WebAppUrlData u = super.prepareInitData(data);
            if (useNightlyUrl) {
                u.setUrl( "https://charts.example/trading.view.mobile/nightly/android1/android.html#/");
            }

            u.setLive(!checkDemoMode());
            return u;
        }

        /**
         * Appends the chart's current key to the base URL so the page opens on the same bar size,
         * period, chart type and session setting. When no key exists yet, only the base parameters
         * are returned.
         */
        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sb = super.composeUrl(ssoParams);

            // chartActivity must already be bound; an unbound subscription fails here with a null
            // dereference.
            TimeSeriesKey timeSeriesKey = chartActivity.getTimeSeriesKey(); /*our current key*/
            if (timeSeriesKey == null) {
                log.err("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL null timeSeriesKey");
                return sb;
            }
            String barSize = timeSeriesKey.barSize();
            if (barSize != null)
                AppUtils.appendParam(sb, "last_bar_size", barSize);

            String lastTimePeriod = timeSeriesKey.timePeriod();
            if (lastTimePeriod != null)
                AppUtils.appendParam(sb, "last_time_period", lastTimePeriod);

            // Only LINE, BAR and CANDLE have page names; any other chart type adds no
            // last_chart_type parameter.
            ChartType chartType = timeSeriesKey.chartType();
            String lastChartType = null;
            if (chartType == ChartType.LINE)
                lastChartType = "line";
            else if (chartType == ChartType.BAR)
                lastChartType = "bar";
            else if (chartType == ChartType.CANDLE)
                lastChartType = "candle";

            if (lastChartType != null)
                AppUtils.appendParam(sb, "last_chart_type", lastChartType);

            Boolean outsideRth = timeSeriesKey.outsideRth();

            if (outsideRth != null)
                AppUtils.appendParam(sb, "outside_rth", outsideRth.toString());

            // The chart params are cast to Record; its conid identifies the contract for the page.
            Record rec = (Record) chartActivity.getParams();

            AppUtils.appendParam(sb, "conid", rec.conidExchange().conid());

            // volume_disabled is "true" when the key has no volume fields, either null or an empty
            // array, and "false" when at least one field is set.
            String[] sa = timeSeriesKey.volumeFields();
            AppUtils.appendRawParam(sb, "volume_disabled",  Boolean.toString(!(sa != null && sa.length > 0)));

            // Raw, unencoded boolean strings; tradable needs all five conditions in
            // isTradableRecord.
            AppUtils.appendRawParam(sb, "tradable", Boolean.toString(isTradableRecord(rec)));

            AppUtils.appendRawParam(sb, "show_live_orders", Boolean.toString(ChartModel.supportsChartTrader(rec)));

            // The last login time is sent as its decimal long value.
            AppUtils.appendRawParam(sb, "last_login", Long.toString(AccountSession.instance().lastLoginTime()));

            // Added only when the feature is on; when it is off the parameter is absent rather
            // than false.
            if (FeaturesHelper.instance().useDecoupledData()) {
                AppUtils.appendBooleanParam(sb, "use_decoupled_data", Boolean.TRUE);
            }

            log.debug("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL"
                           + " added to url: barSize=" + barSize
                           + "; timePeriod=" + lastTimePeriod
                           + "; chartTypeStr=" + lastChartType
                           + "; outsideRth=" + outsideRth
                 );

            return sb;
        }

        /**
         * True only when all five hold: the sec type's check passes, the chart trader is
         * supported, trading is allowed, the trade restriction is blank, and the record is not
         * marked to archive.
         */
        private boolean isTradableRecord(Record rec) {
            SecType st = SecType.fromCode(rec.secType());
            boolean toArchive = rec.isToArchive();
            return st.requiresCheck(rec) &&
                   ChartModel.supportsChartTrader(rec) &&
                   ContractDetailsUtils.allowsTrading(rec) &&
                   StringUtils.isBlank(rec.tradeRestriction()) &&
                   !toArchive;
        }
    }

    /* Sends the locally stored settings to the page */
    private String processLoadSettingsLocalAction() throws JSONException {

        // Nothing is sent when local storage is empty. The stored text must parse as a JSON
        // object, otherwise JSONException reaches the caller. The reply goes out directly, so the
        // method returns null.
        final String loadedSettings = loadLocalSettings();
        log.debug("processLoadSettingsLocalAction settings=" + loadedSettings);

        if (StringUtils.isNotEmpty(loadedSettings)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "load_settings_local");
            JSONObject dataJson = new JSONObject(loadedSettings);
            jsonObject.put("data", dataJson);
            final WebAppHost host = getWebAppHost();
            // Without an attached host the loaded settings are dropped and not retried.
            if (host != null) {
                log.debug(" sendToWebApp: " + jsonObject);
                host.sendToWebApp(jsonObject.toString());
            }
        }

        return null;
    }
    /**
     * Merges the page's data object into the JSON already stored under getStorageKey: incoming
     * keys overwrite, other stored keys stay, and requestID is skipped. Example: stored
     * {"a":1,"b":2} plus data {"b":3,"requestID":7} gives {"a":1,"b":3}.
     */
    @Override
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {

        final String storageKey = getStorageKey();
        log.debug("processSaveSettingsLocal storageKey=" + storageKey);
        if (StringUtils.isNotEmpty(storageKey)) {
            PersistentConfig persistentConfig = PersistentConfig.instance;
            // A null default means no earlier settings, so the merge starts from an empty object.
            final String existingSettings = persistentConfig.getStringOrDefault(storageKey, null);

            /* Extract "data" from rawMessage as our settings */

            JSONObject settingsJson;
            if (StringUtils.isNotEmpty(existingSettings)) {
                settingsJson = new JSONObject(existingSettings);
            } else {
                settingsJson = new JSONObject();

            }

            // getJSONObject throws when data is missing or not an object, which ends the call
            // before anything is written.
            JSONObject dataJson = rawMessage.getJSONObject("data");
            log.debug("  dataJson=" + dataJson);

            Iterator<String> keys = dataJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // requestID identifies one page request, so it is left out of the persisted
                // settings.
                if (StringUtils.equal(key, "requestID"))
                    continue;
                settingsJson.put(key, dataJson.get(key));
            }

            log.debug("  updated settingsJson=" + settingsJson);

            final String settingsStr = settingsJson.toString();
            persistentConfig.putString(storageKey, settingsStr);

        }
        return null;
    }

    /**
     * Routes each known page action to its handler; each handler replies by sending directly and
     * returns null. Unknown actions are logged as warnings and handed to the base class.
     */
    @Override
    public String preProcessCustomSentData( final JSONObject raw, String action) throws JSONException {
        log.debug("TradingViewChartWebAppSubscription.preProcessCustomSentData action=" + action + "; rawMessage=" + raw);
        
        if (StringUtils.equal(action, "get_symbol_data")) {
            return processGetSymbolDataAction( raw );
        } else if (StringUtils.equal(action, "get_md_history")) {
            return processGetMdHistoryAction( raw );
        } else if (StringUtils.equal(action, "get_md_update")) {
            return processGetMarketUpdateAction( raw );
        } else if (StringUtils.equal(action, "get_indicators")) {
            return processGetIndicatorsAction( raw );
        } else if (StringUtils.equal( action, "save_chart_settings" )) {
            return processSaveChartSettingsAction( raw );
        } else if (StringUtils.equal( action, "subscribe_orders" )) {
            return processSubscribeOrdersAction( raw );
        } else if (StringUtils.equal( action, "cancel_order" )) {
            return processCancelOrderAction( raw );
        } else if (StringUtils.equal( action, "modify_order" )) {
            return processModifyOrderAction( raw );
        } else  if ( StringUtils.equal( action, "load_settings_local")) {
            return processLoadSettingsLocalAction();
        }

        log.warning("TradingViewChartWebAppSubscription.preProcessCustomSentData unsupported action=" + action + "; rawMessage=" + raw);
        return super.preProcessCustomSentData( raw, action );
    }

    /**
     * During resubscribe the load is marked as a reload before the base class loads the page.
     */
    @Override
    public boolean loadWebApp(WebAppLoadData webAppRemoteUrlLoadData) {
        log.debug("TradingViewChartWebAppSubscription.loadWebApp m_inResubscribe=" + resubscribing + "; webAppRemoteUrl=" + webAppRemoteUrlLoadData);

        if (resubscribing) {
            webAppRemoteUrlLoadData.setReload(true);
        }
        return super.loadWebApp(webAppRemoteUrlLoadData);
    }

    @Override
    public boolean errorHandle(int errorCode, String errorMsg) {
        log.err("TradingViewChartWebAppSubscription.errorHandle errorCode=" + errorCode + "; message=" + errorMsg );
        return super.errorHandle( errorCode, errorMsg);
    }

    @Override
    public boolean directSendMessageToWebApp(final String data) {
        log.debug("TradingViewChartWebAppSubscription.directSendMessageToWebApp data=" + data);
        return super.directSendMessageToWebApp(data);
    }

    /**
     * Shows the refresh progress; the cancel listener calls it when a cancel starts.
     */
    public void restartRefresh() {
        refreshTimer.show();
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.TRADING_VIEW_CHART;
    }

    /**
     * After the base binding, an existing orders subscription gets its listener re-added and a
     * fresh order list, so the rebound page shows current orders.
     */
    @Override
    public void onFragmentBound(ActivityFeatures activityFeatures) {
        super.onFragmentBound(activityFeatures);

        if (ordersRequested) {
            final OrderHolder model = chartActivity.getOrders();
            if (model != null) {
                model.addListener(ordersCallback);
                sendOrdersToWebApp("preBind: ");
            }
        }
    }

    /* Re-requests the initial chart data */
    @Override
    public void subscribeData() {
        super.subscribeData();

        // Only runs after an initial history request. The chart is reset for that contract and
        // baseKey is resubmitted; pan requests stored only in requestedKey are not replayed.
        if (baseKey != null) {
            chartActivity.resetChart(baseKey.getConidExchange());
            chartActivity.submitChartRequest(baseKey, false);
        }
    }

    /**
     * The flag is true only while the base resubscribe runs, and loadWebApp reads it during that
     * call. lastStartTime is cleared so the next series is not mistaken for an update of the old
     * one.
     */
    @Override
    public void resubscribe() {
        resubscribing = true;
        lastStartTime = null;
        super.resubscribe();
        resubscribing = false;
    }

    /**
     * Clears the refresh progress asynchronously through the base state mechanism.
     */
    public void resetWebAppRefresh() {
        clearStateAsync(refreshTimer);
    }


    public Control getControlApp() {
        return Control.getInstance();
    }

    /**
     * Must be called before page actions arrive. If the chart already has an OrderHolder, the
     * shared ordersCallback listens to it from now on.
     */
    public void bindChartActivity(final ChartSubscription _chartActivity) {
        this.chartActivity = _chartActivity;

        final OrderHolder ordersHolder = _chartActivity.getOrders();
        if (ordersHolder != null) {
            ordersHolder.addListener(ordersCallback);
        }
    }

    private void handleOrdersChanged() {
        onOrdersModelCallback();
    }

    /**
     * Runs on every order-model change. Orders are pushed only after the page subscribed; before
     * that the size is only logged.
     */
    private void onOrdersModelCallback() {
        final int size = chartActivity.getOrders().getItems().size();
        log.debug("onOrdersModelCallback ordersRequestedByWebApp=" + ordersRequested + "; ordersModel.size=" + size);
        if (ordersRequested) {
            sendOrdersToWebApp("ordersCallback: ");
        }
    }

    /**
     * Runs when the user confirms the cancel dialog. Login and active status are checked again
     * because either may have changed while the dialog was open.
     */
    private void onCancelOrderConfirmed(OrderRecord2 order) {
        log.debug("onCancelOrderConfirmed for " + order);

        if (!getControlApp().isLoggedIn()) {
            log.err("onCancelOrderConfirmed: ignored - not logged in");
            return;
        }

        /* Cancel is allowed only for an active order status */
        final String orderStatus = order.getOrderStatus();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatuses.isActive(orderStatus)) {
            log.err("onCancelOrderConfirmed: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }

        // The listener gives the cancel action the host activity and the order id, permits the
        // cancel, and sets no dismiss or negative callbacks. A confirmation goes to
        // handleOrderCancelled, an error to the message dialog, and the start of the cancel shows
        // progress.
        final OrderCancelAction cancelAction = new OrderCancelAction(new OrderCancelAction.Listener() {
            @Override
            public FragmentActivity activity() {
                return (FragmentActivity) TradingViewChartWebAppSubscription.this.activity();
            }

            @Override public DialogInterface.OnDismissListener dialogDismissListener() { return null; }

            @Override public Runnable negativeCalBack() { return null; }

            @Override public boolean cancelIsAllowed() { return true; }

            @Override public Long orderId() { return order.getId(); }

            @Override
            public OrderCallback cancelOrderProcessor() {
                return new OrderCallback() {

                    @Override
                    public void onOrderUpdate(OrderQueryRequest confirmation) {
                        handleOrderCancelled(confirmation);
                    }

                    @Override
                    public void onError(String message) {
                        log.err("OrderCancel fail(oid=" + order.getId() + "); reason=" + message);
                        setMessageState(message);
                    }
                };
            }

            @Override
            public void cancelStarted() {
                restartRefresh();
            }
        });

        // The currently selected account is passed; the account stored on the order is not used
        // here.
        final account.Account account = getControlApp().getSelectedAccount();
        cancelAction.cancel(account);
    }

    /**
     * The confirmation's portfolio value is read as the order id and its account value as a
     * failure list. A non-empty list is shown in a dialog; otherwise the progress is cleared. In
     * both cases the order list is resent.
     */
    private void handleOrderCancelled(OrderQueryRequest confirmation) {
        log.debug("onOrderCancelled confirmation=" + confirmation);

        final String orderId = confirmation.getPortfolioValue();
        final String failureList = confirmation.getAccountValue();
        log.debug("onOrderCancelled: " + orderId + ", failureList=" + failureList);

        if (StringUtils.isNotEmpty(failureList)) {
            setMessageState(failureList);
        } else {
            resetWebAppRefresh();
        }
        sendOrdersToWebApp("processOrderCancelled: ");
    }

    public void setMessageState(String text) {
        messageState.showDefault(text);
    }

    /**
     * Stores the page's chart type, time period, bar size and session setting in PersistentConfig
     * so later charts start with them. A message without a data object saves nothing.
     */
    private String processSaveChartSettingsAction( final JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processSaveChartSettingsAction rawMessage=" + rawMessage);

        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            try {
                // optString yields an empty string for absent keys, so these values are never null
                // and toUpperCase has a receiver. An unknown or empty type name is skipped when
                // byName returns null.
                final String lastChartType = dataJson.optString("last_chart_type");
                final String lastTimePeriod = dataJson.optString("last_time_period");
                final String lastBarSize = dataJson.optString("last_bar_size");
                Boolean outsideRth;
                if (dataJson.has("outside_rth")) {
                    // getBoolean throws for values it cannot read as a boolean. All saving happens
                    // after this line, so a bad value saves nothing.
                    outsideRth = dataJson.getBoolean("outside_rth");
                } else {
                    outsideRth = null;
                }
                log.debug("processSaveChartSettingsAction: lastChartType=" + lastChartType + "; lastBarSize=" + lastBarSize
                          + "; lastTimePeriod=" + lastTimePeriod + "; outsideRth=" + outsideRth);

                final ChartType chartType = ChartType.byName(lastChartType.toUpperCase());
                if (chartType != null) {
                    PersistentConfig.instance.setChartType(chartType.id());
                }

                /* time period and bar size exclude each other */
                if (StringUtils.isNotEmpty(lastTimePeriod)) {
                    PersistentConfig.instance.setChartPeriod(lastTimePeriod);
                    PersistentConfig.instance.setChartBarSize(null);
                }

                // Period and bar size clear each other. If both arrive, the bar size wins because
                // it is written last and nulls the period. Example: period "1y" and bar "1d" leave
                // bar size "1d" and no period.
                if (StringUtils.isNotEmpty(lastBarSize)) {
                    PersistentConfig.instance.setChartBarSize(lastBarSize);
                    PersistentConfig.instance.setChartPeriod(null);
                }

                if (outsideRth != null) {
                    PersistentConfig.instance.setChartOrth(outsideRth);
                }
            } catch (JSONException e) {
                log.err("processSaveChartSettingsAction error: " + e, e);
            }
        }
        return null;
    }

    /**
     * Stores a non-zero request id. If the chart trader is supported, it turns on order pushes and
     * sends the first list; otherwise the request is only logged.
     */
    private String processSubscribeOrdersAction( final JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processSubscribeOrdersAction rawMessage=" + rawMessage);

        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                ordersRequestId = requestId;
            }
        }

        final Record rec = (Record)chartActivity.getParams();
        if (ChartModel.supportsChartTrader(rec)) {
            ordersRequested = true;
            // The done orders are recorded before the first push, so orders already finished at
            // subscribe time never reach the page. Orders that finish later are not in the set and
            // keep being sent, unless their status is "Cancelled".
            saveDoneSnapshotOrders();
            sendOrdersToWebApp("processSubscribeOrdersAction: ");
        } else {
            log.err("processSubscribeOrdersAction: subscribe ignored - chartTrader not Supported for " + rec);
        }
        return null;
    }

    /**
     * An empty or missing orderId is ignored; modifyOrder does the parsing and the checks.
     */
    private String processModifyOrderAction( final JSONObject rawMessage ) {
        log.debug("TradingViewChartWebAppSubscription.processModifyOrderAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final String orderId = dataJson.optString("orderId");
            if (StringUtils.isNotEmpty(orderId)) {
                modifyOrder( orderId );
            }
        }
        return null;
    }

    /**
     * An empty or missing orderId is ignored; cancelOrder does the parsing, the checks and the
     * confirmation dialog.
     */
    private String processCancelOrderAction( final JSONObject rawMessage ) {
        log.debug("TradingViewChartWebAppSubscription.processCancelOrderAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final String orderId = dataJson.optString("orderId");
            if (StringUtils.isNotEmpty(orderId)) {
                cancelOrder( orderId );
            }
        }
        return null;
    }

    /**
     * When studies are enabled for the contract's settings key, the list from
     * ChartSubscription.findExtraTimePeriods is converted. A null or empty list gets an immediate
     * empty indicators reply.
     */
    private String processGetIndicatorsAction( final JSONObject raw ) {
        log.debug("TradingViewChartWebAppSubscription.processGetIndicatorsAction rawMessage=" + raw);

        final Record rec = (Record)chartActivity.getParams();
        final String secType = rec.secType();
        final ChartSettings chartSettings = rec.chartSettings();
        final List<String> studies = chartSettings.studiesEnabled(chartSettings.settingsKey(secType)) ? ChartSubscription.findExtraTimePeriods(secType) : null;
        if (LogUtils.isEmpty(studies)) {
            log.debug("no studies configured");
            // Fixed reply with an empty indicators array, so the page does not keep waiting for
            // indicators.
            boolean b = directSendMessageToWebApp("{\"data\":{\"indicators\":[]},\"action\":\"indicators\"}");
            log.debug("  directSendMessageToWebApp success=" + b);
        } else {
            /* Convert to TV */
            final StudyConvertRequest studyConvertRequest = StudyConvertRequest.of(studies);
            log.debug("requesting ConvertTradingViewStudies convertRequest=" + studyConvertRequest);
            // The converted studies come back through the message callback, so this reply reaches
            // the page later, in onStudiesConverted.
            Control.getInstance().sendMessage(studyConvertRequest, msg -> onStudiesConverted(msg));
        }

        return null;
    }

    /**
     * Sets up streaming updates: stores a non-zero request id and the resolution, then clears both
     * sent markers so the next md_update repeats static_data.
     */
    private String processGetMarketUpdateAction( final JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetMarketUpdateAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                updateRequestId = requestId;
            }
            // optString gives an empty string when resolution is absent, and sendUpdateTick then
            // sends no itvl.
            resolution = dataJson.optString("resolution");
            sentResolution = null;
            sentSymbol = null;
        }
        return null;
    }

    /**
     * Builds the symbol_data reply from the contract Record and its optional ContractInfo. Without
     * ContractInfo those fields are null, and org.json put with a null value removes the key, so
     * they are left out.
     */
    private String processGetSymbolDataAction( final JSONObject rawMessage ) {
        log.debug("TradingViewChartWebAppSubscription.processGetSymbolDataAction rawMessage=" + rawMessage);

        final BaseActivity a = (BaseActivity)activity();
        if (a instanceof OrderFieldBase) {
            ((OrderFieldBase)a).tvChartInitialized();
        }

        final Record rec = (Record) chartActivity.getParams();
        final ContractInfo cd = rec.contractInfo();
        final String underlying = cd != null ? cd.underlying() : null;
        final String companyName = cd != null ? cd.companyName() : null;
        final String listingExchange = cd != null ? cd.listingExchange() : null;
        final String description = cd != null ? cd.description() : null;
        final String industry = cd != null ? cd.industry() : null;
        final String category = cd != null ? cd.category() : null;
        final String secType = rec.secType();
        final SecType st = SecType.fromCode(secType);
        final String securityType = toSecurityTypeString(st);
        final String currency = rec.currency();
        String priceScale = rec.priceScale();
        final String minmov = rec.minMov();
        final String minmov2 = rec.minMov2();

        final String directedExchange = rec.directedExchange();
        final ConidExchange conidExchange = rec.conidExchange();
        // Exchange precedence is the directed exchange, then the conid's exchange, then the
        // listing exchange. Example: an empty directed exchange with a non-empty conid exchange
        // uses the conid exchange.
        final String exchange = StringUtils.isNotEmpty(directedExchange) ?  directedExchange :
                                    (StringUtils.isNotEmpty(conidExchange.exchange()) ? conidExchange.exchange() : listingExchange);

        String symbolDescription = buildSymbolDescription(rec, st, cd);

        log.debug(   "underlying=" + underlying + "; description=" + description + "; companyName=" + companyName + "; listingExchange=" + listingExchange +
                     "; industry=" + industry + "; category=" + category + "; secType=" + secType + "; currency=" + currency +
                     "; priceScale=" + priceScale + "; minMov=" + minmov + "; minMov2=" + minmov2 + "; directedExchange=" + directedExchange +
                     "; conidEx=" + conidExchange + "; exchange=" + exchange + "; symbolDescription=" + symbolDescription );

        // The listing exchange falls back to the exchange chosen above when it is empty.
        String listingExchange2 = StringUtils.isEmpty(listingExchange) ? exchange : listingExchange;

        // Scientific notation is turned into plain digits, for example "1E+2" becomes "100". Only
        // an uppercase E is checked, and a value that does not parse is left unchanged.
        if (priceScale != null && priceScale.contains("E")) {
            try {
                BigDecimal b = new BigDecimal(priceScale);
                String fixedS = b.toPlainString();
                log.warning("priceScale with E '" + priceScale + "'. Fixed to '" +  fixedS + "'");
                priceScale = fixedS;
            } catch (Exception e) {
                /* not fixed */
                log.err("invalid priceScale = " + priceScale);
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject symbolDataJson = new JSONObject();
            symbolDataJson.put("sym", underlying);
            symbolDataJson.put("sym_des", symbolDescription);
            symbolDataJson.put("sym_type", securityType);
            symbolDataJson.put("exch", exchange);
            symbolDataJson.put("list_exch", listingExchange2);
            symbolDataJson.put("currency", currency);
            if (StringUtils.isNotEmpty(industry)) {
                symbolDataJson.put("industry", industry);
            }

            if (StringUtils.isNotEmpty(category)) {
                symbolDataJson.put("sector", category);
            }

            // minmov is always put, so a null value drops the key.
            symbolDataJson.put("minmov", minmov);

            if (StringUtils.isNotEmpty(minmov2)) {
                symbolDataJson.put("minmov2", minmov2);
                // fractional is added only when minmov2 is present and not "0". With "0", minmov2
                // is sent without the flag.
                if (!StringUtils.equal(minmov2, "0")) {
                    symbolDataJson.put("fractional", "true");
                }
            }

            if (StringUtils.isNotEmpty(priceScale)) {
                symbolDataJson.put("pricescale", priceScale);
            }

            JSONArray allowedBarSizesJson = new JSONArray();
            final ChartSettings chartSettings = rec.chartSettings();
            // The allowed bar sizes and time periods are copied in list order from the chart
            // settings for this sec type.
            final List<String> allowedBarSizes = chartSettings.barSizes(secType);
            log.debug("allowedBarSizes=" + allowedBarSizes);
            for (String barSize  : allowedBarSizes) {
                allowedBarSizesJson.put(barSize);
            }
            symbolDataJson.put("allowed_bar_size", allowedBarSizesJson);

            JSONArray allowedTimePeriodsJson = new JSONArray();

            final List<String> allowedTimePeriods = chartSettings.timePeriods(secType);
            log.debug("allowedTimePeriods=" + allowedTimePeriods);
            for (String timePeriod : allowedTimePeriods) {
                allowedTimePeriodsJson.put(timePeriod);
            }
            symbolDataJson.put("allowed_time_period", allowedTimePeriodsJson);

            // Sent as the string "true" or "false", not as a JSON boolean.
            symbolDataJson.put("outside_rth", Boolean.toString(chartSettings.supportsOrth()));

            JSONObject tmp = new JSONObject();
            tmp.put("symbol_data", symbolDataJson);

            jsonObject.put("action", "symbol_data");
            jsonObject.put("data", tmp);
            
            log.debug(" symbol_data json for webapp=" + jsonObject);

            boolean b = directSendJsonToWebApp(jsonObject);
            log.debug("  directSendMessageToWebApp success=" + b);
        } catch (JSONException e) {
            log.err("symbol_data error: " + e, e);
        }
        return null;
    }

    /**
     * Turns a page history request into a chart request. The defaults are 100 bars, period "1y",
     * bar "1d" and direction 0. Zero or empty fields count as absent, and first_request equal to 1
     * forces direction 0.
     */
    private String processGetMdHistoryAction( final JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetMdHistoryAction rawMessage=" + rawMessage);

        int direction = 0;
        int totalBars = 100;
        String period = "1y";
        String bar = "1d";
        boolean outsideRth = false;
        int multiplier = 0;

        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                historyRequestId = requestId;
            }

            final String p = dataJson.optString("period");
            if (StringUtils.isNotEmpty(p)) {
                period = p;
            }

            final String b = dataJson.optString("bar");
            if (StringUtils.isNotEmpty(b)) {
                bar = b;
            }

            // Direction -1 pans backward in buildTimeSeriesKey. Any other non-zero value submits
            // without panning but still does not replace baseKey.
            direction = dataJson.optInt("direction");
            boolean firstRequest = dataJson.optInt("first_request") == 1;
            if (firstRequest) {
                direction = 0;
            }

            int t = dataJson.optInt("totalBars");
            if (t != 0) {
                totalBars = t;
            }

            final int m = dataJson.optInt("multiplier");
            if (m != 0) {
                multiplier = m;
            }

            // A missing outside_rth counts as false.
            outsideRth = dataJson.optBoolean("outside_rth", false);
        }

        final TimeSeriesKey timeSeriesKey = buildTimeSeriesKey(period, bar, direction, totalBars, outsideRth, multiplier);
        // Only an initial request (direction 0) becomes the base key that subscribeData replays;
        // every request becomes the key onBitmapReady waits for.
        if (direction == 0) {
            baseKey = timeSeriesKey;
        }
        requestedKey = timeSeriesKey;

        log.debug(" request chart TimeSeriesKey=" + timeSeriesKey);
        // Set before submitting, so the result that answers this request goes out as a full
        // md_history snapshot.
        pendingSnapshot = true;
        chartActivity.submitChartRequest(timeSeriesKey, false);
        return null;
    }

    /**
     * The renderer draws nothing. It receives chart results for this subscription and turns them
     * into page messages, so the look-and-feel, loading, touch and disposal hooks are empty.
     */
    public ChartRenderer createChartRenderer() {
        return new ChartRenderer() {

            // Counter returned by getWidth; each call returns the current value and increments it,
            // starting at 1.
            private int nextId = 1;

            @Override
            public void showLoadingMessage(String msg, TimeSeriesKey timeSeriesKey) {
            }

            @Override public ChartBitmapInfo getLookAndFeel() { return null; }

            @Override
            public void onBitmapReady(TimeSeriesKey key, ChartPaintData chartPaintData) {
                // Progress results are dropped. Results whose key matches neither requestedKey nor
                // baseKey are logged and dropped. A matching result with chart data becomes a
                // snapshot or update, and one without output may become an error reply.
                log.debug("onBitmapReady key=" + key + "; pendingSnapshot=" + pendingSnapshot + "; chartPaintData: " + chartPaintData.describe());

                if (chartPaintData.isProgress()) {
                    return; /* ignore progress */
                }

                if (StringUtils.objectsEqual(requestedKey, key) || StringUtils.objectsEqual(baseKey, key)) {
                    ChartPaintOutput output = chartPaintData.output();
                    if (output != null) {
                        final ChartData chartData = output.chartData();
                        if (chartData != null) {
                           TickSeries graphData = chartData.tickSeries();
                           String startTimeStr = null;
                           // fixDateStr, factor and volumeFactor are read here only for logging;
                           // the senders read the factors again.
                           String fixDateStr = graphData.startTime().fixDateStr();
                           long factor = graphData.factor();
                           long volumeFactor = graphData.volumeFactor();

                           log.debug(" factor=" + factor + "; volumeFactor=" + volumeFactor + "; startTime.fixDateStr=" + fixDateStr);
                           int nTicks = graphData.size();
                           log.debug("    graphData.size=" + nTicks);
                           // An empty series leaves startTimeStr null, and sendSnapshotTicks then
                           // leaves startTime out.
                           if (nTicks > 0) {
                               PriceBar firstTick = graphData.tick(0);
                               log.debug("    firstTick=" + firstTick);
                               PriceBar lastTick = graphData.tick(nTicks - 1);
                               log.debug("    lastTick=" + lastTick);

                               long msecTime = firstTick.time();
                               Date date = new Date(msecTime);
                               startTimeStr = dateFormat.format(date);
                               log.debug("    startTimeStr=" + startTimeStr);
                           }
                           // The same start time as last time means the same series has new bars,
                           // so only the last bar is sent. A changed start time is remembered and
                           // sent as a snapshot if a history request is pending, otherwise as an
                           // update.
                           if (StringUtils.equal(startTimeStr, lastStartTime)) {
                               sendUpdateTick(graphData);
                           } else {
                               lastStartTime = startTimeStr;
                               if (pendingSnapshot) {
                                   sendSnapshotTicks(graphData, startTimeStr);
                               } else {
                                   sendUpdateTick(graphData);
                               }
                           }
                        }
                    } else {
                       // Without output the error text, if any, is sent back as an md_history
                       // error for the pending history request.
                       String errorMsg = chartPaintData.errorMessage();
                       if (errorMsg != null) {
                          processError( errorMsg  );
                       }
                    }

                } else {
                    log.err("onBitmapReady mismatch: waiting timeSeriesKey=" + requestedKey + "; input timeSeriesKey=" + key);
                    /* ignored */
                }
            }

            // Prices are stored as longs scaled by factor, and Long.MAX_VALUE marks a missing
            // value that is left out. Example: open 12345 with factor 100 gives 123.45, and volume
            // 7 with volumeFactor 1000 gives 7000. The time is sent unchanged.
            private JSONObject buildTickJson( long factor, long volumeFactor, PriceBar tick) throws JSONException {
                JSONObject tickJson = new JSONObject();
                putScaledValue(tickJson, "o", tick.open(), factor);
                putScaledValue(tickJson, "h", tick.high(), factor);
                putScaledValue(tickJson, "l", tick.low(), factor);
                putScaledValue(tickJson, "c", tick.close(), factor);

                final long v = tick.volume();
                if (v != Long.MAX_VALUE) {
                    tickJson.put("v", v * volumeFactor);
                }

                final long t = tick.time();
                tickJson.put("t", t);
                return tickJson;
            }

            // pendingSnapshot is read before being cleared, so this snapshot can carry the price
            // display rule while later results for the same series go out as updates.
            private void sendSnapshotTicks( TickSeries graphData, String startTimeStr) {

                final boolean isInitialLoad = pendingSnapshot;
                pendingSnapshot = false;

                try {
                    long factor = graphData.factor();
                    long volumeFactor = graphData.volumeFactor();
                    JSONArray ticksJson = new JSONArray();
                    int nTicks = graphData.size();
                    log.debug("processSnapshotTicks ticks.num=" + nTicks + "; requestId=" + historyRequestId );
                    for (int i=0; i < nTicks; i++) {
                        PriceBar tick = graphData.tick(i);
                        JSONObject tickJson = buildTickJson(factor, volumeFactor, tick);
                        ticksJson.put(tickJson);
                    }

                    JSONObject mdHistoryJson = new JSONObject();
                    // startTime is left out when the series is empty.
                    if (startTimeStr != null) {
                        mdHistoryJson.put("startTime", startTimeStr);
                    }

                    if (isInitialLoad)
                        buildPriceDisplayRule(graphData, mdHistoryJson);

                    mdHistoryJson.put("data", ticksJson);

                    JSONObject jsonObject = new JSONObject();
                    JSONObject tmp = new JSONObject();
                    tmp.put("requestID", historyRequestId);
                    tmp.put("md_history", mdHistoryJson);

                    jsonObject.put("action", "md_history");
                    jsonObject.put("data", tmp);
                    log.debug(" md_history json for webapp=" + jsonObject);

                    boolean b = directSendJsonToWebApp(jsonObject);
                    log.debug("  directSendMessageToWebApp success=" + b);
                } catch (JSONException e) {
                    log.err("processSnapshotTicks error: " + e, e);
                }
            }

            // Sends only the newest bar as md_update. Ticks are dropped before the page asked for
            // updates, when the series is empty, or when the last bar has no bar data.
            private void sendUpdateTick( TickSeries graphData) {
                int nTicks = graphData.size();
                log.debug("processUpdateTick: graphData.size=" + nTicks);
                if (nTicks > 0) {

                    if (updateRequestId == 0) {
                        log.debug("MarketUpdate not yet requested by webapp - ignoring");
                        return;
                    }

                    /* only the last tick is sent */
                    PriceBar lastTick = graphData.tick(nTicks-1);
                    log.debug("    lastTick=" + lastTick);

                    try {

                        if (!lastTick.hasBarData()) {
                            log.warning("ignored: lastTick has no bar data: " + lastTick);
                            return;
                        }

                        JSONObject staticDataJson = new JSONObject();
                        boolean modifiedStatic = false;
                        // Static data is sent once after each get_md_update. Example: after
                        // resolution "5", the first tick carries itvl "5" and later ticks carry
                        // none until the page asks again.
                        if (sentResolution == null) {
                            if (StringUtils.isNotEmpty(resolution)) {
                                staticDataJson.put("itvl", resolution); /* the requested resolution */
                                sentResolution = resolution;
                                modifiedStatic = true;
                            }
                        }

                        if (sentSymbol == null) {
                            final ContractInfo cd = ((Record) chartActivity.getParams()).contractInfo();
                            if (cd != null) {
                                final String underlying = cd.underlying();
                                if (StringUtils.isNotEmpty(underlying)) {
                                    staticDataJson.put("sym", underlying);
                                    sentSymbol = underlying;
                                    modifiedStatic = true;
                                }
                            }
                        }

                        JSONObject tickJson = buildTickJson(graphData.factor(), graphData.volumeFactor(), lastTick);
                        JSONObject tmp = new JSONObject();
                        tmp.put("requestID", updateRequestId);
                        tmp.put("md_update", tickJson);
                        /* static data is sent only when it changed */
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "md_update");
                        if (modifiedStatic)
                            jsonObject.put("static_data", staticDataJson);
                        jsonObject.put("data", tmp);
                        log.debug(" md_update json for webapp=" + jsonObject);

                        boolean b = directSendJsonToWebApp(jsonObject);
                        log.debug("  directSendMessageToWebApp success=" + b);
                        } catch (JSONException e) {
                            log.err("processUpdateTick error: " + e, e);
                        }
                } else {
                    log.err("processUpdateTick IGNORED graphData.size==0");
                }
            }

            // Adds priceDisplayRule only when the price rules have a rule type or a denominator
            // display value. The priceInc table is added only when the price and increment lists
            // are both non-null and the same length, pairing each parsed price as lowEdge with its
            // increment string.
            private void buildPriceDisplayRule(final TickSeries graphData, JSONObject mdHistoryJson) throws JSONException {
                final PriceRules priceRules = graphData.priceRules();
                final Integer ruleType = priceRules.ruleType();
                final String denomDisplayValue = priceRules.denomDisplayValue();
                if (ruleType != null || denomDisplayValue != null) {
                    JSONObject priceDisplayRuleJson = new JSONObject();
                    if (ruleType != null) {
                        priceDisplayRuleJson.put("ruleType", ruleType);
                    }
                    if (denomDisplayValue != null) {
                        priceDisplayRuleJson.put("denomDisplayValue", denomDisplayValue);
                    }

                    final List<String> prices = graphData.prices();
                    final List<String> increments = graphData.increments();
                    if (prices != null && increments != null) {
                        final int num  = prices.size();
                        if (num == increments.size()) {
                            JSONArray priceIncJson = new JSONArray();
                            for (int i=0; i < num; i++) {
                                double lowEdge = priceRules.parsePrice(prices.get(i)).doubleValue();
                                String increment = increments.get(i);
                                JSONObject obj = new JSONObject();
                                obj.put( "lowEdge", lowEdge);
                                obj.put( "value", increment);
                                priceIncJson.put( obj );
                            }
                            priceDisplayRuleJson.put("priceInc", priceIncJson);
                        }
                    }
                    mdHistoryJson.put("priceDisplayRule", priceDisplayRuleJson);
                }
            }

            // Returns 1, 2, 3 and so on, one higher on each call, while the height is always 1.
            @Override
            public int getWidth() { return nextId++; }

            @Override
            public int getHeight() { return 1; }

            // Divides as doubles and leaves the field out when the value is Long.MAX_VALUE. A zero
            // factor gives a non-finite double, which org.json rejects with JSONException.
            private void putScaledValue(JSONObject jsonObject, String fieldName, long priceFactored, long factor) throws JSONException {
                if (priceFactored != Long.MAX_VALUE) {
                    double p = (double) priceFactored / (double) factor;
                    jsonObject.put(fieldName, p);
                }
            }

            // Clears the pending snapshot so a later result is not sent as history for the failed
            // request, then replies with an md_history error that carries the history request id.
            private void processError(String message) {
                pendingSnapshot = false;
                try {
                    log.debug("processError requestId=" + historyRequestId + "; errorText=" + message);

                    JSONObject tmp = new JSONObject();
                    tmp.put("requestID", historyRequestId);
                    tmp.put("error", message);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "md_history");
                    jsonObject.put("data", tmp);
                    log.debug(" md_history json for webapp=" + jsonObject);

                    boolean b = directSendJsonToWebApp(jsonObject);
                    log.debug("  directSendMessageToWebApp success=" + b);
                } catch (JSONException e) {
                    log.err("processError error: " + e, e);
                }
            }

            @Override
            public void onChartTouch(ChartTraderLine line, MotionEvent event) {} // N/A

            @Override
            public boolean isDisposed(ConidExchange conidEx) { return false; } // N/A
        };
    }

    @Override
    public void onPageLoaded(String event, Integer eventId) {
        log.debug("TradingViewChartWebAppSubscription.onPageLoaded url=" + event);
        super.onPageLoaded( event, eventId );
    }

    /**
     * Adds the id of every order whose status is done to doneSnapshotOrders, skipping ids already
     * there. Every row is cast to LiveOrderRow, and rows without an order record are skipped.
     */
    private void saveDoneSnapshotOrders() {
        final BaseListModel model = chartActivity.getOrders();
        if (model == null) {
            log.err("saveDoneSnapshotOrders ignored: null ordersModel");
            return;
        }
        final OrderRowList tmpModelTable = model.getItems();
        final int size = tmpModelTable.size();
        log.debug("saveDoneSnapshotOrders: ordersModel.size=" + size);

        for (int i=0; i < size; i++) {
            final BaseColumnModel tableRow = tmpModelTable.getRow(i);
            log.debug(" tableRow[" + i + "]=" + tableRow);

            final LiveOrderRow row = (LiveOrderRow) tableRow;
            final OrderRecord2 orderRecord = row.getOrderRecord();
            log.debug("  orderRecord=" + orderRecord);
            if (orderRecord != null) {
                final Long oid = orderRecord.getId();
                final String orderStatus = orderRecord.getOrderStatus();
                log.debug("   id=" + oid + "; orderStatus=" + orderStatus);
                final boolean isDone = OrderStatuses.isDone(orderStatus);
                if (isDone && !doneSnapshotOrders.contains(oid)) {
                    doneSnapshotOrders.add(oid);
                    log.debug(" added to doneSnapshotOrders: " + orderRecord.getDescription());
                }
            }
        }
        log.debug(" doneSnapshotOrders.size=" + doneSnapshotOrders.size() + ": " + doneSnapshotOrders);
    }

    /**
     * A null build result, from a missing model or a JSON error, sends nothing.
     */
    private void sendOrdersToWebApp(String prefix) {
        final JSONObject jsonObject = buildOrdersJson();
        log.debug(prefix + jsonObject);
        if (jsonObject != null) {
            final String s = jsonObject.toString();
            boolean b = directSendMessageToWebApp(s);
            log.debug(" directSendMessageToWebApp success=" + b);
            b = directSendMessageToWebApp(s);
            log.debug(" directSendMessageToWebApp success2=" + b);
        }
    }

    /**
     * Lists the orders for the page. It skips orders done at subscribe time, orders whose status
     * is exactly "Cancelled", and orders without a side. It returns null when there is no model or
     * when JSON building fails.
     */
    private JSONObject buildOrdersJson() {
        final BaseListModel model = chartActivity.getOrders();
        if (model == null) {
            log.err("buildOrdersJson ignored: null ordersModel");
            return null;
        }

        try {
            final OrderRowList tmpModelTable = model.getItems();
            final int size = tmpModelTable.size();

            log.debug("buildOrdersJson: ordersModel.size=" + size);

            JSONArray ordersJson = new JSONArray();

            for (int i=0; i < size; i++) {
                final BaseColumnModel tableRow = tmpModelTable.getRow(i);
                log.debug(" tableRow[" + i + "]=" + tableRow);

                final LiveOrderRow row = (LiveOrderRow) tableRow;
                final OrderRecord2 orderRecord = row.getOrderRecord();
                if (orderRecord != null) {
                    log.debug("  orderRecord=" + orderRecord);
                    Long oid = orderRecord.getId();
                    // Long ids are compared by value through equals, so a boxed id from a new
                    // record still matches a stored one.
                    if (doneSnapshotOrders.contains(oid)) {
                        log.debug("  ignore snapshot time DONE order " + orderRecord.getDescription());
                        continue;
                    }

                    final String orderStatus = orderRecord.getOrderStatus();
                    if (StringUtils.equal("Cancelled", orderStatus)) {
                        log.debug("  ignore cancelled order " + orderRecord.getDescription());
                        continue;
                    }

                    String orderDesc = orderRecord.getDescription();
                    final String priceStr = orderRecord.getPriceStr();
                    Character side = orderRecord.getSide();

                    // Orders without a side cannot be drawn as buy or sell, so they are skipped.
                    // Only the first such order in the process goes to analytics.
                    if (side == null) {
                        log.log("Error: orderRecord without side: " + orderRecord, true);
                        if (!sideErrorReported) {
                            reportMissingSide(orderRecord);
                            sideErrorReported = true;
                        }
                        continue;
                    }

                    Number qty = orderRecord.quantity();

                    // A missing or unparsable price stays null, and put then drops the price key
                    // for that order.
                    Double price = null;
                    if (StringUtils.isNotEmpty(priceStr)) {
                        try {
                            price = Double.parseDouble( priceStr );
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject orderJson = new JSONObject();
                    orderJson.put("id", oid.toString());
                    orderJson.put("qty", qty);
                    orderJson.put("side", side.toString());
                    orderJson.put("price", price);
                    orderJson.put("orderDesc", orderDesc);
                    ordersJson.put(orderJson);
                }
            }

            JSONObject tmp = new JSONObject();
            tmp.put("requestID", ordersRequestId);
            tmp.put("orders", ordersJson);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "subscribe_orders");
            jsonObject.put("data", tmp);
            log.debug(" buildOrdersJson json for webapp=" + jsonObject);
            return jsonObject;

        } catch (JSONException e) {
            log.err("error in buildOrdersJson: " + e, e);
            return null;
        }
    }

    /* Returns -1 for a missing or invalid order id */
    private long parseOrderId(String caller, String orderIdStr) {
        // Examples: "42" gives 42, "4x" gives -1 with a log entry, and an empty string gives -1.
        if (StringUtils.isNotEmpty(orderIdStr)) {
            try {
                return Long.parseLong(orderIdStr);
            } catch (NumberFormatException e) {
                log.err(caller + ": invalid orderIdStr=" + orderIdStr);
                return -1L;
            }
        }
        log.err(caller + ": null orderId");
        return -1L;
    }

    /**
     * Checks run in order: valid id, logged in, orders model present, order found, order active.
     * Only then does the host activity, if it is an OrderFieldBase, open the order editor.
     */
    private void modifyOrder(String idStr) {
        log.debug("modifyOrder orderIdStr=" + idStr);
        long oid = parseOrderId("onModifyOrder", idStr);
        if (oid == -1L) {
            return;
        }

        if (!getControlApp().isLoggedIn()) {
            log.err("modifyOrder: ignored - not logged in");
            return;
        }

        final OrderHolder ordersHolder = chartActivity.getOrders();
        if (ordersHolder == null) {
            log.err("onModifyOrder ignored: null ordersModel");
            return;
        }

        /* Find orderRecord by oid */
        OrderRecord2 orderRecord = findOrderById( oid, ordersHolder );
        log.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            log.err("onModifyOrder: unknown order with orderId=" + idStr);
            return;
        }

        final String orderStatus = orderRecord.getOrderStatus();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatuses.isActive(orderStatus)) {
            log.err("onModifyOrder: modification is not Allowed for orderStatus=" + orderStatus);
            return;
        }

        /* Launch modify order-edit-panel */
        BaseActivity a  = (BaseActivity) activity();
        if (a instanceof OrderFieldBase) {
             ((OrderFieldBase)a).openOrderEditActivity(orderRecord);
        }
    }

    /**
     * Uses the same checks as modifyOrder, with a read-only session check added after login. It
     * ends by asking for confirmation; the cancel itself runs in onCancelOrderConfirmed after the
     * user answers Yes.
     */
    private void cancelOrder(String idStr) {
        log.debug("cancelOrder requested for orderIdStr=" + idStr);
        long oid = parseOrderId("onModifyOrder", idStr);
        if (oid == -1L) {
            return;
        }

        if (!getControlApp().isLoggedIn()) {
            log.err("cancelOrder: ignored - not logged in");
            return;
        }

        // In a read-only session the host activity starts its RoRw switch and the cancel ends
        // without a dialog.
        if (AppServices.getSessionFacade().isReadOnly()) {
            final BaseActivity a  = (BaseActivity) activity();
            if (a instanceof OrderFieldBase) {
                ((OrderFieldBase)a).startRoRwSwitch();
            }
            return;
        }

        final OrderHolder ordersHolder = chartActivity.getOrders();
        if (ordersHolder == null) {
            log.err("cancelOrder ignored: null ordersModel");
            return;
        }

        /* Find orderRecord by oid */
        OrderRecord2 orderRecord = findOrderById(oid, ordersHolder);
        log.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            log.err("cancelOrder: unknown order with orderId=" + idStr);
            return;
        }

        // The order's account is read only for logging; the cancel later uses the selected
        // account.
        final String accountStr = orderRecord.getAccount();
        log.debug("  accountStr=" + accountStr);

        final String orderStatus = orderRecord.getOrderStatus();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatuses.isActive(orderStatus)) {
            log.err("cancelOrder: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }

        /* show confirm-cancel-dialog */
        cancelConfirmer.requestConfirmation(orderRecord);
    }

    /**
     * Scans the rows in order and returns the first order record whose id equals oid, or null if
     * none matches. Rows without a record are skipped, and every row is cast to LiveOrderRow.
     */
    public static OrderRecord2 findOrderById(long oid, final OrderHolder ordersHolder) {
        long i_oid = oid;
        final OrderRowList tmpModelTableRowList = ordersHolder.getItems();
        OrderRecord2 orderRecord = null;
        for (int j = 0, tmpModelTableRowListSize = tmpModelTableRowList.size(); j < tmpModelTableRowListSize; j++) {
            LiveOrderRow orderRow = (LiveOrderRow) tmpModelTableRowList.getRow(j);
            orderRecord = orderRow.getOrderRecord();
            if (orderRecord != null && i_oid == orderRecord.getId()) {
                break;
            }
            // Cleared on each miss so the loop returns null, not the last row's record, when no id
            // matches.
            orderRecord = null;
        }
        return orderRecord;
    }

    /**
     * Removes the same Runnable that bindChartActivity and onFragmentBound added; chartActivity
     * must be bound.
     */
    public void unbindOrdersListener() {
        final OrderHolder ordersHolder = chartActivity.getOrders();
        if (ordersHolder != null) {
            ordersHolder.removeListener(ordersCallback);
        }
    }

    /**
     * Logs an analytics exception event whose params carry a method value built from the stored
     * user name and the text of the order record.
     */
    private void reportMissingSide(OrderRecord2 oRec) {
        Map params = new HashMap();
        params.put(Analytics.Param.METHOD.id(), Analytics.methodValue(PersistentConfig.instance.getUname()));
        params.put(Analytics.Param.ERROR.id(), "mp19969: " + oRec );

        Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("mp19969: orderRecord without side"), params);
    }

    /**
     * Normalizes the price through the chart's price rules into Double text; a value that parses
     * to 1.5 becomes "1.5". An empty input, or a chart without price rules, returns the input
     * unchanged.
     */
    public String normalizeOrderPrice(String orderPriceStr) {
        if (StringUtils.isNotEmpty(orderPriceStr)) {
            final PriceRules priceRules = chartActivity.getPriceRule();
            if (priceRules != null) {
                orderPriceStr = Double.toString(priceRules.parseOrderPrice(orderPriceStr).doubleValue());
            }
        }
        return orderPriceStr;
    }

    /**
     * The converted studies arrive as a JSON array string, and AccountFields.TV_STUDIES.toJson
     * wraps them into the message for the page. A null result sends nothing.
     */
    private void onStudiesConverted(final ConvertTradingViewStudiesMessage msg) {
        log.debug("ConvertTradingViewStudiesMessage.response: message=" + msg);
        final String jsonArrStr = msg.jsonArray();
        final String tmp = AccountFields.TV_STUDIES.toJson(jsonArrStr);
        log.debug(" json=" + tmp);

        /* Updated indicators to WebApp */
        if (tmp != null) {
            boolean b = directSendMessageToWebApp(tmp);
            log.debug("  directSendMessageToWebApp success=" + b);
        }
    }

    /**
     * Options-like types, commodities and CFDs use contract description plus details. Futures
     * prefix the description with the underlying when ContractInfo exists. Forex uses the
     * description alone. Everything else uses the underlying, or null without ContractInfo.
     */
    private String buildSymbolDescription(Record rec, SecType st, ContractInfo cd) {

        if (st == SecType.FUTURES_OPTIONS ||
            st == SecType.OPTIONS ||
            st == SecType.WARRANT ||
            st == SecType.COMMODITY ||
            st == SecType.CFD ) {
            return rec.contractDescription() + " " + rec.contractDetails();
        } else if (st == SecType.FUTURES) {
            // Example: underlying "U" and description "D" give "U D"; without ContractInfo the
            // result is just "D".
            return cd != null ? cd.underlying() + " " + rec.contractDescription() : rec.contractDescription();
        } else if (st == SecType.FOREX) {
            return rec.contractDescription();
        }
        return cd != null ? cd.underlying() : null;
    }

    /**
     * Seven sec types have fixed page names; any other type falls back to its own label.
     */
    private String toSecurityTypeString(SecType st) {
        if (st == SecType.STOCK) {
            return "stock";
        } else if (st == SecType.OPTIONS) {
            return "option";
        } else if (st == SecType.INDEX) {
            return "index";
        } else if (st == SecType.FOREX) {
            return "forex";
        } else if (st == SecType.FUTURES) {
            return "futures";
        } else if (st == SecType.BAG) {
            return "spread";
        } else if (st == SecType.CFD) {
            return "cfd";
        }

        return st.getLabel();
    }

    /**
     * Builds the key that answers a history request from the contract's chart settings. The
     * periods branch is taken when periods are supported and there is at most one bar size or no
     * bar size was requested. Otherwise the bar size is checked against the allowed sizes.
     */
    private TimeSeriesKey buildTimeSeriesKey(String period,
                                             String barSize,
                                             int direction,
                                             int totalBars,
                                             boolean outsideRth,
                                             int multiplier) {
        /* Conid and secType*/
        final Record rec = (Record)chartActivity.getParams();
        final String secType = rec.secType();

        final ChartSettings chartSettings = rec.chartSettings();

        ChartType chartType = ChartType.BAR; /* by default */
        final List<String> timeSizes = chartSettings.barSizes(secType);
        final List<String> timePeriods = chartSettings.timePeriods(secType);
        final boolean supportsPeriod = chartSettings.supportsTimePeriods(secType);

        // Example: sizes ["1d","1w"], periods supported, bar "" gives the period branch with a BAR
        // chart if the period supports bars. With bar "1h" instead, the else branch replaces "1h"
        // by the nearest allowed size.
        boolean usePeriods = timeSizes.size() > 1 || !supportsPeriod;
        String bSize = barSize;
        String tPeriod = null;

        if (supportsPeriod && (!usePeriods || !StringUtils.isNotEmpty(barSize))) {
            // An empty or unlisted period falls back to the last allowed period. In this branch
            // bSize keeps the requested bar text.
            tPeriod = !StringUtils.isEmpty(period) ? period : timePeriods.get(timePeriods.size()-1);
            if (!timePeriods.contains(tPeriod)) {
                tPeriod = timePeriods.get(timePeriods.size()-1);
            }
            // LINE is used when only one bar size exists or the chosen period does not support
            // bars; otherwise the default BAR stays.
            if (!usePeriods || !chartSettings.supportsBars(secType, tPeriod)) {
               chartType = ChartType.LINE;
            }
        } else {
            bSize = !StringUtils.isEmpty(barSize) && timeSizes.contains(barSize) ? barSize : ChartSubscription.findNearestSize(barSize, timeSizes);
        }

        final ChartSettings.LookAndFeelPrefs lookAndFeelPrefs = chartSettings.lookAndFeel(secType);
        final String[] volumeFields = lookAndFeelPrefs.volumeFields();
        final String settingsKey = chartSettings.settingsKey(secType);

        // Only direction -1 pans backward; every other direction uses no pan.
        final TimeSeriesPan pan = direction == -1 ? TimeSeriesPan.BACKWARD : TimeSeriesPan.NONE;

        final TimeSeriesKey timeSeriesKey = new TimeSeriesKey( rec.conidExchange(),
                                                               settingsKey,
                                                               tPeriod,                     // time-period
                                                               bSize,    // bar-size
                                                               chartType,
                                                               volumeFields,
                                                               null,
                                                               null,
                                                               Boolean.valueOf(outsideRth),
                                                               ChartConfigMapper.forSecType(secType),
                                                               pan
        );
        // The bar count is always set; the multiplier only when positive, so the page's 0 keeps
        // the key's own value.
        timeSeriesKey.setTotalBars(totalBars);
        if (multiplier > 0) {
            timeSeriesKey.setMultiplier(multiplier);
        }
        return timeSeriesKey;
    }

    /**
     * Dialog state that holds the order between the question and the answer. Yes runs
     * onCancelOrderConfirmed and No does nothing. Each requestConfirmation overwrites order, so a
     * second request before an answer replaces the first.
     */
    public class CancelOrderConfirmer extends StatefulSubscriptionActivity.QuestionState {
        public OrderRecord2 order;

        public CancelOrderConfirmer() {
            super();
        }

        @Override
        public void onNo() {}

        @Override
        public void onYes() {
            onCancelOrderConfirmed(order);
        }

        public void requestConfirmation(OrderRecord2 order) {
            this.order = order;
            // The question shows the order description in the cancel confirmation text.
            showQuestion(ResourceStrings.formatString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER_2, order.getDescription()));
        }
    }
}
