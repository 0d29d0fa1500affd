/*
 * Holds one contract's identity (a ConidExchange plus a string key) and a map from FieldIds
 * numbers to the text values the server sent. Replies pass through update(), which stores only the
 * values that differ and hands the changed ids to every RecordListener in one FieldIdSnapshot;
 * refresh() sends everything held. Most getters read one field each, through getString,
 * getBool/getBoolean or getInt. The listener add and remove calls return whether the caller should
 * subscribe to or unsubscribe from the contract's market data, so callers pair them with their own
 * requests.
 */
package control;

import android.content.Intent;

import app.contract.ConidExchange;
import fields.FieldIds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A contract and the field values the server sent for it, keyed by FieldIds. Market-data replies
 * update the values (update), and the listeners hear of each change with the ids that changed.
 */
public class ContractInfo {

    /**
     * The intent extra fromIntent reads; its text goes through ConidExchange's string constructor.
     */
    public static final String EXTRA_CONID_EXCHANGE = "cylerel.activity.conidExchange";

    /**
     * Volatile, so a setConidExchange on one thread is seen by readers on others. It feeds equals
     * and hashCode, so changing it changes both, while key stays as it was built.
     */
    private volatile ConidExchange conidEx;
    /**
     * Fixed at construction; it does not follow later setConidExchange calls.
     */
    private final String key;
    /**
     * ConcurrentHashMap refuses null values, so setValue turns a null into a removal. A field that
     * never arrived and one a reply cleared both read as null.
     */
    private final Map<Integer, String> values = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so notifyListeners walks a fixed snapshot: a listener that adds or removes
     * listeners inside its callback does not disturb the loop, and its change shows from the next
     * notification.
     */
    private final CopyOnWriteArrayList<RecordListener> listeners = new CopyOnWriteArrayList<>();

    public ContractInfo(ConidExchange conidEx, String key) {
        this.conidEx = conidEx;
        // A given key wins; otherwise the key is the ConidExchange's asString text, and null when
        // both are null.
        this.key = key != null ? key : (conidEx != null ? conidEx.asString() : null);
    }

    public ContractInfo(ConidExchange conidEx) {
        this(conidEx, null);
    }

    public ContractInfo(String conidEx) {
        // Parses the text through ConidExchange, so the key is that object's asString text, not
        // the string passed in.
        this(new ConidExchange(conidEx), null);
    }

    /** The contract an intent names in "cylerel.activity.conidExchange", null when none. */
    public static ContractInfo fromIntent(Intent intent) {
        // A null intent and a missing extra both give null, so callers can pass an activity's
        // intent straight through. A present extra builds a Record, the subtype that
        // notifyListeners casts to.
        String cx = intent != null ? intent.getStringExtra(EXTRA_CONID_EXCHANGE) : null;
        return cx == null ? null : new Record(new ConidExchange(cx));
    }

    // --- values

    public String getString(int fieldId) {
        // Null both when the field never arrived and when a reply removed it.
        return values.get(fieldId);
    }

    public boolean hasValue(int fieldId) {
        return values.containsKey(fieldId);
    }

    public boolean getBool(int fieldId) {
        // Null and false both become false, so a missing field reads as false; use getBoolean to
        // tell them apart.
        Boolean b = getBoolean(fieldId);
        return b != null && b;
    }

    /** "1", "true", "Y" read as true, "0", "false", "N" as false; no value reads as null. */
    public Boolean getBoolean(int fieldId) {
        String v = values.get(fieldId);
        if (v == null || v.isEmpty()) {
            return null;
        }
        // Any other non-empty text also reads false, not null: "yes" or "2" give false. Only "1",
        // and "true" or "Y" in any case, give true.
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
    }

