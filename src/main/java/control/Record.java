package control;

import app.contract.ConidExchange;
import fields.FieldIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One contract's market-data record: the contract's fields (ContractInfo) plus the quote,
 * position and P&L values the server streams for it.
 */
public class Record extends ContractInfo {

    /** Show "PaXoS" in place of the account in column rows. */
    public static boolean maskAccount = false;
    public static boolean forcePaxosProductClass = false;
    public static boolean forcePaxosCryptoType = false;

    /** A snapshot older than this is outdated. */
    public static final long SNAPSHOT_MAX_AGE_MS = TimeUnit.MINUTES.toMillis(1);

    /** The two groups splitTickers makes. */
    public static final class TickerGroups {
        private final List<String> first;
        private final List<String> second;

        TickerGroups(List<String> first, List<String> second) {
            this.first = first;
            this.second = second;
        }

        public List<String> first() {
            return first;
        }

        public List<String> second() {
            return second;
        }
    }

    private final boolean secondary;
    private final Set<Object> subscribers = new CopyOnWriteArraySet<>();
    private final java.util.Map<chartdata.TimeSeriesKey, List> seriesByKey = new java.util.HashMap<>();
    private final Set<RecordFilterListener> filterListeners = new CopyOnWriteArraySet<>();
    private final AtomicBoolean snapshotOutdated = new AtomicBoolean(false);
    private volatile long snapshotRequestTime;
    private volatile long snapshotReceivedTime;
    private volatile boolean pending;
    private volatile List<String> relevantTickers = Collections.emptyList();

    public Record(ConidExchange conidEx, String key, boolean secondary) {
        super(conidEx, key);
        this.secondary = secondary;
    }

    public Record(ConidExchange conidEx, String key) {
        this(conidEx, key, false);
    }

    public Record(ConidExchange conidEx) {
        this(conidEx, null, false);
    }

    public Record(String conidEx) {
        this(new ConidExchange(conidEx), null, false);
    }

    /** Tickers as a comma-separated list: "AAPL, MSFT" gives [AAPL, MSFT]. */
    public static List<String> parseTickers(String tickers) {
        List<String> out = new ArrayList<>();
        if (tickers != null) {
            for (String t : tickers.split(",")) {
                if (!t.trim().isEmpty()) {
                    out.add(t.trim());
                }
            }
        }
        return out;
    }

    /** Splits tickers into plain symbols (first) and "symbol:conid" pairs (second). */
    public static TickerGroups splitTickers(List<String> tickers) {
        List<String> plain = new ArrayList<>();
        List<String> qualified = new ArrayList<>();
        for (String t : tickers) {
            (t.indexOf(':') < 0 ? plain : qualified).add(t);
        }
        return new TickerGroups(plain, qualified);
    }

    public boolean isSecondary() {
        return secondary;
    }

    /** The keys a market-data request asks for: the record's own, a combo's too (its legs are asked apart, Control.collectRecords). */
    public List<String> getDataKeys() {
        List<String> keys = new ArrayList<>();
        ConidExchange cx = getConidExchange();
        if (cx != null) {
            keys.add(cx.asString());
        }
        return keys;
    }

    /** A combo's legs as the session's records of each leg (market data per leg); empty for a single contract. */
    public List<Record> legs() {
        ConidExchange cx = getConidExchange();
        if (cx == null || cx.getLegs().isEmpty()) {
            return Collections.<Record>emptyList();
        }
        List<Record> out = new ArrayList<>();
        for (ConidExchange.Leg leg : cx.getLegs()) {
            out.add(Control.getInstance().getRecordForCode(leg.getConidEx().asString()));
        }
        return out;
    }

    public List<ConidExchange.Leg> getLegsList() {
        ConidExchange cx = getConidExchange();
        return cx == null ? Collections.<ConidExchange.Leg>emptyList() : cx.getLegs();
    }

    /** The server's chart settings (one set for the session). */
    public chart.ChartSettings chartSettings() {
        return getChartSettings();
    }

    /** The symbol alone (SYMBOL), as alerts and charts name the contract. */
    public String getShortSymbol() {
        return getString(FieldIds.SYMBOL);
    }

    /** The chart series loaded for a chart of this contract (filled by the chart's data load). */
    public synchronized List getSeriesFor(chartdata.TimeSeriesKey key) {
        List series = seriesByKey.get(key);
        if (series == null) {
            series = new ArrayList();
            seriesByKey.put(key, series);
        }
        return series;
    }

    /** The contract's price grid: its minimum tick (MIN_TICK) from 0; the default grid without one. */
    public PriceRules getPriceFormat() {
        String tick = getString(FieldIds.MIN_TICK);
        return PriceRules.fromRules(tick == null || tick.isEmpty() ? null : "0:" + tick);
    }

    // --- subscriptions: an object that wants this record's data kept streaming

    /** Returns true when this is the first subscriber. */
    public boolean subscribe(Object subscriber) {
        boolean first = subscribers.isEmpty();
        return subscribers.add(subscriber) && first;
    }

