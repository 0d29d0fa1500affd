package orders;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import control.PriceRules;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * The order rules the server sends for one contract and side: quantity steps and precision,
 * limits, currencies, accounts and the labels of the order ticket. The reply carries them as JSON
 * (JSON_PAYLOAD) with these keys, every one optional:
 * <pre>
 *   ruleId (number), rules (text), currency, cashCurrency, displayCurrency,
 *   sizeIncrement, sizeDecimals, cashIncrement, cashDecimals, priceDecimals (numbers),
 *   defaultQuantity (number), templateQuantity, quantityUnit, quantityLabel, quantityMessage,
 *   exchangeLabel, algoHint, fieldLabel, responseCode (text),
 *   priceRules (text, "low:increment;..." price levels, see PriceRules.fromRules),
 *   minSize, maxSize (numbers), maxText (text),
 *   tifLimits, algoLimits, orderTypeLimits, accountLimits (objects: name / account id to the largest quantity),
 *   accounts (array of account names), tifs (array of time-in-force codes), error (text),
 *   priceWarning, ibAlgo, overnight, condCancel, tradingAllowed (booleans)
 * </pre>
 * The type records why the rules were asked for (OrderRulesType), set by the subscription.
 */
public class OrderRulesResponse {

    private final String m_rawJson;
    private final JSONObject m_json;
    private final boolean m_complete;
    private OrderRulesType m_type;
    private PriceRules m_priceRules;
    private ComboInfo m_comboInfo;

    public OrderRulesResponse(String json) {
        this(json, parse(json), json != null);
    }

    private OrderRulesResponse(String rawJson, JSONObject json, boolean complete) {
        m_rawJson = rawJson;
        m_json = json;
        m_complete = complete;
    }

