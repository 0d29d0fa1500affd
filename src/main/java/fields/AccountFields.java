package fields;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import messages.BaseRequest;
import messages.FieldContainer;
import messages.MessageParser;

/**
 * The tags of the broker protocol. A message is a list of "tag=value" fields, each ended by
 * SOH (\u0001), FIX style: 35 is the message type, 320 the request id. Each tag knows its
 * number, its name and the kind of value it carries; it reads its value from a message (any
 * FieldContainer, a raw payload string or a tag map) and makes fields to add to a request.
 */
public final class AccountFields {

    public static final char SOH = '\u0001';

    /** The kind of value a tag carries; getValue converts to it. */
    public enum Kind { STRING, LONG, INT, DOUBLE, CHAR, BOOL }

    /** A tag of the protocol. */
    public static class FieldSpec {
        private final int tag;
        private final String name;
        private final Kind kind;

        public FieldSpec(int tag, String name, Kind kind) {
            this.tag = tag;
            this.name = name;
            this.kind = kind;
        }

        public int getTag() {
            return tag;
        }

        public int tag() {
            return tag;
        }

        public int getTagId() {
            return tag;
        }

        public int getId() {
            return tag;
        }

        /** The tag number. */
        public int value() {
            return tag;
        }

        public String key() {
            return String.valueOf(tag);
        }

        public String getName() {
            return name;
        }

        public Kind getKind() {
            return kind;
        }

        // --- reading

        /** The tag's first raw value in src: a FieldContainer, a raw payload or a tag map. */
        public String raw(Object src) {
            return rawAt(src, 0);
        }

        public String rawAt(Object src, int index) {
            List<String> values = valuesIn(src);
            return values != null && index < values.size() ? values.get(index) : null;
        }

        public List<String> valuesIn(Object src) {
            if (src == null) {
                return null;
            }
            if (src instanceof FieldContainer) {
                return ((FieldContainer) src).getValues(tag);
            }
            if (src instanceof String) {
                return MessageParser.parse((String) src).getValues(tag);
            }
            if (src instanceof Map) {
                Object v = ((Map) src).get(tag);
                if (v == null) {
                    v = ((Map) src).get(String.valueOf(tag));
                }
                if (v instanceof List) {
                    return (List<String>) v;
                }
                return v == null ? null : java.util.Collections.singletonList(v.toString());
            }
            return null;
        }

        public String getString(Object src) {
            return raw(src);
        }

        public String readString(Object src) {
            return raw(src);
        }

        public String extract(Object src) {
            return raw(src);
        }

        public String find(Object src) {
            return raw(src);
        }

        public String findAt(Object src, int index) {
            return rawAt(src, index);
        }

        public String get(Object src) {
            return raw(src);
        }

        public String value(Object src) {
            return raw(src);
        }

        public boolean has(Object src) {
            return raw(src) != null;
        }

        public boolean isTrue(Object src) {
            return parseBool(raw(src)) == Boolean.TRUE;
        }

        /** The value converted to the tag's kind (null when absent or malformed). */
        public <T> T getValue(Object src) {
            return (T) convert(raw(src), kind);
        }

        public <T> T readValue(Object src) {
            return getValue(src);
        }

        public Long getLong(Object src) {
            return (Long) convert(raw(src), Kind.LONG);
        }

        public Long readLong(Object src) {
            return getLong(src);
        }

        public Integer getInt(Object src) {
            return (Integer) convert(raw(src), Kind.INT);
        }

        public Double readDouble(Object src) {
            return (Double) convert(raw(src), Kind.DOUBLE);
        }

        public Boolean getBoolean(Object src) {
            return parseBool(raw(src));
        }

        public boolean readBoolean(Object src) {
            return parseBool(raw(src)) == Boolean.TRUE;
        }

        /** The field as src carries it, null when absent. */
        public AccountFieldValue getFrom(Object src) {
            String v = raw(src);
            return v == null ? null : new AccountFieldValue(this, v);
        }

        // --- writing

        public AccountFieldValue of(Object value) {
            return new AccountFieldValue(this, value);
        }

        public AccountFieldValue with(Object value) {
            return of(value);
        }

        public AccountFieldValue withValue(Object value) {
            return of(value);
        }

        public AccountFieldValue create(Object value) {
            return of(value);
        }

        public AccountFieldValue createValue(Object value) {
            return of(value);
        }

        public AccountFieldValue valueOf(Object value) {
            return of(value);
        }

        public AccountFieldValue ofValue(Object value) {
            return of(value);
        }

        public AccountFieldValue ofNumber(Number value) {
            return of(value);
        }

        public AccountFieldValue ofDouble(Double value) {
            return of(value);
        }

        public AccountFieldValue ofChar(Object value) {
            return of(value);
        }

        /** Null for a null value, so nothing is added. */
        public AccountFieldValue ofNullable(Object value) {
            return value == null ? null : of(value);
        }

        public AccountFieldValue fromString(String value) {
            return of(value);
        }