    public int getInt(int fieldId) {
        String v = values.get(fieldId);
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A missing value, "4.5" and text
            // too large for an int all give 0, so a 0 cannot be told apart from no value.
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String fieldValue(int fieldId) {
        return getString(fieldId);
    }

    /** A field's value by its FieldIds name or number. */
    public String fieldValue(String code) {
        if (code == null) {
            return null;
        }
        try {
            // A code that parses as a number is taken as the id itself: "55" reads field 55
            // without consulting FieldIds.
            return values.get(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            try {
                // Otherwise the code is taken as the name of a public static field on FieldIds and
                // read by reflection: "SYMBOL" reads the id that FieldIds.SYMBOL holds. An unknown
                // name gives null.
                return values.get(FieldIds.class.getField(code).getInt(null));
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }
    }

    /**
     * A value inside a field that holds a JSON object: the field by its FieldIds name or number,
     * then the key; null when either is missing.
     */
    public String getNestedValue(String field, String key) {
        String json = fieldValue(field);
        if (json == null) {
            return null;
        }
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            // The key is tested first, so a missing key gives null rather than optString's
            // fallback. A field that is not a JSON object gives null through the catch.
            return o.has(key) ? o.optString(key) : null;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public Map<Integer, String> allValues() {
        // Copies first, so the returned map is a fixed snapshot: later updates do not change it
        // and callers cannot write through it.
        return Collections.unmodifiableMap(new HashMap<>(values));
    }

    public void setValue(int fieldId, String value) {
        if (value == null) {
            values.remove(fieldId);
        } else {
            values.put(fieldId, value);
        }
    }

    /**
     * Stores the values a reply carries and tells the listeners which changed. Returns the
     * changed ids (empty when nothing changed).
     */
    public FieldIdSnapshot update(Map<Integer, String> update) {
        Map<Integer, String> changed = new HashMap<>();
        for (Map.Entry<Integer, String> e : update.entrySet()) {
            String old = values.get(e.getKey());
            String now = e.getValue();
            // A change is any difference from the held value, null included. Held {55:"AAPL"} with
            // the reply {55:"AAPL", 31:"190"} stores and reports only 31. A null for a held id
            // removes it and reports the id with null; a null for an absent id is skipped.
            if (now == null ? old != null : !now.equals(old)) {
                setValue(e.getKey(), now);
                changed.put(e.getKey(), now);
            }
        }
        FieldIdSnapshot snapshot = new FieldIdSnapshot(changed);
        // Listeners hear nothing when no value changed, but the empty snapshot still goes back to
        // the caller.
        if (!changed.isEmpty()) {
            notifyListeners(snapshot);
        }
        return snapshot;
    }

    public void notifyListeners(FieldIdSnapshot snapshot) {
        for (RecordListener l : listeners) {
            // Listeners receive this object as a Record, the subtype fromIntent builds, and every
            // listener gets the same snapshot object.
            l.onRecordChanged((Record) this, snapshot);
        }
    }

    /** Asks the listeners to redraw with the values held now. */
    public void refresh() {
        // Unlike update, this sends every held value, changed or not, and notifies even when no
        // values are held.
        notifyListeners(new FieldIdSnapshot(allValues()));
    }

    // --- listeners

    /**
     * Adds the listener. Returns true when it was not there yet, so the caller should ask the
     * contract's market data again with the listener's fields (subscribe: whether the caller means to).
     */
    public boolean addListener(RecordListener listener, boolean subscribe) {
        // addIfAbsent runs before subscribe is tested, so the listener is added even when
        // subscribe is false. The result is true only for a new listener with subscribe true; a
        // duplicate gives false.
        return listeners.addIfAbsent(listener) && subscribe;
    }

    public boolean addListener(RecordListener listener) {
        return addListener(listener, true);
    }

    /** Removes the listener. Returns true when no listener is left (time to unsubscribe). */
    public boolean removeListener(RecordListener listener, boolean unsubscribe) {
        // The remove happens first. True needs this call to have removed the last listener and
        // unsubscribe to be true; removing an absent listener, or one while others remain, gives
        // false.
        return listeners.remove(listener) && listeners.isEmpty() && unsubscribe;
    }

    public boolean removeListener(RecordListener listener) {
        return removeListener(listener, true);
    }

    public boolean addRecordListener(RecordListener listener, boolean subscribe) {
        return addListener(listener, subscribe);
    }

    public boolean removeRecordListener(RecordListener listener, boolean unsubscribe) {
        return removeListener(listener, unsubscribe);
    }

    public void detachListener(RecordListener listener) {
        // Removes without asking for an unsubscribe, so the caller's market-data request stays as
        // it is.
        removeListener(listener, false);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public java.util.List<RecordListener> listeners() {
        // The live list, not a copy: adds and removes through it act directly on this record's
        // listeners.
        return listeners;
    }

    // --- identity

    public ConidExchange conidExchange() {
        return conidEx;
    }

    public ConidExchange getConidExchange() {
        return conidEx;
    }

    public ConidExchange conidEx() {
        return conidEx;
    }

    public ConidExchange getConidEx() {
        return conidEx;
    }

    public ConidExchange conidExchObj() {
        return conidEx;
    }

    public ConidExchange getKey() {
        return conidEx;
    }

    public void setConidExchange(ConidExchange conidEx) {
        // Only conidEx changes; recordKey keeps the text it was built with, and equals and
        // hashCode now use the new value.
        this.conidEx = conidEx;
    }

    public String conidExch() {
        // The ConidExchange's own text, or null when no contract is set. It can differ from
        // recordKey when a key was given or after setConidExchange.
        return conidEx != null ? conidEx.asString() : null;
    }

    public String conidString() {
        return conidExch();
    }

    public String recordKey() {
        return key;
    }

    public String contractKey() {
        return key;
    }

    public String code() {
        return key;
    }

    public int conid() {
        // 0 stands for no contract set.
        return conidEx != null ? conidEx.getConid() : 0;
    }

    public int getConid() {
        return conid();
    }

    public int getConId() {
        return conid();
    }

    public int contractId() {
        return conid();
    }

    public void setSymbol(String symbol) {
        setValue(FieldIds.SYMBOL, symbol);
    }

    public void setSecType(String secTypeCode) {
        setValue(FieldIds.SEC_TYPE, secTypeCode);
    }

    public boolean isCombo() {
        return conidEx != null && conidEx.isCombo();
    }

    public ContractInfo contractInfo() {
        return this;
    }

    public ContractInfo contractDetails() {
        return this;
    }

    public ContractInfo getContract() {
        return this;
    }

    public ContractInfo symbolInfo() {
        return this;
    }

    public String underlyingConidEx() {
        String u = underlyingConid();
        // Passes the underlying id through ConidExchange, so the text comes back in that class's
        // asString form. Gives null when the field is missing.
        return u == null ? null : new ConidExchange(u).asString();
    }

    public String baseConidEx() {
        return underlyingConidEx();
    }

    public String[] tradingIneligibilityReasons() {
        String v = getString(FieldIds.TRADING_INELIGIBILITY_REASONS);
        // Splits on semicolons: "A;B" gives two reasons. String.split drops trailing empty parts,
        // so "A;" gives one. A missing or empty field gives an empty array, never null.
        return v == null || v.isEmpty() ? new String[0] : v.split(";");
    }

    public org.json.JSONObject marginData() {
        String v = getString(FieldIds.MARGIN_DATA);
        if (v == null) {
            return null;
        }
        try {
            // Parses again on each call, so each caller gets its own object. Text that is not a
            // JSON object gives null.
            return new org.json.JSONObject(v);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The symbol to name the contract by: its symbol, else its underlying's. */
    public String symbolName() {
        String symbol = symbol();
        // Falls back to the UNDERLYING field when the symbol fails StringUtils.isNotEmpty; the
        // result can still be null.
        return util.StringUtils.isNotEmpty(symbol) ? symbol : underlying();
    }

    public String symbol() {
        return getString(FieldIds.SYMBOL);
    }

    public String getSymbol() {
        return getString(FieldIds.SYMBOL);
    }

    public String displaySymbol() {
        return getString(FieldIds.SYMBOL);
    }

    public String underlying() {
        return getString(FieldIds.UNDERLYING);
    }

    public String underlyingCode() {
        return getString(FieldIds.UNDERLYING);
    }

    public String getUnderlyingCode() {
        return getString(FieldIds.UNDERLYING);
    }

    public String companyName() {
        return getString(FieldIds.COMPANY_NAME);
    }

    public String secType() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String getSecType() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String secTypeCode() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String getSecTypeCode() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String assetClass() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String instrumentType() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String contractType() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String getTypeCode() {
        return getString(FieldIds.SEC_TYPE);
    }

    public String exchange() {
        return getString(FieldIds.EXCHANGE);
    }

    public String getExchange() {
        return getString(FieldIds.EXCHANGE);
    }

    public String getExchangeInfo() {
        return getString(FieldIds.EXCHANGE);
    }

    public String exchangeDescription() {
        return getString(FieldIds.EXCHANGE);
    }

    public String listingExchange() {
        return getString(FieldIds.LISTING_EXCHANGE);
    }

    public String getListingExchange() {
        return getString(FieldIds.LISTING_EXCHANGE);
    }

    public String primaryExchange() {
        return getString(FieldIds.PRIMARY_EXCHANGE);
    }

    public String getPrimaryExchange() {
        return getString(FieldIds.PRIMARY_EXCHANGE);
    }

    public String directedExchange() {
        return getString(FieldIds.SHORT_EXCHANGE);
    }

    public String getDirectedExchange() {
        return getString(FieldIds.SHORT_EXCHANGE);
    }

    public String currency() {
        return getString(FieldIds.CURRENCY);
    }

    public String getCurrency() {
        return getString(FieldIds.CURRENCY);
    }

    public String currencyCode() {
        return getString(FieldIds.CURRENCY);
    }

    public String description() {
        return getString(FieldIds.DESCRIPTION);
    }

    public String getDescription() {
        return getString(FieldIds.DESCRIPTION);
    }

    public String getLastPrice() {
        return getString(FieldIds.LAST_PRICE);
    }

    /** The contract's details text the server sends (EXTENDED_INFO). */
    public String details() {
        return getString(FieldIds.EXTENDED_INFO);
    }

    /** The chart settings its charts are drawn with (the session's). */
    public chart.ChartSettings getChartSettings() {
        // The same settings object for every contract; nothing here depends on this contract.
        return chart.ChartSettings.getInstance();
    }

    public String contractDescription() {
        return getString(FieldIds.CONTRACT_DESCRIPTION);
    }

    public String getContractDescription() {
        return getString(FieldIds.CONTRACT_DESCRIPTION);
    }

    public String getLabel() {
        return getString(FieldIds.CONTRACT_DESCRIPTION);
    }

    public String title() {
        return getString(FieldIds.CONTRACT_DESCRIPTION);
    }

    public String extendedTitle() {
        return getString(FieldIds.CONTRACT_DESCRIPTION_2);
    }

    public String localSymbol() {
        return getString(FieldIds.CONTRACT_DESCRIPTION_1);
    }

    public String getLocalSymbol() {
        return getString(FieldIds.CONTRACT_DESCRIPTION_1);
    }

    public String symbolExtension() {
        return getString(FieldIds.CONTRACT_DESCRIPTION_4);
    }

    public String getTradingClass() {
        return getString(FieldIds.TRADING_CLASS);
    }

    public String tradingClass() {
        return getString(FieldIds.TRADING_CLASS);
    }

    public String expiry() {
        return getString(FieldIds.EXPIRY);
    }

    public String getExpiry() {
        return getString(FieldIds.EXPIRY);
    }

    public String strike() {
        return getString(FieldIds.STRIKE);
    }

    public String right() {
        return getString(FieldIds.RIGHT);
    }

    public String multiplier() {
        return getString(FieldIds.MULTIPLIER);
    }

    public String industry() {
        return getString(FieldIds.INDUSTRY);
    }

    public String category() {
        return getString(FieldIds.CATEGORY);
    }

    public String getUnitLabel() {
        return getString(FieldIds.UNIT_LABEL);
    }

    public String logoKey() {
        return getString(FieldIds.COMPANY_LOGO_ID);
    }

    public String getLogoKey() {
        return getString(FieldIds.COMPANY_LOGO_ID);
    }

    public String categoryIcon() {
        return getString(FieldIds.CATEGORY_ICON);
    }

    public String underlyingConid() {
        return getString(FieldIds.UNDERLYING_CONID);
    }

    public String fopUnderlyingConid() {
        return getString(FieldIds.FOP_UNDERLYING_CONID);
    }

    public String getRelatedPositionsConid() {
        return getString(FieldIds.RELATED_POSITIONS);
    }

    public String accountCode() {
        return getString(FieldIds.ACCOUNT);
    }

    public String typeCodes() {
        return getString(FieldIds.TYPE_CODES);
    }

    public String tradeRestriction() {
        return getString(FieldIds.TRADE_RESTRICTION);
    }

    public String priceScale() {
        return getString(FieldIds.PRICE_MAGNIFIER);
    }

    public String minMov() {
        return getString(FieldIds.MIN_TICK);
    }

    public String minMov2() {
        return getString(FieldIds.MIN_MOV2);
    }

    public String minimumStrike() {
        return getString(FieldIds.MINIMUM_STRIKE);
    }

    public String clarificationUrl() {
        return getString(FieldIds.CLARIFICATION_URL);
    }

    /** The symbol a contract clarification is asked under: set only when the contract carries one (CLARIFICATION_URL). */
    public String clarificationSymbol() {
        String url = clarificationUrl();
        // An empty url counts as none and gives null.
        return url != null && !url.isEmpty() ? symbol() : null;
    }

    public String rawEventSummary() {
        return getString(FieldIds.RAW_EVENT_SUMMARY);
    }

    public String ssoParams() {
        return getString(FieldIds.SSO_PARAMS);
    }

    public String shortabilityLevel() {
        return getString(FieldIds.SHORTABILITY_LEVEL);
    }

    public String marginRequirements() {
        return getString(FieldIds.MARGIN_REQUIREMENTS);
    }

    public String quoteInfoAndPermission() {
        return getString(FieldIds.QUOTE_INFO);
    }

    public String getQuoteInfo() {
        return getString(FieldIds.QUOTE_INFO);
    }

    public String getLinkTarget() {
        return getString(FieldIds.LINK_TARGET);
    }

    public String getChartKey() {
        return getString(FieldIds.CHART_KEY);
    }

    public String getServerId() {
        return getString(FieldIds.SERVER_ID);
    }

    public String comboLegs() {
        return getString(FieldIds.COMBO_LEGS);
    }

    public String legsPosition() {
        return getString(FieldIds.COMBO_LEG_INFO);
    }

    public String extPosHolder() {
        return getString(FieldIds.EXT_POS_HOLDER);
    }

    public String getExtPosText() {
        return getString(FieldIds.EXT_POS_HOLDER);
    }

    public String getDisplayMode() {
        return getString(FieldIds.DISPLAY_MODE);
    }

    public String getPnlMode() {
        return getString(FieldIds.PNL_MODE);
    }

    public int getPriceColor() {
        // 0 when the colour field is missing or is not an integer.
        return getInt(FieldIds.LAST_PRICE_COLOR);
    }

    public boolean isCommissionFree() {
        return getBool(FieldIds.COMMISSION_FREE);
    }

    public Boolean readOnly() {
        // Three states: null when the field is missing or empty, so callers can tell "not sent"
        // from false.
        return getBoolean(FieldIds.READ_ONLY);
    }

    public boolean isDisabled() {
        return getBool(FieldIds.DISABLED);
    }

    public boolean isExpired() {
        return getBool(FieldIds.EXPIRED);
    }

    public boolean isUnsupported() {
        return getBool(FieldIds.UNSUPPORTED);
    }

    public boolean hasRestriction() {
        // Reads TRADE_RESTRICTION as a boolean, whereas tradeRestriction returns the same field's
        // raw text.
        return getBool(FieldIds.TRADE_RESTRICTION);
    }

    public boolean isEventContract() {
        return getBool(FieldIds.IS_EVENT_TRADING);
    }

    public boolean canTrade() {
        return getBool(FieldIds.TRADING_ELIGIBILITY);
    }

    public boolean canCreateAlert() {
        return getBool(FieldIds.ALERTS_ALLOWED);
    }

    public boolean allowsAlerts() {
        return getBool(FieldIds.ALERTS_ALLOWED);
    }

    public boolean isCloseRestricted() {
        return getBool(FieldIds.CLOSE_RESTRICTED);
    }

    public boolean isNotSwappable() {
        return getBool(FieldIds.NOT_SWAPPABLE);
    }

    public boolean isExercisable() {
        return getBool(FieldIds.EXERCISABLE);
    }

    public String getExerciseInfo() {
        return getString(FieldIds.EXERCISE_INFO);
    }

    public boolean isRecurringInvestmentAllowed() {
        return getBool(FieldIds.RECURRING_ALLOWED);
    }

    public boolean isRecurring() {
        // Reads the same RECURRING_ALLOWED field as isRecurringInvestmentAllowed.
        return getBool(FieldIds.RECURRING_ALLOWED);
    }

    public boolean isFinished() {
        return getBool(FieldIds.FINISHED);
    }

    public boolean isToArchive() {
        return getBool(FieldIds.TO_ARCHIVE);
    }

    public Boolean getPermissionFlag() {
        return getBoolean(FieldIds.PERMISSION_FLAG);
    }

    public Boolean getImpactEligible() {
        return getBoolean(FieldIds.IMPACT_ELIGIBLE);
    }

    public Boolean getEstimatedPriceRangeAvailable() {
        return getBoolean(FieldIds.PRICE_RANGE_AVAILABLE);
    }

    public Boolean getExitStrategyAvailable() {
        return getBoolean(FieldIds.EXIT_STRATEGY_AVAILABLE);
    }

    public Boolean restrictChart() {
        return getBoolean(FieldIds.RESTRICT_CHART);
    }

    public Boolean getChartOnly() {
        return getBoolean(FieldIds.CHART_ONLY);
    }


    @Override
    public boolean equals(Object o) {
        // Equality uses only conidEx and key, not the values or the listeners. Because the test is
        // instanceof ContractInfo, two Records for the same contract and key compare equal.
        return o instanceof ContractInfo && java.util.Objects.equals(((ContractInfo) o).conidEx, conidEx)
                && java.util.Objects.equals(((ContractInfo) o).key, key);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so it changes whenever setConidExchange is
        // called.
        return java.util.Objects.hash(conidEx, key);
    }

    @Override
    public String toString() {
        // Shows only the key, which can be null.
        return "Record[" + key + "]";
    }
}
