package cylerel.shared.chart;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;

import app.orders.OrderRow;

import control.ContractInfo;
import control.OrderSide;
import control.PriceRules;
import control.Record;

import fields.AccountFields;

import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import util.StringUtils;

import utils.OrdersSnapshot;

/**
 * The state of one chart beyond its data: where it is shown (mode), the contract's record, the
 * chart trader's price lines and who listens to touches on them, full screen and auto scroll.
 */
public class ChartModel {
    private static final String TAG = "Chart";
    /** How long a price probability request of the exit strategy stays valid. */
    public static final long PROBABILITY_TIMEOUT_MS = 30000L;

    /** Hears a touch on the chart, with the trader line touched (null when none). */
    public interface TouchListener {
        void onChartTouch(ChartTraderLine trader, MotionEvent event);
    }

    private final ChartView.Mode m_mode;
    private final List<TouchListener> m_touchListeners = new CopyOnWriteArrayList<>();
    private volatile List<ChartTraderLine> m_traderLines = Collections.emptyList();
    private Record m_record;
    private OrderRulesResponse m_orderRules;
    private boolean m_fullScreen;
    private boolean m_priceSelect;
    private boolean m_autoScroll = true;
    private boolean m_active;
    private OrdersSnapshot m_orders;
    private PriceRules m_ordersRules;
    private Account m_alertsAccount;
    private volatile cylerel.shared.activity.orders.OrderRequest m_mainOrder;
    private volatile List<cylerel.shared.activity.orders.AttachOrderHelper> m_linkedOrders = Collections.emptyList();

    public ChartModel(ChartView.Mode mode) {
        m_mode = mode;
    }

    public static boolean isChartDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isDebug() {
        return isChartDebugEnabled();
    }

    public static boolean isLogEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    /** A contract whose record does not restrict the chart. */
    public static boolean supportsContract(ContractInfo record) {
        return ChartConfigMapper.supportsChart(record);
    }

    /** Orders can be placed from the chart of a contract that can be charted and traded. */
    public static boolean supportsOrders(ContractInfo record) {
        return supportsContract(record) && record.canTrade();
    }

    public static boolean supportsChartTrader(ContractInfo record) {
        return supportsOrders(record);
    }

    /** The order types the chart trader draws as a line at their price. */
    public static boolean isChartOrderType(OrderTypeToken token) {
        return token == OrderTypeToken.LIMIT || token == OrderTypeToken.STOP || token == OrderTypeToken.STOP_LIMIT
                || token == OrderTypeToken.LIMIT_IF_TOUCHED || token == OrderTypeToken.MARKET_IF_TOUCHED;
    }

    /**
     * The orders of the chart's contract become its trader lines: each live order of a chart order
     * type at its limit price (stop price for a stop or market-if-touched), on its side. The painter colours the lines
     * by side; buyColor/sellColor are the colours the screen uses for them.
     */
    public void syncOrders(OrdersSnapshot orders, PriceRules rules, int buyColor, int sellColor) {
        m_orders = orders;
        m_ordersRules = rules;
        List<ChartTraderLine> lines = new ArrayList<>();
        if (orders != null) {
            for (Object row : orders) {
                ChartTraderLine line = row instanceof OrderRow ? lineOf(((OrderRow) row).getOrder()) : null;
                if (line != null) {
                    lines.add(line);
                }
            }
        }
        setTraderLines(lines);
    }

