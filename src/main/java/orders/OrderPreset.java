/*
 * Turns one order type's preset JSON into an object that the order ticket reads through getters.
 * parse sets the type token and the price rules first, then reads the prices through readPrice,
 * the plain numbers through readNumber, and the text fields and ORTH flag directly. It then calls
 * itself through parseChild for the PTOD and SLOD attachments. Each "invalid" value adds its field
 * id to the instance's invalid-field set, while "default", empty or unparsable values leave the
 * value null. Time in force, quantities, algo and allocation are set only through setters or by
 * createDefault, and several getters are aliases that return the same field.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

import control.PriceRules;

/**
 * The preset values of one order type, from the "DV" part of the order rules' presets: prices,
 * trailing amount, percent, cash amount, outside-RTH flag, and the attached profit taker (PTOD)
 * and stop loss (SLOD), each keyed by its order type's display name. A value may be the invalid
 * marker ("invalid": the preset cannot be used, and its field id is recorded) or the default
 * marker ("default": no preset value).
 */
public class OrderPreset {

    /** A preset value's key in the JSON and the ids of the ticket fields it fills. */
    public static class PresetKey {
        private final String m_keyName;
        private final int[] m_fieldIds;

        /**
         * The field ids are kept exactly as the caller passes them; a key built with no ids has an
         * empty array.
         */
        public PresetKey(String keyName, int... fieldIds) {
            m_keyName = keyName;
            m_fieldIds = fieldIds;
        }

        public String getKeyName() {
            return m_keyName;
        }

        /** The first field id (the one an invalid value marks). */
        public int getFieldId() {
            // An invalid PRICE adds 4 to the invalid set; a key with no ids would give -1 instead.
            return m_fieldIds.length > 0 ? m_fieldIds[0] : -1;
        }

        public int[] getFieldIds() {
            return m_fieldIds;
        }
    }

    public static final String INVALID_TOKEN = "invalid";
    public static final String DEFAULT_TOKEN = "default";

    public static final PresetKey PRICE_KEY = new PresetKey("PRICE", 4);
    /**
     * AUX_PRICE and STOP_PRICE both map to field 5, because parse reads them into the same stop
     * price.
     */
    public static final PresetKey AUX_PRICE_KEY = new PresetKey("AUX_PRICE", 5);
    public static final PresetKey STOP_PRICE_KEY = new PresetKey("STOP_PRICE", 5);
    public static final PresetKey TRAIL_KEY = new PresetKey("TRAIL", 6);
    public static final PresetKey PERCENT_KEY = new PresetKey("PCT", 7);
    public static final PresetKey CASH_KEY = new PresetKey("CASH", 2);

    private OrderTypeToken m_orderTypeToken;
    private Double m_price;
    private Double m_stopPrice;
    private Double m_trailingAmt;
    private String m_trailingAmtUnit;
    private Double m_percent;
    private Double m_cash;
    private TimeInForce m_timeInForce;
    private Double m_quantity;
    private Double m_cashQuantity;
    private Double m_dsz;
    private String m_algo;
    private String m_allocation;
    private String m_route;
    private boolean m_outsideRth;
    private Boolean m_primaryFlag;
    private OrderPreset m_profitTaker;
    private OrderPreset m_stopLoss;
    private PriceRules m_rules;
    /**
     * A LinkedHashSet keeps ids in the order they were found and drops repeats. If STOP_PRICE and
     * AUX_PRICE are both "invalid", both are read and field 5 is stored only once.
     */
    private final Set<Integer> m_invalidFields = new LinkedHashSet<>();

    public static boolean isInvalidToken(String value) {
        // The check trims and ignores case, so " Invalid " counts as the marker.
        return value != null && INVALID_TOKEN.equalsIgnoreCase(value.trim());
    }

    public static boolean isDefaultToken(String value) {
        return value != null && DEFAULT_TOKEN.equalsIgnoreCase(value.trim());
    }

    /** The preset of the order type from its JSON, prices read with the given rules. */
    public static OrderPreset parse(OrderTypeToken token, JSONObject json, PriceRules rules) {
        // A null JSON gives a null preset, which parseChild passes on when an attachment is
        // present but its body is not an object.
        if (json == null) {
            return null;
        }
        OrderPreset p = new OrderPreset();
        p.m_orderTypeToken = token;
        // The rules must be set before the readPrice calls, because readPrice uses m_rules to
        // parse the price text.
        p.m_rules = rules;
        p.m_price = p.readPrice(json, PRICE_KEY);
        p.m_stopPrice = p.readPrice(json, STOP_PRICE_KEY);
        // AUX_PRICE is read only when STOP_PRICE yielded null (missing, marker or unparsable), so
        // STOP_PRICE wins when both are present.
        if (p.m_stopPrice == null) {
            p.m_stopPrice = p.readPrice(json, AUX_PRICE_KEY);
        }
        p.m_trailingAmt = p.readNumber(json, TRAIL_KEY);
        p.m_percent = p.readNumber(json, PERCENT_KEY);
        p.m_cash = p.readNumber(json, CASH_KEY);
        p.m_trailingAmtUnit = emptyToNull(json.optString("TRAIL_UNIT"));
        p.m_route = emptyToNull(json.optString("ROUTE"));
        // A missing ORTH key means false.
        p.m_outsideRth = json.optBoolean("ORTH", false);
        p.m_profitTaker = parseChild(json.optJSONObject("PTOD"), rules);
        p.m_stopLoss = parseChild(json.optJSONObject("SLOD"), rules);
        return p;
    }