    /** Returns true when the last subscriber left. */
    public boolean unsubscribe(Object subscriber) {
        return subscribers.remove(subscriber) && subscribers.isEmpty();
    }

    /**
     * As subscribe(subscriber); a subscriber that is a record listener also gets the record's updates, and its
     * fields are asked with the record's. True when the caller sends the request: for the first subscriber, or for
     * any when asked at once (requestNow), as an earlier subscriber's request did not ask its fields.
     */
    public boolean subscribe(Object subscriber, boolean requestNow) {
        if (subscriber instanceof RecordListener) {
            addListener((RecordListener) subscriber, false);
        }
        return subscribe(subscriber) || requestNow;
    }

    public boolean unsubscribe(Object subscriber, boolean requestNow) {
        if (subscriber instanceof RecordListener) {
            removeListener((RecordListener) subscriber, false);
        }
        return unsubscribe(subscriber);
    }

    /** As unsubscribe(subscriber): the record keeps its data either way (keepData is the caller's intent), no request goes out now. */
    public boolean unsubscribe(Object subscriber, boolean keepData, boolean requestNow) {
        return unsubscribe(subscriber, requestNow);
    }

    public boolean isSubscribed() {
        return !subscribers.isEmpty() || hasListeners();
    }

    public boolean addFilterListener(RecordFilterListener listener, boolean subscribe) {
        boolean first = filterListeners.isEmpty();
        return filterListeners.add(listener) && first && subscribe;
    }

    public boolean removeFilterListener(RecordFilterListener listener, boolean unsubscribe) {
        return filterListeners.remove(listener) && filterListeners.isEmpty() && unsubscribe;
    }

    @Override
    public void notifyListeners(FieldIdSnapshot snapshot) {
        if (snapshot.get(FieldIds.SNAPSHOT_TIME) != null) {
            snapshotReceivedTime = System.currentTimeMillis();
            snapshotOutdated.set(false);
        }
        super.notifyListeners(snapshot);
        for (RecordFilterListener l : filterListeners) {
            l.onFilterChanged(this, snapshot);
        }
    }

    // --- snapshots (one-off quotes for users without streaming data)

    public void setSnapshotRequestTime(long time) {
        snapshotRequestTime = time;
    }

    public boolean isSnapshotRequestSent() {
        return snapshotRequestTime > 0;
    }

    public String snapshotTime() {
        return getString(FieldIds.SNAPSHOT_TIME);
    }

    /** Milliseconds since the last snapshot arrived (Long.MAX_VALUE when none has). */
    public long snapshotAge() {
        return snapshotReceivedTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - snapshotReceivedTime;
    }

    public AtomicBoolean snapshotOutdated() {
        if (snapshotAge() > SNAPSHOT_MAX_AGE_MS && snapshotReceivedTime != 0) {
            snapshotOutdated.set(true);
        }
        return snapshotOutdated;
    }