        public AccountFieldValue toField(String value) {
            return value == null ? null : of(value);
        }

        public AccountFieldValue toLongField(Object value) {
            return value == null ? null : of(convert(value.toString(), Kind.LONG));
        }

        /** A field from its text as a user or a stored order gives it. */
        public AccountFieldValue parse(String text) {
            return of(text);
        }

        /** Appends "tag=value" and SOH; a null value appends nothing. */
        public void appendTo(StringBuffer buffer, Object value) {
            if (value != null) {
                buffer.append(tag).append('=').append(encode(value)).append(SOH);
            }
        }

        public void appendNumber(StringBuffer buffer, Number value) {
            appendTo(buffer, value);
        }

        public void append(StringBuffer buffer, Object value) {
            appendTo(buffer, value);
        }

        public void append(StringBuilder buffer, Object value) {
            if (value != null) {
                buffer.append(tag).append('=').append(encode(value)).append(SOH);
            }
        }

        /** Wraps a JSON array text as {"name": array}. */
        public String toJson(String jsonArray) {
            try {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put(name, new org.json.JSONArray(jsonArray == null ? "[]" : jsonArray));
                return o.toString();
            } catch (org.json.JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name + "(" + tag + ")";
        }
    }

    public static class FieldDescriptor extends FieldSpec {
        public FieldDescriptor(int tag, String name, Kind kind) {
            super(tag, name, kind);
        }
    }

    public static class FieldFormat extends FieldDescriptor {
        public FieldFormat(int tag, String name, Kind kind) {
            super(tag, name, kind);
        }
    }

    public static class Tag extends FieldFormat {
        public Tag(int tag, String name, Kind kind) {
            super(tag, name, kind);
        }
    }

    public static class NumericTag extends Tag {
        public NumericTag(int tag, String name, Kind kind) {
            super(tag, name, kind);
        }

        public boolean isNumeric() {
            return getKind() != Kind.STRING && getKind() != Kind.CHAR;
        }
    }

    /** Gives each request its id (tag 320). */
    public static final class RequestFactory {
        private final AtomicLong next = new AtomicLong(1);

        public String newRequestId() {
            return String.valueOf(next.getAndIncrement());
        }

        /** Gives the request a new id and returns it. */
        public String newRequestId(BaseRequest request) {
            String id = newRequestId();
            request.setRequestId(id);
            return id;
        }
    }

    public static final RequestFactory REQUEST_FACTORY = new RequestFactory();