    /** The attached order's preset: its only key is the order type's display name. */
    private static OrderPreset parseChild(JSONObject json, PriceRules rules) {
        if (json == null) {
            return null;
        }
        // Only the first key the iterator returns is used; any other keys of the attachment object
        // are ignored.
        Iterator<String> keys = json.keys();
        if (!keys.hasNext()) {
            return null;
        }
        String name = keys.next();
        OrderPreset child = parse(OrderTypeToken.findByDisplayName(name), json.optJSONObject(name), rules);
        // When the attachment's key is itself the invalid marker, field 11 is recorded on the
        // child preset, not on its parent.
        if (child != null && isInvalidToken(name)) {
            child.m_invalidFields.add(11);
        }
        return child;
    }

    /** The preset used when the rules carry none: a limit order for the side. */
    public static OrderPreset createDefault(OrderRulesResponse rules, char side) {
        // Gives a limit order with DAY time in force; every other value is null or false and no
        // fields are marked invalid.
        OrderPreset p = new OrderPreset();
        p.m_orderTypeToken = OrderTypeToken.LIMIT;
        p.m_timeInForce = TimeInForce.DAY;
        return p;
    }

    private Double readPrice(JSONObject json, PresetKey key) {
        String s = json.optString(key.getKeyName());
        // org.json's optString returns "" for a missing key, so an absent price also gives null
        // here.
        if (s == null || s.isEmpty()) {
            return null;
        }
        if (isInvalidToken(s)) {
            m_invalidFields.add(key.getFieldId());
            return null;
        }
        if (isDefaultToken(s)) {
            return null;
        }
        // With rules, the price text is parsed by the rules; without them, it is parsed as a plain
        // double, and bad text gives null.
        if (m_rules != null) {
            return m_rules.parsePrice(s);
        }
        return parseDouble(s);
    }

    private Double readNumber(JSONObject json, PresetKey key) {
        String s = json.optString(key.getKeyName());
        // Unlike readPrice, this never uses the price rules, and the default marker is tested
        // before the invalid marker; the result is the same because the two markers differ.
        if (s == null || s.isEmpty() || isDefaultToken(s)) {
            return null;
        }
        if (isInvalidToken(s)) {
            m_invalidFields.add(key.getFieldId());
            return null;
        }
        return parseDouble(s);
    }

    private static Double parseDouble(String s) {
        try {
            // Only surrounding spaces are removed; text such as "1,5" fails to parse and yields
            // null rather than an exception.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public Set<Integer> getInvalidFields() {
        // Returns the set itself rather than a copy, so changes a caller makes show up in this
        // preset.
        return m_invalidFields;
    }

    public OrderTypeToken getOrderTypeToken() {
        return m_orderTypeToken;
    }

    public OrderTypeToken getOrderType() {
        return m_orderTypeToken;
    }

    public void setOrderTypeToken(OrderTypeToken token) {
        m_orderTypeToken = token;
    }

    public Double getPrice() {
        return m_price;
    }

    public void setPrice(Double price) {
        m_price = price;
    }

    public Double getLimit() {
        return m_price;
    }

    public Double getLimitPrice() {
        return m_price;
    }

    /** The limit price as the rules write it; empty without a price. */
    public String getLimitText() {
        if (m_price == null) {
            return "";
        }
        // Without rules, Double.toString is used, so 12.5 shows as "12.5".
        return m_rules != null ? m_rules.formatPrice(m_price) : m_price.toString();
    }

    public Double getStopPrice() {
        return m_stopPrice;
    }

    public Double getTrailingAmt() {
        return m_trailingAmt;
    }

    public String getTrailingAmtUnit() {
        return m_trailingAmtUnit;
    }

    public Double getPercent() {
        return m_percent;
    }

    public Double getCash() {
        return m_cash;
    }

    public String getRoute() {
        return m_route;
    }

    public boolean isOutsideRth() {
        return m_outsideRth;
    }

    public Boolean getPrimaryFlag() {
        return m_primaryFlag;
    }

    public TimeInForce getTimeInForce() {
        return m_timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        m_timeInForce = timeInForce;
    }

    public Double getQuantity() {
        return m_quantity;
    }

    public void setQuantity(Double quantity) {
        m_quantity = quantity;
    }

    public Double getCashQuantity() {
        return m_cashQuantity;
    }

    public void setCashQuantity(Double cashQuantity) {
        m_cashQuantity = cashQuantity;
    }

    public Double getDsz() {
        return m_dsz;
    }

    public void setDsz(Double dsz) {
        m_dsz = dsz;
    }

    public String getAlgo() {
        return m_algo;
    }

    public void setAlgo(String algo) {
        m_algo = algo;
    }

    public String getAllocation() {
        return m_allocation;
    }

    public void setAllocation(String allocation) {
        m_allocation = allocation;
    }

    public OrderPreset getProfitTaker() {
        return m_profitTaker;
    }

    public void setProfitTaker(OrderPreset profitTaker) {
        m_profitTaker = profitTaker;
    }

    public OrderPreset getStopLoss() {
        return m_stopLoss;
    }

    public void setStopLoss(OrderPreset stopLoss) {
        m_stopLoss = stopLoss;
    }

    public OrderPreset getProfitTakerPreset() {
        return m_profitTaker;
    }

    public OrderPreset getStopLossPreset() {
        return m_stopLoss;
    }

    /** The attached profit taker's preset (the order's second leg). */
    public OrderPreset getSecondaryPreset() {
        return m_profitTaker;
    }

    public OrderPreset getStopPreset() {
        // Returns the same object as getStopLoss and getStopLossPreset.
        return m_stopLoss;
    }
}