    /** Complete once the contract's description has arrived. */
    public boolean isComplete() {
        return hasValue(FieldIds.CONTRACT_DESCRIPTION) || hasValue(FieldIds.SYMBOL);
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public void setRelevantTickers(List<String> tickers) {
        relevantTickers = tickers == null ? Collections.<String>emptyList() : new ArrayList<>(tickers);
    }

    public List<String> relevantTickers() {
        return relevantTickers;
    }

    public String lastPrice() {
        return getString(FieldIds.LAST_PRICE);
    }

    /** The contract's exchange time zone id (null until streamed). */
    public String timeZoneId() {
        return getString(FieldIds.TIME_ZONE);
    }

    /** Shares available to short (null until streamed). */
    public String shortableShares() {
        return getString(FieldIds.SHORTABLE_SHARES);
    }

    /** The borrow fee rate (null until streamed). */
    public String feeRate() {
        return getString(FieldIds.FEE_RATE);
    }

    /**
     * The ids of the price trigger methods a price condition on this contract may use: the streamed
     * conditions field, comma-separated (null until streamed: the conditions screen then offers no choice).
     */
    public List<String> availableTriggerMethodIds() {
        String methods = getString(FieldIds.CONDITIONS);
        return methods == null || methods.isEmpty() ? null : java.util.Arrays.asList(methods.split(","));
    }

    public String getOpen() {
        return getString(FieldIds.OPEN);
    }

    public String getHigh() {
        return getString(FieldIds.HIGH);
    }

    public String getAskSize() {
        return getString(FieldIds.ASK_SIZE);
    }

    public String getAvgVolume() {
        return getString(FieldIds.AVG_VOLUME);
    }

    public String getAskNbbo() {
        return getString(FieldIds.ASK_NBBO);
    }

    public String getBidNbbo() {
        return getString(FieldIds.BID_NBBO);
    }

    public String getLastNbbo() {
        return getString(FieldIds.LAST_NBBO);
    }

    public String getNbboDetails() {
        return getString(FieldIds.NBBO_DETAILS);
    }

    public String getInTheMoney() {
        return getString(FieldIds.IN_THE_MONEY);
    }

    public String getDividendDate() {
        return getString(FieldIds.DIVIDEND_DATE);
    }

    public String getDividendAmount() {
        return getString(FieldIds.DIVIDEND_AMOUNT);
    }

    public String getTimeValuePct() {
        return getString(FieldIds.TIME_VALUE_PCT);
    }

    public String getUnrealizedPnlPerc() {
        return getString(FieldIds.UNREALIZED_PNL_PERC);
    }

    public String last() {
        return getString(FieldIds.LAST);
    }

    public String bidPrice() {
        return getString(FieldIds.BID);
    }

    public String bid() {
        return getString(FieldIds.BID);
    }

    public String getBid() {
        return getString(FieldIds.BID);
    }

    public String askPrice() {
        return getString(FieldIds.ASK);
    }

    public String ask() {
        return getString(FieldIds.ASK);
    }

    public String getAsk() {
        return getString(FieldIds.ASK);
    }

    public String bidSize() {
        return getString(FieldIds.BID_SIZE);
    }

    public String askSize() {
        return getString(FieldIds.ASK_SIZE);
    }

    public String getLastSize() {
        return getString(FieldIds.LAST_SIZE);
    }

    public String closePrice() {
        return getString(FieldIds.CLOSE_PRICE);
    }

    public String priorClose() {
        return getString(FieldIds.PRIOR_CLOSE);
    }

    public String highPrice() {
        return getString(FieldIds.HIGH);
    }

    public String lowPrice() {
        return getString(FieldIds.LOW);
    }

    public String openPrice() {
        return getString(FieldIds.OPEN);
    }

    public String volume() {
        return getString(FieldIds.VOLUME);
    }

    public String avgVolume() {
        return getString(FieldIds.AVG_VOLUME);
    }

    public String getMarkPrice() {
        return getString(FieldIds.MARK_PRICE);
    }

    public String getMidPrice() {
        return getString(FieldIds.MID_PRICE);
    }

    public String getTriggerPrice() {
        return getString(FieldIds.ORDER_PRICE);
    }

    public String getChangeText() {
        return getString(FieldIds.CHANGE);
    }

    public String getChangeValue() {
        return getString(FieldIds.CHANGE_PERCENT);
    }

    public String position() {
        return getString(FieldIds.POSITION);
    }

    public String getPosition() {
        return getString(FieldIds.POSITION);
    }

    /** The legs that close the position's combo parts (FieldIds.POSITION_CONIDEX), null when not streamed. */
    public String positionConidEx() {
        return getString(FieldIds.POSITION_CONIDEX);
    }

    public String getUnrealizedPnl() {
        return getString(FieldIds.UNREALIZED_PNL);
    }

    public String marketCap() {
        return getString(FieldIds.MARKET_CAP);
    }

    public String histVolatility() {
        return getString(FieldIds.HIST_VOLATILITY);
    }

    public String high52Weeks() {
        return getString(FieldIds.HIGH_52_WEEKS);
    }

    public String low52Weeks() {
        return getString(FieldIds.LOW_52_WEEKS);
    }

    public String eps() {
        return getString(FieldIds.EPS);
    }

    public String impliedVolatility() {
        return getString(FieldIds.IMPLIED_VOLATILITY);
    }

    public String ivPercentile() {
        return getString(FieldIds.IV_PERCENTILE);
    }

    public String peRatio() {
        return getString(FieldIds.PE_RATIO);
    }

    public String dividendYield() {
        return getString(FieldIds.DIVIDEND_YIELD);
    }

    public String dividendAmount() {
        return getString(FieldIds.DIVIDEND_AMOUNT);
    }

    public String marketDataAvailability() {
        return getString(FieldIds.MARKET_DATA_AVAILABILITY);
    }

    /** The id of the contract this one links to (its link target), null when none. */
    public String linkedId() {
        return getString(FieldIds.LINK_TARGET);
    }

    /** Sets the availability known from elsewhere (e.g. the quote row the order ticket was opened from). */
    public void marketDataAvailability(String availability) {
        setValue(FieldIds.MARKET_DATA_AVAILABILITY, availability);
    }

    public String marketDataStatus() {
        return getString(FieldIds.MARKET_DATA_STATUS);
    }

    public boolean hasPosition() {
        return getBool(FieldIds.HAS_POSITION);
    }

    /** The contract's margin requirements (MARGIN_DATA: a JSON object of values), null when none came. */
    public org.json.JSONObject marginData() {
        String text = getString(FieldIds.MARGIN_DATA);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public boolean hasPnl() {
        return getBool(FieldIds.PNL);
    }

    public boolean isPnlAvailable() {
        return getBool(FieldIds.PNL);
    }


    /**
     * Whether the contract is labelled by its description rather than its symbol: a combo (BAG),
     * whose legs have the symbols and whose description names the spread.
     */
    public boolean useDescription() {
        return app.contract.SecType.fromCode(secTypeCode()) == app.contract.SecType.BAG;
    }
}