    public static final NumericTag ACCOUNT = new NumericTag(1, "ACCOUNT", Kind.STRING);
    public static final NumericTag ACCOUNT_CODE = new NumericTag(6001, "ACCOUNT_CODE", Kind.STRING);
    public static final NumericTag ACCOUNT_ID = new NumericTag(6002, "ACCOUNT_ID", Kind.STRING);
    public static final NumericTag ACCOUNT_KEY = new NumericTag(6003, "ACCOUNT_KEY", Kind.STRING);
    public static final NumericTag ACCOUNT_VALUE = new NumericTag(6004, "ACCOUNT_VALUE", Kind.STRING);
    public static final NumericTag ADDITIONAL_ORDER_MESSAGE = new NumericTag(6005, "ADDITIONAL_ORDER_MESSAGE", Kind.STRING);
    public static final NumericTag ALGO_CONFIG = new NumericTag(6006, "ALGO_CONFIG", Kind.STRING);
    public static final NumericTag ALGO_FIELD = new NumericTag(6007, "ALGO_FIELD", Kind.STRING);
    public static final NumericTag ALGO_STRATEGY = new NumericTag(6008, "ALGO_STRATEGY", Kind.STRING);
    public static final NumericTag ALGO_STRATEGY_PARAMS = new NumericTag(6009, "ALGO_STRATEGY_PARAMS", Kind.STRING);
    public static final NumericTag ALLOCATION_ID = new NumericTag(6010, "ALLOCATION_ID", Kind.STRING);
    public static final NumericTag ALLOCATION_METHOD = new NumericTag(6011, "ALLOCATION_METHOD", Kind.CHAR);
    public static final NumericTag ALLOCATION_PCT_CHANGE = new NumericTag(6012, "ALLOCATION_PCT_CHANGE", Kind.DOUBLE);
    public static final NumericTag ASK_PRICE = new NumericTag(6013, "ASK_PRICE", Kind.STRING);
    public static final NumericTag AVAIL_CHART_PERIODS = new NumericTag(6014, "AVAIL_CHART_PERIODS", Kind.STRING);
    public static final NumericTag AVG_PRICE = new NumericTag(6, "AVG_PRICE", Kind.STRING);
    public static final NumericTag BASE_CURRENCY = new NumericTag(6015, "BASE_CURRENCY", Kind.STRING);
    public static final NumericTag BG_COLOR = new NumericTag(6016, "BG_COLOR", Kind.STRING);
    public static final NumericTag BID_PRICE = new NumericTag(6017, "BID_PRICE", Kind.STRING);
    public static final NumericTag BIT_MASK = new NumericTag(6018, "BIT_MASK", Kind.STRING);
    public static final NumericTag BROWSER_PLAYBACK = new NumericTag(6019, "BROWSER_PLAYBACK", Kind.STRING);
    public static final NumericTag CANCEL_FLAG = new NumericTag(6020, "CANCEL_FLAG", Kind.STRING);
    public static final NumericTag CASH_QUANTITY = new NumericTag(6021, "CASH_QUANTITY", Kind.STRING);
    public static final NumericTag CASH_QUANTITY_VALUE = new NumericTag(6022, "CASH_QUANTITY_VALUE", Kind.DOUBLE);
    public static final NumericTag CLARIFICATION_TEXT = new NumericTag(6023, "CLARIFICATION_TEXT", Kind.STRING);
    public static final NumericTag COMBO_DESCRIPTION = new NumericTag(6024, "COMBO_DESCRIPTION", Kind.STRING);
    public static final NumericTag COMPANY = new NumericTag(6025, "COMPANY", Kind.STRING);
    public static final NumericTag CONDITION_FLAGS = new NumericTag(6026, "CONDITION_FLAGS", Kind.STRING);
    public static final NumericTag CONID = new NumericTag(6027, "CONID", Kind.INT);
    public static final NumericTag CONIDEX = new NumericTag(6028, "CONIDEX", Kind.STRING);
    public static final NumericTag CONID_EXCHANGE = new NumericTag(6029, "CONID_EXCHANGE", Kind.STRING);
    public static final NumericTag CONTRACT_DESCRIPTION = new NumericTag(6030, "CONTRACT_DESCRIPTION", Kind.STRING);
    public static final NumericTag CONTRACT_INFO = new NumericTag(6031, "CONTRACT_INFO", Kind.STRING);
    public static final NumericTag CONTRACT_NAME = new NumericTag(6032, "CONTRACT_NAME", Kind.STRING);
    public static final NumericTag CONTRACT_SORT_KEY = new NumericTag(6033, "CONTRACT_SORT_KEY", Kind.STRING);
    public static final NumericTag CONTRACT_TOKEN = new NumericTag(6034, "CONTRACT_TOKEN", Kind.STRING);
    public static final NumericTag CONVERSION_ORDER = new NumericTag(6035, "CONVERSION_ORDER", Kind.STRING);
    public static final NumericTag COSTS_STATS = new NumericTag(6036, "COSTS_STATS", Kind.STRING);
    public static final NumericTag CRYPTO_PRODUCT_TYPE = new NumericTag(6037, "CRYPTO_PRODUCT_TYPE", Kind.STRING);
    public static final NumericTag CUM_FILL = new NumericTag(14, "CUM_FILL", Kind.DOUBLE);
    public static final NumericTag CURRENCY = new NumericTag(15, "CURRENCY", Kind.STRING);
    public static final NumericTag DECISION_MAKER = new NumericTag(6038, "DECISION_MAKER", Kind.STRING);
    public static final NumericTag DEFAULT_ORDER_FIELD = new NumericTag(6039, "DEFAULT_ORDER_FIELD", Kind.STRING);
    public static final NumericTag DESCRIPTION = new NumericTag(107, "DESCRIPTION", Kind.STRING);
    public static final NumericTag DESCRIPTION0 = new NumericTag(6040, "DESCRIPTION0", Kind.STRING);
    public static final NumericTag DESCRIPTION1 = new NumericTag(6041, "DESCRIPTION1", Kind.STRING);
    public static final NumericTag DESCRIPTION2 = new NumericTag(6042, "DESCRIPTION2", Kind.STRING);
    public static final NumericTag DESCRIPTION3 = new NumericTag(6043, "DESCRIPTION3", Kind.STRING);
    public static final NumericTag DESCRIPTION4 = new NumericTag(6044, "DESCRIPTION4", Kind.STRING);
    public static final NumericTag DETAILED = new NumericTag(6045, "DETAILED", Kind.STRING);
    public static final NumericTag DISPLAY_SIZE = new NumericTag(6046, "DISPLAY_SIZE", Kind.STRING);
    public static final NumericTag END_TIME = new NumericTag(6047, "END_TIME", Kind.STRING);
    public static final NumericTag ENTRY_TYPE = new NumericTag(6048, "ENTRY_TYPE", Kind.STRING);
    public static final NumericTag ERROR_CODE = new NumericTag(6175, "ERROR_CODE", Kind.STRING);
    public static final NumericTag ERROR_TEXT = new NumericTag(6049, "ERROR_TEXT", Kind.STRING);
    public static final NumericTag EXCHANGE = new NumericTag(207, "EXCHANGE", Kind.STRING);
    public static final NumericTag EXCHANGE_CODE = new NumericTag(6050, "EXCHANGE_CODE", Kind.STRING);
    public static final NumericTag EXIT_STRATEGY_TOOL_AVAILABILITY = new NumericTag(6051, "EXIT_STRATEGY_TOOL_AVAILABILITY", Kind.BOOL);
    public static final NumericTag EXPIRY = new NumericTag(200, "EXPIRY", Kind.STRING);
    public static final NumericTag EXTENDED_REPLY = new NumericTag(6052, "EXTENDED_REPLY", Kind.STRING);
    public static final NumericTag EXTRA_FIELDS = new NumericTag(6053, "EXTRA_FIELDS", Kind.STRING);
    public static final NumericTag FG_COLOR = new NumericTag(6054, "FG_COLOR", Kind.STRING);
    public static final NumericTag FLAGS = new NumericTag(6055, "FLAGS", Kind.STRING);
    public static final NumericTag FYI_CHECK = new NumericTag(6056, "FYI_CHECK", Kind.STRING);
    public static final NumericTag HALTED_CONTRACT = new NumericTag(6057, "HALTED_CONTRACT", Kind.LONG);
    public static final NumericTag HAS_LEGS = new NumericTag(6058, "HAS_LEGS", Kind.STRING);
    public static final NumericTag HAS_MANUAL_TIME_UI = new NumericTag(6059, "HAS_MANUAL_TIME_UI", Kind.BOOL);
    public static final NumericTag IS_DEFAULT = new NumericTag(6060, "IS_DEFAULT", Kind.BOOL);
    public static final NumericTag IS_EVENT_TRADING = new NumericTag(6061, "IS_EVENT_TRADING", Kind.BOOL);
    public static final NumericTag JSON_DATA = new NumericTag(6062, "JSON_DATA", Kind.STRING);
    public static final NumericTag JSON_PAYLOAD = new NumericTag(6063, "JSON_PAYLOAD", Kind.STRING);
    public static final NumericTag KEY = new NumericTag(6064, "KEY", Kind.STRING);
    public static final NumericTag LAST_PRICE = new NumericTag(31, "LAST_PRICE", Kind.STRING);
    public static final NumericTag LAST_PRICE_RAW = new NumericTag(6065, "LAST_PRICE_RAW", Kind.INT);
    public static final NumericTag LAST_TIMESTAMP = new NumericTag(6066, "LAST_TIMESTAMP", Kind.STRING);
    public static final NumericTag LEGS = new NumericTag(6067, "LEGS", Kind.STRING);
    public static final NumericTag LIMIT_PRICE = new NumericTag(44, "LIMIT_PRICE", Kind.DOUBLE);
    public static final NumericTag LIMIT_PRICE_OFFSET = new NumericTag(6068, "LIMIT_PRICE_OFFSET", Kind.DOUBLE);
    public static final NumericTag LISTING_EXCHANGE = new NumericTag(6069, "LISTING_EXCHANGE", Kind.STRING);
    public static final NumericTag LIVE = new NumericTag(6070, "LIVE", Kind.BOOL);
    public static final NumericTag LOCAL_ORDER_ID = new NumericTag(6071, "LOCAL_ORDER_ID", Kind.STRING);
    public static final NumericTag LOGIN_RESULT = new NumericTag(6179, "LOGIN_RESULT", Kind.STRING);
    public static final NumericTag MANUAL_ORDER_CANCEL_TIME = new NumericTag(6072, "MANUAL_ORDER_CANCEL_TIME", Kind.LONG);
    public static final NumericTag MANUAL_ORDER_TIME = new NumericTag(6073, "MANUAL_ORDER_TIME", Kind.LONG);
    public static final NumericTag MARKET_DATA_AVAILABILITY = new NumericTag(6074, "MARKET_DATA_AVAILABILITY", Kind.STRING);
    public static final NumericTag MD_FIELDS = new NumericTag(6180, "MD_FIELDS", Kind.STRING);
    public static final NumericTag MESSAGE_TEXT = new NumericTag(58, "MESSAGE_TEXT", Kind.STRING);
    public static final NumericTag MESSAGE_TYPE = new NumericTag(35, "MESSAGE_TYPE", Kind.STRING);
    public static final NumericTag MFUND_BUY_LEG_CONIDEX = new NumericTag(6075, "MFUND_BUY_LEG_CONIDEX", Kind.STRING);
    public static final NumericTag MFUND_BUY_LEG_SYMBOL = new NumericTag(6076, "MFUND_BUY_LEG_SYMBOL", Kind.STRING);
    public static final NumericTag MODIFY_CHILDREN = new NumericTag(6077, "MODIFY_CHILDREN", Kind.STRING);
    public static final NumericTag MUNI_COMPLIANCE_STR = new NumericTag(6078, "MUNI_COMPLIANCE_STR", Kind.STRING);
    public static final NumericTag OCO_GROUP_NAME = new NumericTag(6079, "OCO_GROUP_NAME", Kind.STRING);
    public static final NumericTag OFFSET_AMOUNT = new NumericTag(6080, "OFFSET_AMOUNT", Kind.DOUBLE);
    public static final NumericTag OFFSET_PERCENT = new NumericTag(6081, "OFFSET_PERCENT", Kind.DOUBLE);
    public static final NumericTag OI_ORDER_ACTION = new NumericTag(6082, "OI_ORDER_ACTION", Kind.STRING);
    public static final NumericTag OMS = new NumericTag(6083, "OMS", Kind.STRING);
    public static final NumericTag OPTIONAL_TAGS = new NumericTag(6084, "OPTIONAL_TAGS", Kind.STRING);
    public static final NumericTag OPTION_ACCT = new NumericTag(6085, "OPTION_ACCT", Kind.CHAR);
    public static final NumericTag ORDER_ACTION = new NumericTag(6086, "ORDER_ACTION", Kind.STRING);
    public static final NumericTag ORDER_CATEGORY = new NumericTag(6087, "ORDER_CATEGORY", Kind.STRING);
    public static final NumericTag ORDER_DESTINATION = new NumericTag(6088, "ORDER_DESTINATION", Kind.STRING);
    public static final NumericTag ORDER_DETAILS_SHORT = new NumericTag(6089, "ORDER_DETAILS_SHORT", Kind.STRING);
    public static final NumericTag ORDER_EXTRA_ATTRIBUTES = new NumericTag(6090, "ORDER_EXTRA_ATTRIBUTES", Kind.STRING);
    public static final NumericTag ORDER_ID = new NumericTag(11, "ORDER_ID", Kind.LONG);
    public static final NumericTag ORDER_INFO = new NumericTag(6091, "ORDER_INFO", Kind.STRING);
    public static final NumericTag ORDER_KEY_FIELD = new NumericTag(6092, "ORDER_KEY_FIELD", Kind.LONG);
    public static final NumericTag ORDER_ORIGIN = new NumericTag(6093, "ORDER_ORIGIN", Kind.STRING);
    public static final NumericTag ORDER_REF = new NumericTag(6094, "ORDER_REF", Kind.STRING);
    public static final NumericTag ORDER_STATUS = new NumericTag(39, "ORDER_STATUS", Kind.STRING);
    public static final NumericTag ORDER_SUBTYPE = new NumericTag(6095, "ORDER_SUBTYPE", Kind.STRING);
    public static final NumericTag ORDER_TAG = new NumericTag(6096, "ORDER_TAG", Kind.STRING);
    public static final NumericTag ORDER_TIME = new NumericTag(60, "ORDER_TIME", Kind.STRING);
    public static final NumericTag ORDER_TYPE = new NumericTag(40, "ORDER_TYPE", Kind.STRING);
    public static final NumericTag ORIGIN = new NumericTag(6097, "ORIGIN", Kind.STRING);
    public static final NumericTag OUTSIDE_RTH = new NumericTag(6098, "OUTSIDE_RTH", Kind.BOOL);
    public static final NumericTag OVERRIDE = new NumericTag(6099, "OVERRIDE", Kind.STRING);
    public static final NumericTag PARENT_ID = new NumericTag(6100, "PARENT_ID", Kind.STRING);
    public static final NumericTag PARENT_ORDER_ID = new NumericTag(6101, "PARENT_ORDER_ID", Kind.STRING);
    public static final NumericTag PERIOD = new NumericTag(6102, "PERIOD", Kind.DOUBLE);
    public static final NumericTag PORTFOLIO_VALUE = new NumericTag(6103, "PORTFOLIO_VALUE", Kind.STRING);
    public static final NumericTag POSITION_VALUE = new NumericTag(6104, "POSITION_VALUE", Kind.STRING);
    public static final NumericTag PRICE_RENDERING_HINT = new NumericTag(6105, "PRICE_RENDERING_HINT", Kind.INT);
    public static final NumericTag PRIMARY_FLAG = new NumericTag(6106, "PRIMARY_FLAG", Kind.STRING);
    public static final NumericTag PRODUCT_CLASS = new NumericTag(6107, "PRODUCT_CLASS", Kind.STRING);
    public static final NumericTag Period = new NumericTag(6108, "Period", Kind.STRING);
    public static final NumericTag QUANTITY_LIMIT = new NumericTag(6109, "QUANTITY_LIMIT", Kind.DOUBLE);
    public static final NumericTag RECORD_KEY = new NumericTag(6110, "RECORD_KEY", Kind.STRING);
    public static final NumericTag RELATED_CONID = new NumericTag(6111, "RELATED_CONID", Kind.STRING);
    public static final NumericTag RELATED_DETAILS = new NumericTag(6112, "RELATED_DETAILS", Kind.STRING);
    public static final NumericTag RELATED_INFO = new NumericTag(6113, "RELATED_INFO", Kind.STRING);
    public static final NumericTag RIGHTS = new NumericTag(201, "RIGHTS", Kind.STRING);
    public static final NumericTag ROUTING_CODE = new NumericTag(6114, "ROUTING_CODE", Kind.STRING);
    public static final NumericTag SCOPE = new NumericTag(6115, "SCOPE", Kind.STRING);
    public static final NumericTag SECONDARY_FLAG = new NumericTag(6116, "SECONDARY_FLAG", Kind.STRING);
    public static final NumericTag SECONDARY_LABEL = new NumericTag(6117, "SECONDARY_LABEL", Kind.STRING);
    public static final NumericTag SECURITY_TYPE = new NumericTag(6118, "SECURITY_TYPE", Kind.STRING);
    public static final NumericTag SEC_TYPE = new NumericTag(167, "SEC_TYPE", Kind.STRING);
    public static final NumericTag SERVER_TIME = new NumericTag(6176, "SERVER_TIME", Kind.STRING);
    public static final NumericTag SESSION_CHALLENGE = new NumericTag(6171, "SESSION_CHALLENGE", Kind.STRING);
    public static final NumericTag SIDE = new NumericTag(54, "SIDE", Kind.CHAR);
    public static final NumericTag SINCE_TIME = new NumericTag(6119, "SINCE_TIME", Kind.LONG);
    public static final NumericTag START_TIME = new NumericTag(6120, "START_TIME", Kind.STRING);
    public static final NumericTag STATUS = new NumericTag(6121, "STATUS", Kind.BOOL);
    public static final NumericTag STOP_PRICE = new NumericTag(99, "STOP_PRICE", Kind.DOUBLE);
    public static final NumericTag STRIKES = new NumericTag(202, "STRIKES", Kind.STRING);
    public static final NumericTag SWAP_CONIDEX = new NumericTag(6122, "SWAP_CONIDEX", Kind.STRING);
    public static final NumericTag SYMBOL = new NumericTag(55, "SYMBOL", Kind.STRING);
    public static final NumericTag SYMBOL_SUFFIX = new NumericTag(6123, "SYMBOL_SUFFIX", Kind.STRING);
    public static final NumericTag TAGS = new NumericTag(6124, "TAGS", Kind.STRING);
    public static final NumericTag TAG_LIST = new NumericTag(6125, "TAG_LIST", Kind.STRING);
    public static final NumericTag TEXT = new NumericTag(6126, "TEXT", Kind.STRING);
    public static final NumericTag TIF = new NumericTag(6127, "TIF", Kind.STRING);
    public static final NumericTag TIME_IN_FORCE = new NumericTag(59, "TIME_IN_FORCE", Kind.STRING);
    public static final NumericTag TIME_ORDER = new NumericTag(6128, "TIME_ORDER", Kind.STRING);
    public static final NumericTag TIME_TRIGGER = new NumericTag(6129, "TIME_TRIGGER", Kind.STRING);
    public static final NumericTag TOOL_ID = new NumericTag(6130, "TOOL_ID", Kind.STRING);
    public static final NumericTag TRADING_CLASS = new NumericTag(6131, "TRADING_CLASS", Kind.STRING);
    public static final NumericTag TRAILING_AMOUNT = new NumericTag(6132, "TRAILING_AMOUNT", Kind.DOUBLE);
    public static final NumericTag TRAILING_AMOUNT_UNIT = new NumericTag(6133, "TRAILING_AMOUNT_UNIT", Kind.STRING);
    public static final NumericTag TRANSMIT = new NumericTag(6134, "TRANSMIT", Kind.BOOL);
    public static final NumericTag TV_STUDIES = new NumericTag(6135, "TV_STUDIES", Kind.STRING);
    public static final NumericTag TYPE = new NumericTag(6136, "TYPE", Kind.STRING);
    public static final NumericTag USE_PRICE_MANAGEMENT_ALGO = new NumericTag(6137, "USE_PRICE_MANAGEMENT_ALGO", Kind.BOOL);
    public static final NumericTag VALUE = new NumericTag(6138, "VALUE", Kind.STRING);
    public static final NumericTag VERSION = new NumericTag(6139, "VERSION", Kind.STRING);
    public static final NumericTag WARNING_EXTRA = new NumericTag(6140, "WARNING_EXTRA", Kind.STRING);
    public static final NumericTag WARNING_ID = new NumericTag(6141, "WARNING_ID", Kind.STRING);
    public static final NumericTag WARNING_MESSAGE = new NumericTag(6142, "WARNING_MESSAGE", Kind.STRING);
    public static final NumericTag algoAttributesTag = new NumericTag(6143, "algoAttributesTag", Kind.STRING);
    public static final NumericTag allocationPercentageTag = new NumericTag(6144, "allocationPercentageTag", Kind.DOUBLE);
    public static final NumericTag allowDuplicateOppositeTag = new NumericTag(6145, "allowDuplicateOppositeTag", Kind.BOOL);
    public static final NumericTag cancelOnFill = new NumericTag(6146, "cancelOnFill", Kind.STRING);
    public static final NumericTag cancelOnFillWBlock = new NumericTag(6147, "cancelOnFillWBlock", Kind.STRING);
    public static final NumericTag cannotCancelTag = new NumericTag(6148, "cannotCancelTag", Kind.BOOL);
    public static final NumericTag cashQuantityTag = new NumericTag(6149, "cashQuantityTag", Kind.STRING);
    public static final NumericTag childrenOrderIdsTag = new NumericTag(6150, "childrenOrderIdsTag", Kind.STRING);
    public static final NumericTag conidexValueTag = new NumericTag(6151, "conidexValueTag", Kind.STRING);
    public static final NumericTag displayTag = new NumericTag(6152, "displayTag", Kind.DOUBLE);
    public static final NumericTag editableFieldsTag = new NumericTag(6153, "editableFieldsTag", Kind.STRING);
    public static final NumericTag exitStrategyChartDescriptionTag = new NumericTag(6154, "exitStrategyChartDescriptionTag", Kind.STRING);
    public static final NumericTag extraInfoTag = new NumericTag(6155, "extraInfoTag", Kind.STRING);
    public static final NumericTag notEditableTag = new NumericTag(6156, "notEditableTag", Kind.BOOL);
    public static final NumericTag ordStatusDescriptionTag = new NumericTag(6157, "ordStatusDescriptionTag", Kind.STRING);
    public static final NumericTag orderActiveTag = new NumericTag(6158, "orderActiveTag", Kind.BOOL);
    public static final NumericTag orderCurrencyTag = new NumericTag(6159, "orderCurrencyTag", Kind.STRING);
    public static final NumericTag orderDescriptionTag = new NumericTag(6160, "orderDescriptionTag", Kind.STRING);
    public static final NumericTag orderDescriptionWithContractTag = new NumericTag(6161, "orderDescriptionWithContractTag", Kind.STRING);
    public static final NumericTag orderStatusFlagTag = new NumericTag(6162, "orderStatusFlagTag", Kind.STRING);
    public static final NumericTag sizeAndFillsTag = new NumericTag(6163, "sizeAndFillsTag", Kind.STRING);
    public static final NumericTag sizeTag = new NumericTag(38, "sizeTag", Kind.DOUBLE);
    public static final NumericTag specialOrderTag = new NumericTag(6164, "specialOrderTag", Kind.STRING);
    public static final NumericTag tifDurationTag = new NumericTag(6165, "tifDurationTag", Kind.STRING);
    public static final NumericTag totalCashSizeTag = new NumericTag(6166, "totalCashSizeTag", Kind.DOUBLE);
    public static final NumericTag totalSizeTag = new NumericTag(6167, "totalSizeTag", Kind.DOUBLE);
    public static final NumericTag workingIndicatorTag = new NumericTag(6168, "workingIndicatorTag", Kind.CHAR);
    public static final NumericTag REQUEST_ID = new NumericTag(320, "REQUEST_ID", Kind.STRING);
    public static final NumericTag USER_NAME = new NumericTag(6169, "USER_NAME", Kind.STRING);
    public static final NumericTag AUTH_RESPONSE = new NumericTag(6170, "AUTH_RESPONSE", Kind.STRING);
    public static final NumericTag FEATURES = new NumericTag(6172, "FEATURES", Kind.STRING);
    public static final NumericTag ACCOUNT_LIST = new NumericTag(6173, "ACCOUNT_LIST", Kind.STRING);
    public static final NumericTag SESSION_TOKEN = new NumericTag(6174, "SESSION_TOKEN", Kind.STRING);
    public static final NumericTag DEVICE_ID = new NumericTag(6177, "DEVICE_ID", Kind.STRING);
    public static final NumericTag PAPER_TRADING = new NumericTag(6178, "PAPER_TRADING", Kind.STRING);
    public static final NumericTag MD_VALUES = new NumericTag(6181, "MD_VALUES", Kind.STRING);
    public static final NumericTag HEARTBEAT_ID = new NumericTag(6182, "HEARTBEAT_ID", Kind.STRING);
    public static final NumericTag TOKENS = new NumericTag(6185, "TOKENS", Kind.STRING);
    public static final NumericTag KEY_TOKENS = new NumericTag(6186, "KEY_TOKENS", Kind.STRING);
    public static final NumericTag XYZ_MASK = new NumericTag(6187, "XYZ_MASK", Kind.STRING);
    public static final NumericTag LOGIN_MASK = new NumericTag(6188, "LOGIN_MASK", Kind.STRING);
    public static final NumericTag CUSTOM_MASK = new NumericTag(6189, "CUSTOM_MASK", Kind.STRING);
    public static final NumericTag AUTH_PROTOCOL = new NumericTag(6190, "AUTH_PROTOCOL", Kind.STRING);
    public static final NumericTag STOMP_FRAME = new NumericTag(6191, "STOMP_FRAME", Kind.STRING);
    public static final NumericTag accountTag = ACCOUNT;
    public static final NumericTag algoStrategyParamsTag = ALGO_STRATEGY_PARAMS;
    public static final NumericTag algoStrategyTag = ALGO_STRATEGY;
    public static final NumericTag allocationMethodTag = ALLOCATION_METHOD;
    public static final NumericTag availChartPeriodsTag = AVAIL_CHART_PERIODS;
    public static final NumericTag bgColorTag = BG_COLOR;
    public static final NumericTag companyTag = COMPANY;
    public static final NumericTag conIdTag = CONID;
    public static final NumericTag conidexTag = CONIDEX;
    public static final NumericTag cumFillTag = CUM_FILL;
    public static final NumericTag decisionMakerTag = DECISION_MAKER;
    public static final NumericTag description1Tag = DESCRIPTION1;
    public static final NumericTag description2Tag = DESCRIPTION2;
    public static final NumericTag endTimeTag = END_TIME;
    public static final NumericTag exitStrategyToolAvailabilityTag = EXIT_STRATEGY_TOOL_AVAILABILITY;
    public static final NumericTag fgColorTag = FG_COLOR;
    public static final NumericTag hasManualOrderTimeUiTag = HAS_MANUAL_TIME_UI;
    public static final NumericTag isEventTradingTag = IS_EVENT_TRADING;
    public static final NumericTag limitTag = LIMIT_PRICE;
    public static final NumericTag listingExchangeTag = LISTING_EXCHANGE;
    public static final NumericTag lmtPriceOffsetTag = LIMIT_PRICE_OFFSET;
    public static final NumericTag manualOrderTimeTag = MANUAL_ORDER_TIME;
    public static final NumericTag muniComplianceStrTag = MUNI_COMPLIANCE_STR;
    public static final NumericTag offsetAmtTag = OFFSET_AMOUNT;
    public static final NumericTag offsetPctTag = OFFSET_PERCENT;
    public static final NumericTag optionAcctTag = OPTION_ACCT;
    public static final NumericTag ordStatusTag = ORDER_STATUS;
    public static final NumericTag orderIdTag = ORDER_ID;
    public static final NumericTag orderJsonPayloadTag = JSON_PAYLOAD;
    public static final NumericTag orderOriginTag = ORDER_ORIGIN;
    public static final NumericTag orderSubtypeTag = ORDER_SUBTYPE;
    public static final NumericTag outsideRthTag = OUTSIDE_RTH;
    public static final NumericTag parentOrderIdTag = PARENT_ORDER_ID;
    public static final NumericTag securityTypeTag = SECURITY_TYPE;
    public static final NumericTag sideTag = SIDE;
    public static final NumericTag startTimeTag = START_TIME;
    public static final NumericTag stopTag = STOP_PRICE;
    public static final NumericTag symbolTag = SYMBOL;
    public static final NumericTag tifTag = TIME_IN_FORCE;
    public static final NumericTag trailingAmtTag = TRAILING_AMOUNT;
    public static final NumericTag trailingAmtUnitTag = TRAILING_AMOUNT_UNIT;
    public static final NumericTag typeTag = ORDER_TYPE;
    public static final NumericTag usePriceManagementAlgoTag = USE_PRICE_MANAGEMENT_ALGO;