    private static JSONObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException e) {
            JSONObject o = new JSONObject();
            try {
                o.put("error", "invalid order rules: " + e.getMessage());
            } catch (org.json.JSONException ignored) {
                // "error" is a valid key
            }
            return o;
        }
    }

    /** The rules in a reply to an order-rules request. */
    public static OrderRulesResponse fromMessage(AccountMessage message) {
        String json = message != null ? AccountFields.JSON_PAYLOAD.find(message.fields()) : null;
        return new OrderRulesResponse(json != null ? json : "{}");
    }

    /** Rules not loaded yet: nothing is limited and nothing is complete. */
    public static OrderRulesResponse empty() {
        return new OrderRulesResponse(null, new JSONObject(), false);
    }

    public static OrderRulesResponse emptyRules() {
        return empty();
    }

    public OrderRulesType type() {
        return m_type;
    }

    public OrderRulesType getRulesType() {
        return m_type;
    }

    public void updateType(OrderRulesType type) {
        m_type = type;
    }

    /** The JSON the rules were read from (null for empty rules). */
    public String getRawJson() {
        return m_rawJson;
    }

    public String getRulesJson() {
        return m_rawJson;
    }

    /** Whether these are loaded rules, not the empty placeholder. */
    public boolean isComplete() {
        return m_complete;
    }

    public long getRuleId() {
        return m_json.optLong("ruleId", -1L);
    }

    /** The rules' key, which a later request can name to get the same rules. */
    public String getRules() {
        return optString("rules");
    }

    public long getRulesId() {
        return getRuleId();
    }

    public String getResponseCode() {
        return optString("responseCode");
    }

    public boolean hasError() {
        return optString("error") != null;
    }

    public String getErrorText() {
        return optString("error");
    }

    /** Rules that loaded without an error allow trading unless they say otherwise. */
    public static boolean allowsTrading(OrderRulesResponse rules) {
        return rules != null && rules.isComplete() && !rules.hasError()
                && rules.m_json.optBoolean("tradingAllowed", true);
    }

    // ---- currencies and labels

    public String currency() {
        return optString("currency");
    }

    public String getCurrency() {
        return currency();
    }

    /** The rules' words for a cash-quantity order (shown in the cash alert); null when they give none. */
    public String cashQuantityText() {
        return optString("cashQuantityText");
    }

    /**
     * Whether the rules are for a combo (bag): the rules' "isBag" when given; otherwise the
     * ticket sets it from its contract before reading it.
     */
    public ComboInfo comboInfo() {
        if (m_comboInfo == null) {
            m_comboInfo = new ComboInfo(m_json.has("isBag") ? Boolean.valueOf(m_json.optBoolean("isBag")) : null);
        }
        return m_comboInfo;
    }

    public static final class ComboInfo {
        private Boolean m_bag;

        ComboInfo(Boolean bag) {
            m_bag = bag;
        }

        public boolean isInitialized() {
            return m_bag != null;
        }

        public void setBag(boolean bag) {
            m_bag = bag;
        }

        public boolean isBag() {
            return Boolean.TRUE.equals(m_bag);
        }
    }

    /** The currency of a cash quantity; the contract's currency when the rules name none. */
    public String getCashCurrency() {
        String cash = optString("cashCurrency");
        return cash != null ? cash : currency();
    }

    public String getDisplayCurrency() {
        String display = optString("displayCurrency");
        return display != null ? display : currency();
    }

    public String getQuantityUnit() {
        return optString("quantityUnit");
    }

    public String getCurrentQuantityAmountUnit() {
        return getQuantityUnit();
    }

    public String getQuantityLabel() {
        String label = optString("quantityLabel");
        return label != null ? label : "";
    }

    public String getQuantityMessage() {
        return optString("quantityMessage");
    }

    public String getExchangeLabel() {
        return optString("exchangeLabel");
    }

    public String getAlgoHint() {
        return optString("algoHint");
    }

    /** The label the rules give the edited field, or null to keep the field's own. */
    public OrderFieldLabel getFieldLabel() {
        String label = optString("fieldLabel");
        return label != null ? new OrderFieldLabel(label) : null;
    }

    public String getTemplateQuantity() {
        String template = optString("templateQuantity");
        return template != null ? template : "";
    }

    // ---- quantity steps and precision

    public Integer getSizeIncrement() {
        return optInteger("sizeIncrement");
    }

    /** The quantity step as a number (1 when the rules give none). */
    public Double getQuantityIncrement() {
        Integer increment = getSizeIncrement();
        return increment != null ? increment.doubleValue() : 1d;
    }

    public Integer getSizePrecision() {
        return optInteger("sizeDecimals");
    }

    public Integer quantityDecimals() {
        return getSizePrecision();
    }

    public Integer getQuantityPrecision() {
        return getSizePrecision();
    }

    public Integer cashIncrement() {
        return optInteger("cashIncrement");
    }

    public Integer getCashIncrement() {
        return cashIncrement();
    }

    public Integer getCashQtyIncrement() {
        return cashIncrement();
    }

    public Integer getCashQtyDecimals() {
        return optInteger("cashDecimals");
    }

    public Double getDefaultQuantity() {
        return optDouble("defaultQuantity");
    }

    /** The size a default preset starts with (OrderView): the default quantity. */
    public Double getDefaultSize() {
        return getDefaultQuantity();
    }

    /** The quantity format: as many decimals as the rules allow, no grouping. */
    public DecimalFormat getSizeFormat() {
        Integer decimals = getSizePrecision();
        int digits = decimals != null && decimals > 0 ? decimals : 0;
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(digits);
        format.setGroupingUsed(false);
        return format;
    }

    public DecimalFormat getDecimalFormat() {
        return getSizeFormat();
    }

    /** The price format: as many decimals as the rules give prices (two when they give none). */
    public DecimalFormat getPriceFormat() {
        Integer decimals = optInteger("priceDecimals");
        int digits = decimals != null && decimals >= 0 ? decimals : 2;
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setGroupingUsed(false);
        return format;
    }

    /**
     * Rounds a typed quantity down to the allowed step, keeping the allowed decimals. A quantity
     * below one step is kept as typed.
     */
    public double adjustQuantity(double quantity) {
        Integer decimals = getSizePrecision();
        if (decimals != null && decimals > 0) {
            double scale = Math.pow(10, decimals);
            return Math.floor(quantity * scale + 1e-9) / scale;
        }
        double step = getQuantityIncrement();
        if (step <= 0 || quantity < step) {
            return quantity;
        }
        return Math.floor(quantity / step + 1e-9) * step;
    }

    /**
     * Whether a price step fits the reference step (a whole number of it); any step fits when
     * there is no reference.
     */
    public static boolean isIncrementSupported(double increment, Integer referenceValue) {
        if (referenceValue == null || referenceValue <= 0) {
            return true;
        }
        double ratio = increment / referenceValue;
        return Math.abs(ratio - Math.rint(ratio)) < 1e-9 && ratio >= 1;
    }

    // ---- prices

    /** The price levels and increments of the contract; the default grid when the rules give none. */
    public PriceRules getPriceRules() {
        if (m_priceRules == null) {
            m_priceRules = PriceRules.fromRules(optString("priceRules"));
        }
        return m_priceRules;
    }

    public PriceRules priceRules() {
        return getPriceRules();
    }

    public PriceRules getPrices() {
        return getPriceRules();
    }

    /** The price whose level decides the increment: the price itself, on the rules' grid. */
    public Double ruleForPrice(Double price) {
        return price != null ? getPriceRules().normalize(price) : null;
    }

    public String formatPrice(double price) {
        return getPriceRules().formatPrice(price);
    }

    // ---- limits

    public Double minimum() {
        return optDouble("minSize");
    }

    public Integer minimumValue() {
        Double min = minimum();
        return min != null ? (int) Math.ceil(min) : null;
    }

    public boolean isBelowMinimum(Double value) {
        Double min = minimum();
        return value != null && min != null && value < min;
    }

    public boolean exceedsMaximum(Double value) {
        Double max = optDouble("maxSize");
        return value != null && max != null && value > max;
    }

    public String maximumText() {
        String text = optString("maxText");
        if (text == null) {
            Double max = optDouble("maxSize");
            text = max != null ? getSizeFormat().format(max) : null;
        }
        return text;
    }

    /** Outside the allowed range: below the minimum or above the maximum. */
    public boolean isOutOfRange(double value) {
        return isBelowMinimum(value) || exceedsMaximum(value);
    }

    /** Not a whole number of quantity steps, or with more decimals than allowed. */
    public boolean isInvalidSize(Double value) {
        if (value == null) {
            return false;
        }
        Integer decimals = getSizePrecision();
        if (decimals != null && decimals > 0) {
            double scaled = value * Math.pow(10, decimals);
            return Math.abs(scaled - Math.rint(scaled)) > 1e-6;
        }
        Integer step = getSizeIncrement();
        double s = step != null && step > 0 ? step : 1;
        double ratio = value / s;
        return Math.abs(ratio - Math.rint(ratio)) > 1e-9;
    }

    public boolean isInvalidForTif(String tif, Double value) {
        return exceedsLimit("tifLimits", tif, value);
    }

    public boolean exceedsAlgoLimit(String algo, Double value) {
        return exceedsLimit("algoLimits", algo, value);
    }

    /** Above the largest quantity the named entry of the limits object allows. */
    private boolean exceedsLimit(String limitsKey, String name, Double value) {
        JSONObject limits = m_json.optJSONObject(limitsKey);
        if (limits == null || name == null || value == null || !limits.has(name)) {
            return false;
        }
        double max = limits.optDouble(name, Double.NaN);
        return !Double.isNaN(max) && value > max;
    }

    // ---- accounts and features

    /** The accounts the rules allow (accountNames looked up among the user's accounts; unknown names left out). */
    public java.util.List<account.Account> allocations() {
        java.util.List<account.Account> out = new java.util.ArrayList<>();
        for (String name : accountNames()) {
            account.Account a = account.Account.find(name);
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    /** The accounts the rules allow (as allocations()). */
    public java.util.List<account.Account> getAccounts() {
        return allocations();
    }

    /** The names of the accounts the rules allow, in the server's order. */
    public List<String> accountNames() {
        JSONArray accounts = m_json.optJSONArray("accounts");
        if (accounts == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(accounts.length());
        for (int i = 0; i < accounts.length(); i++) {
            String name = accounts.optString(i, null);
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    public boolean hasPriceWarning() {
        return m_json.optBoolean("priceWarning", false);
    }

    public boolean isIbAlgoSupported() {
        return m_json.optBoolean("ibAlgo", false);
    }

    public boolean supportsOvernight() {
        return m_json.optBoolean("overnight", false);
    }

    public boolean supportsOvernightTrading() {
        return supportsOvernight();
    }

    /** Whether an order condition may cancel the order (not only trigger it). */
    public boolean hasCondCancel() {
        return m_json.optBoolean("condCancel", false);
    }

    // ---- JSON helpers

    private String optString(String key) {
        if (!m_json.has(key) || m_json.isNull(key)) {
            return null;
        }
        String value = m_json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    private Integer optInteger(String key) {
        if (!m_json.has(key) || m_json.isNull(key)) {
            return null;
        }
        double value = m_json.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : (int) value;
    }

    private Double optDouble(String key) {
        if (!m_json.has(key) || m_json.isNull(key)) {
            return null;
        }
        double value = m_json.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : value;
    }

    @Override
    public String toString() {
        return "OrderRulesResponse[type=" + m_type + ", ruleId=" + getRuleId() + ", complete=" + m_complete
                + (hasError() ? ", error=" + getErrorText() : "") + "]";
    }

    private OrderPresets m_presets;
    private OrderTypeWithFlags m_orderType;

    public OrderPresets getPresets() {
        if (m_presets == null) {
            String js = optString("presets");
            m_presets = js != null ? new OrderPresets(js, getPriceRules()) : null;
        }
        return m_presets;
    }

    public OrderPresets presets() {
        return getPresets();
    }

    public OrderPresets getOrderPresets() {
        return getPresets();
    }

    public OrderPresets getDefaultPresets() {
        String js = optString("defaultPresets");
        return js != null ? new OrderPresets(js, getPriceRules()) : null;
    }

    /**
     * The times in force the rules allow ("tifs": an array of codes, each optionally followed by '/'
     * and its flags, as OrderSpec reads them), in the server's order, which is also their priority.
     */
    public List<OrderSpec> getParamValueHolders() {
        List<OrderSpec> specs = new ArrayList<>();
        JSONArray tifs = m_json.optJSONArray("tifs");
        if (tifs != null) {
            for (int i = 0; i < tifs.length(); i++) {
                String code = tifs.optString(i, null);
                if (code != null) {
                    specs.add(new OrderSpec(code, i));
                }
            }
        }
        return specs;
    }

    /** The order types the rules allow, in the server's order; without algos unless asked. */
    public OrderTypeList getOrderTypes(boolean withAlgos) {
        OrderTypeList list = new OrderTypeList();
        JSONArray types = m_json.optJSONArray("orderTypes");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                String code = types.optString(i, null);
                if (code != null) {
                    OrderTypeWithFlags type = new OrderTypeWithFlags(code);
                    if (withAlgos || type.orderType == null || !type.orderType.m_tokenType.isIbAlgo()) {
                        list.add(type);
                    }
                }
            }
        }
        return list;
    }

    public OrderTypeList getAllowedOrderTypes(boolean withAlgos) {
        return getOrderTypes(withAlgos);
    }

    public AbstractCollection getSupportedTypes(boolean withAlgos) {
        return getOrderTypes(withAlgos);
    }

    public OrderTypeWithFlags getOrderType() {
        if (m_orderType == null) {
            String code = optString("orderType");
            m_orderType = code != null ? new OrderTypeWithFlags(code) : null;
        }
        return m_orderType;
    }

    public void setOrderType(OrderTypeWithFlags orderType) {
        m_orderType = orderType;
    }

    public boolean exceedsOrderTypeLimit(OrderTypeWithFlags type, Double value) {
        return type != null && exceedsLimit("orderTypeLimits", type.getOrderTypeToken().getCode(), value);
    }

    /** Above the largest quantity the rules allow for this account (accountLimits); no account: no limit. */
    public boolean exceedsAccountLimit(account.Account account, Double value, app.contract.SecType secType) {
        return account != null && exceedsLimit("accountLimits", account.accountId(), value);
    }

    public boolean isInvalidForOrderType(OrderTypeWithFlags type, Double value) {
        return exceedsOrderTypeLimit(type, value);
    }

    public MuniCompliance getMuniCompliance() {
        String js = optString("muniCompliance");
        return js != null ? MuniCompliance.fromJson(js) : null;
    }

    public MuniCompliance muniCompliance() {
        return getMuniCompliance();
    }

    /**
     * An order's quantity as shown in its details: the number (with the rules' precision when
     * given, "~" in front when approximate, "-" for a signed sell), then the unit, else (for a cash quantity) the label.
     * A cash quantity's unit is its currency.
     */
    public static String formatQuantity(double quantity, boolean approximate, String unit, app.contract.SecType secType,
            String label, boolean cashQuantity, char side, boolean signed, Integer precision) {
        String number = precision != null ? utils.NumberUtils.formatDecimals(quantity, precision)
                : utils.NumberUtils.formatDouble(quantity);
        StringBuilder text = new StringBuilder();
        if (approximate) {
            text.append('~');
        }
        if (signed && side == 'S') {
            text.append('-');
        }
        text.append(number);
        String suffix = util.StringUtils.isNotEmpty(unit) ? unit : cashQuantity ? label : null;
        if (util.StringUtils.isNotEmpty(suffix)) {
            text.append(' ').append(suffix);
        }
        return text.toString();
    }

    /** What a crypto quantity field holds: units of the coin, or a cash amount. */
    public enum QuantityDisplayMode {
        QUANTITY,
        AMOUNT
    }

    /**
     * A crypto order's quantity: the bare number while the field is being edited (focused), else
     * the number with its unit (the coin's symbol for a quantity, the currency for an amount).
     */
    public static String formatCryptoQuantity(Double value, boolean hasFocus, app.contract.SecType secType, char side,
            QuantityDisplayMode mode, String symbol, String currency) {
        String unit = hasFocus ? null : (mode == QuantityDisplayMode.AMOUNT ? currency : symbol);
        return formatQuantity(value != null ? value : 0, false, unit, secType, null, mode == QuantityDisplayMode.AMOUNT, side, false, null);
    }

    /** A size as a plain number with the rules' precision (none: as many decimals as it has). */
    public static String formatSize(double quantity, app.contract.SecType secType, char side, Integer precision) {
        return formatQuantity(quantity, false, null, secType, null, false, side, false, precision);
    }

    /** A quantity as its field shows it: with the size format when there is one, else as a plain size. */
    public static String formatQuantityText(Double quantity, app.contract.SecType secType, char side, java.text.DecimalFormat format) {
        if (quantity == null) {
            return "";
        }
        return format != null ? format.format(quantity) : formatSize(quantity, secType, side, null);
    }
}