    private static ChartTraderLine lineOf(OrderRecord2 order) {
        if (order == null || !order.isLive()) {
            return null;
        }
        OrderTypeToken type = OrderTypeToken.findByCode(order.getOrderType());
        if (!isChartOrderType(type)) {
            return null;
        }
        String price = (type == OrderTypeToken.STOP || type == OrderTypeToken.MARKET_IF_TOUCHED
                ? AccountFields.STOP_PRICE : AccountFields.LIMIT_PRICE).getString(order.source);
        Character side = order.getSide();
        if (StringUtils.isEmpty(price) || side == null) {
            return null;
        }
        try {
            return new ChartTraderLine(Double.parseDouble(price.replace(",", "")), OrderSide.fromCode(side), null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Draws the lines anew from the orders last synced (a new subscription's first data). */
    public void refreshOrders() {
        if (m_orders != null) {
            syncOrders(m_orders, m_ordersRules, 0, 0);
        }
    }

    /** The account whose alerts the chart shows (the selected one when the chart subscribed). */
    public void requestAlertsFor(Account account) {
        m_alertsAccount = account;
    }

    public Account getAlertsAccount() {
        return m_alertsAccount;
    }

    public ChartView.Mode getMode() {
        return m_mode;
    }

    public void addTouchListener(TouchListener listener) {
        if (listener != null && !m_touchListeners.contains(listener)) {
            m_touchListeners.add(listener);
        }
    }

    public void removeTouchListener(TouchListener listener) {
        m_touchListeners.remove(listener);
    }

    /** Hands a touch of the chart (and the trader line under it) to the listeners. */
    public void onTouch(ChartTraderLine trader, MotionEvent event) {
        for (TouchListener listener : m_touchListeners) {
            listener.onChartTouch(trader, event);
        }
    }

    public List<ChartTraderLine> getTraderLines() {
        return m_traderLines;
    }

    public void setTraderLines(List<ChartTraderLine> lines) {
        m_traderLines = lines != null ? Collections.unmodifiableList(new ArrayList<>(lines)) : Collections.<ChartTraderLine>emptyList();
    }

    public void setRecord(Record record) {
        m_record = record;
    }

    public Record getRecord() {
        return m_record;
    }

    /** The order rules the lines' prices are checked and rounded with. */
    public void applyOrderRules(OrderRulesResponse rules) {
        m_orderRules = rules;
    }

    public OrderRulesResponse getOrderRules() {
        return m_orderRules;
    }

    /** The chart is opened to pick a price (its touches select a price rather than trade). */
    public void setPriceSelect(boolean priceSelect) {
        m_priceSelect = priceSelect;
    }

    public void setFullScreen(boolean fullScreen) {
        m_fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return m_fullScreen;
    }

    /** Whether the chart follows the newest bar. */
    public void setAutoScroll(boolean autoScroll) {
        m_autoScroll = autoScroll;
    }

    public boolean isAutoScroll() {
        return m_autoScroll;
    }

    public void activate() {
        m_active = true;
    }

    public boolean isActive() {
        return m_active;
    }

    /** The chart stops: it is no longer active. */
    public void unsubscribe() {
        m_active = false;
    }

    /** Back to a clean model: no lines, record or rules, following the newest bar. */
    public void reset() {
        m_traderLines = Collections.emptyList();
        m_record = null;
        m_orderRules = null;
        m_orders = null;
        m_autoScroll = true;
    }

    /** The order the exit strategy's attached orders belong to (null while it has not loaded). */
    public void updateMainOrder(cylerel.shared.activity.orders.OrderRequest mainOrder) {
        m_mainOrder = mainOrder;
    }

    /** The attached orders (profit taker, stop loss) the chart shows for the main order or position. */
    public void applyLinkedOrders(List linkedOrders, cylerel.shared.activity.orders.OrderRequest mainOrder) {
        List<cylerel.shared.activity.orders.AttachOrderHelper> orders = new ArrayList<>();
        for (Object o : linkedOrders) {
            orders.add((cylerel.shared.activity.orders.AttachOrderHelper) o);
        }
        m_linkedOrders = orders;
        m_mainOrder = mainOrder;
    }

    /** Every attached order shown has its price probability (none shown: not ready). */
    public boolean isPriceProbabilityReady() {
        List<cylerel.shared.activity.orders.AttachOrderHelper> orders = m_linkedOrders;
        if (orders.isEmpty()) {
            return false;
        }
        for (cylerel.shared.activity.orders.AttachOrderHelper order : orders) {
            if (order.getOrderHandle() == null) {
                return false;
            }
        }
        return true;
    }
}