    private static Map<Integer, NumericTag> byTag;
    private static Map<String, NumericTag> byName;

    private AccountFields() {
    }

    private static synchronized void index() {
        if (byTag != null) {
            return;
        }
        byTag = new HashMap<>();
        byName = new HashMap<>();
        for (Field f : AccountFields.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == NumericTag.class) {
                try {
                    NumericTag t = (NumericTag) f.get(null);
                    byTag.putIfAbsent(t.getTag(), t);
                    byName.put(f.getName(), t);
                    byName.putIfAbsent(t.getName(), t);
                } catch (IllegalAccessException e) {
                    // all public
                }
            }
        }
    }

    public static FieldSpec byId(int tag) {
        index();
        return byTag.get(tag);
    }

    /** A tag by its name or number, null when unknown. */
    public static Tag findTag(String key) {
        index();
        if (key == null) {
            return null;
        }
        NumericTag t = byName.get(key);
        if (t == null) {
            try {
                t = byTag.get(Integer.parseInt(key.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return t;
    }

    /** Like findTag, for tags with numeric values only. */
    public static NumericTag findNumericTag(String key) {
        Tag t = findTag(key);
        return t instanceof NumericTag && ((NumericTag) t).isNumeric() ? (NumericTag) t : null;
    }

    static Boolean parseBool(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
    }

    /** Text as written on the wire: booleans as 1/0, whole doubles without ".0". */
    static String encode(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(value);
        }
        return String.valueOf(value);
    }

    static Object convert(String v, Kind kind) {
        if (v == null) {
            return null;
        }
        try {
            switch (kind) {
                case LONG:
                    return Long.parseLong(v.trim());
                case INT:
                    return Integer.parseInt(v.trim());
                case DOUBLE:
                    return Double.parseDouble(v.trim());
                case CHAR:
                    return v.isEmpty() ? null : v.charAt(0);
                case BOOL:
                    return parseBool(v);
                default:
                    return v;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
