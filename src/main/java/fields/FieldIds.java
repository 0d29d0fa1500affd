/*
 * Defines the market-data field ids as int constants and maps an id back to its constant's name
 * for logging. nameOf builds a shared id-to-name table by reflection on its first call, reuses it
 * on later calls, and holds the class lock throughout. The differ, isDifferent and isSame helpers
 * compare field selections. FieldSet values are compared after normalizing through FieldSet.of,
 * while lists and other collections are compared in order. Ids run from 0 to 233, no constant has
 * 60, and LAST and LAST_PRICE share 64.
 */
package fields;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Market-data field ids. Each id is a bit index in the field mask a market-data request carries
 * (see FieldSet.toMask), and the tag under which a reply carries the field's value.
 */
public final class FieldIds {
    /**
     * These are compile-time constants, so any code that uses them gets the number copied in at
     * compile time. Renumbering an id therefore means recompiling every user. Renaming one changes
     * only the text nameOf returns, because nameOf finds names by reflection.
     */
    public static final int ACCOUNT = 0;
    public static final int ADDITIONAL_INFO = 1;
    public static final int ALGO = 2;
    public static final int ASK = 3;
    public static final int ASK_NBBO = 4;
    public static final int ASK_SIZE = 5;
    public static final int AUX_PRICE = 6;
    public static final int AVG_DAILY_VOLUME = 7;
    public static final int AVG_PRICE = 8;
    public static final int AVG_VOLUME = 9;
    public static final int BASE_ID = 10;
    public static final int BID = 11;
    public static final int BID_NBBO = 12;
    public static final int BID_SIZE = 13;
    public static final int CFD_INFO = 14;
    public static final int CHANGE = 15;
    public static final int CHANGE_PERCENT = 16;
    public static final int CLOSE = 17;
    public static final int CLOSE_PRICE = 18;
    public static final int COMBO_LEGS = 19;
    public static final int COMBO_LEG_DETAILS = 20;
    public static final int COMBO_LEG_INFO = 21;
    public static final int COMPANY_LOGO_ID = 22;
    public static final int COMPANY_NAME = 23;
    public static final int CONDITIONS = 24;
    public static final int CONID = 25;
    public static final int CONID_EXCHANGE = 26;
    public static final int CONTRACT_DESCRIPTION = 27;
    public static final int CONTRACT_DESCRIPTION_1 = 28;
    public static final int CONTRACT_DESCRIPTION_2 = 29;
    public static final int CONTRACT_DESCRIPTION_4 = 30;
    public static final int CONTRACT_NAME_TEXTUAL_ID = 31;
    public static final int CURRENCY = 32;
    public static final int CUSTOM_COLOR = 33;
    public static final int DAILY_PNL = 34;
    public static final int DEFAULT = 35;
    public static final int DEFAULT_EXTRA_FIELD = 36;
    public static final int DEFAULT_FIELD = 37;
    public static final int DESCRIPTION = 38;
    public static final int DIVIDEND_AMOUNT = 39;
    public static final int DIVIDEND_DATE = 40;
    public static final int DIVIDEND_YIELD = 41;
    public static final int EPS = 42;
    public static final int EXCHANGE = 43;
    public static final int EXERCISABLE = 44;
    public static final int EXERCISE_INFO = 45;
    public static final int EXPIRY = 46;
    public static final int EXTENDED_INFO = 47;
    public static final int FEE_RATE = 48;
    public static final int FILLED_SIZE = 49;
    public static final int FUTURE_ROLL = 50;
    public static final int HALTED = 51;
    public static final int HIGH = 52;
    public static final int HIGH_52_WEEKS = 53;
    public static final int HIST_VOLATILITY = 54;
    public static final int IMPACT_ELIGIBLE = 55;
    public static final int IMPLIED_VOLATILITY = 56;
    public static final int IN_THE_MONEY = 57;
    public static final int IS_EVENT_TRADING = 58;
    public static final int IV_PERCENTILE = 59;
    public static final int LAST = 64; // the last price, as LAST_PRICE: asked as LAST, read as lastPrice()/getLastPrice()
    /**
     * No constant takes the id 60; the sequence skips from 59 to 61, so nameOf(60) returns null.
     */
    public static final int LAST_CHANGE = 61;
    public static final int LAST_NBBO = 62;
    public static final int LAST_NBBO_EC = 63;
    public static final int LAST_PRICE = 64;
    public static final int LAST_PRICE_COLOR = 65;
    public static final int LAST_SIZE = 66;
    public static final int LAST_TIMESTAMP = 67;
    public static final int LEG_CON_ID = 68;
    public static final int LEG_END = 69;
    public static final int LEG_START = 70;
    public static final int LIMIT_PRICE = 71;
    public static final int LISTING_EXCHANGE = 72;
    public static final int LOW = 73;
    public static final int LOW_52_WEEKS = 74;
    public static final int MARKET_CAP = 75;
    public static final int MARKET_DATA_AVAILABILITY = 76;
    public static final int MARKET_DATA_STATUS = 77;
    public static final int MARKET_OPEN_TIME = 78;
    public static final int MARKET_PRICE = 79;
    public static final int MARKET_VALUE = 80;
    public static final int MARK_PRICE = 81;
    public static final int MID_PRICE = 82;
    public static final int MIN_TICK = 83;
    public static final int MULTIPLIER = 84;
    public static final int NBBO_DETAILS = 85;
    public static final int OPEN = 86;
    public static final int OPEN_INTEREST = 87;
    public static final int OPTION_CHAIN = 88;
    public static final int OPTION_CHAIN_PRIMARY = 89;
    public static final int OPTION_CHAIN_SECONDARY = 90;
    public static final int OPTION_IMPLIED_VOLATILITY = 91;
    public static final int OPT_IMPL_VOL = 92;
    public static final int ORDER_DESCRIPTION = 93;
    public static final int ORDER_FILLED = 94;
    public static final int ORDER_ID = 95;
    public static final int ORDER_PRICE = 96;
    public static final int ORDER_REF = 97;
    public static final int ORDER_SIDE = 98;
    public static final int ORDER_SIZE = 99;
    public static final int ORDER_STATUS = 100;
    public static final int ORDER_TYPE = 101;
    public static final int ORDER_TYPE_DESCRIPTION = 102;
    public static final int PE_RATIO = 103;
    public static final int PNL = 104;
    public static final int POSITION = 105;
    public static final int PRICE = 106;
    public static final int PRICE_MAGNIFIER = 107;
    public static final int PRIMARY_EXCHANGE = 108;
    public static final int PRIOR_CLOSE = 109;
    public static final int QUANTITY = 110;
    public static final int RAW_EVENT_SUMMARY = 111;
    public static final int REFRESH_FIELD = 112;
    public static final int RELATED_POSITIONS = 113;
    public static final int RIGHT = 114;
    public static final int ROW_FIELDS = 115;
    public static final int SEC_TYPE = 116;
    public static final int SHORTABLE_SHARES = 117;
    public static final int SHORT_DESCRIPTION = 118;
    public static final int SHORT_EXCHANGE = 119;
    public static final int SIDE = 120;
    public static final int STATUS = 121;
    public static final int STRIKE = 122;
    public static final int SYMBOL = 123;
    public static final int SYMBOL_SORT_PRIMARY = 124;
    public static final int SYMBOL_SORT_SECONDARY = 125;
    public static final int TIME_IN_FORCE = 126;
    public static final int TIME_VALUE_PCT = 127;
    public static final int TIME_ZONE = 128;
    public static final int TOTAL_SIZE = 129;
    public static final int TRADING_ELIGIBILITY = 130;
    public static final int TRADING_HOURS = 131;
    public static final int TRADING_INELIGIBILITY_REASONS = 132;
    public static final int UNDERLYING = 133;
    public static final int UNREALIZED_PNL = 134;
    public static final int UNREALIZED_PNL_PERC = 135;
    public static final int VOLATILITY = 136;
    public static final int VOLUME = 137;
    /**
     * The ids continue from 138 to 183 with no gap under these short names.
     */
    public static final int A = 138;
    public static final int B = 139;
    public static final int E1 = 140;
    public static final int F1 = 141;
    public static final int J1 = 142;
    public static final int L1 = 143;
    public static final int O1 = 144;
    public static final int P1 = 145;
    public static final int Q = 146;
    public static final int Q1 = 147;
    public static final int R = 148;
    public static final int R0 = 149;
    public static final int U = 150;
    public static final int U0 = 151;
    public static final int V = 152;
    public static final int X = 153;
    public static final int X0 = 154;
    public static final int X1 = 155;
    public static final int Y = 156;
    public static final int Y0 = 157;
    public static final int Z = 158;
    public static final int a0 = 159;
    public static final int b0 = 160;
    public static final int b1 = 161;
    public static final int f = 162;
    public static final int f0 = 163;
    public static final int g = 164;
    public static final int h = 165;
    public static final int i = 166;
    public static final int j = 167;
    public static final int j0 = 168;
    public static final int k0 = 169;
    public static final int k2 = 170;
    public static final int m = 171;
    public static final int n = 172;
    public static final int q1 = 173;
    public static final int t = 174;
    public static final int t1 = 175;
    public static final int u = 176;
    public static final int u1 = 177;
    public static final int v = 178;
    public static final int v0 = 179;
    public static final int v1 = 180;
    public static final int x = 181;
    public static final int y = 182;
    public static final int z2 = 183;

    /**
     * The long names resume at 184 and run with no gap to 233. A new id belongs after the last
     * one, because reusing a number would give two constants the same mask bit and reply tag.
     */
    public static final int TRADING_CLASS = 184;
    public static final int INDUSTRY = 185;
    public static final int CATEGORY = 186;
    public static final int UNIT_LABEL = 187;
    public static final int CATEGORY_ICON = 188;
    public static final int UNDERLYING_CONID = 189;
    public static final int FOP_UNDERLYING_CONID = 190;
    public static final int TYPE_CODES = 191;
    public static final int TRADE_RESTRICTION = 192;
    public static final int MIN_MOV2 = 193;
    public static final int MINIMUM_STRIKE = 194;
    public static final int CLARIFICATION_URL = 195;
    public static final int SSO_PARAMS = 196;
    public static final int SHORTABILITY_LEVEL = 197;
    public static final int MARGIN_REQUIREMENTS = 198;
    public static final int QUOTE_INFO = 199;
    public static final int LINK_TARGET = 200;
    public static final int CHART_KEY = 201;
    public static final int SERVER_ID = 202;
    public static final int EXT_POS_HOLDER = 203;
    public static final int DISPLAY_MODE = 204;
    public static final int PNL_MODE = 205;
    public static final int COMMISSION_FREE = 206;
    public static final int READ_ONLY = 207;
    public static final int DISABLED = 208;
    public static final int EXPIRED = 209;
    public static final int UNSUPPORTED = 210;
    public static final int ALERTS_ALLOWED = 211;
    public static final int CLOSE_RESTRICTED = 212;
    public static final int NOT_SWAPPABLE = 213;
    public static final int RECURRING_ALLOWED = 214;
    public static final int FINISHED = 215;
    public static final int TO_ARCHIVE = 216;
    public static final int PERMISSION_FLAG = 217;
    public static final int PRICE_RANGE_AVAILABLE = 218;
    public static final int EXIT_STRATEGY_AVAILABLE = 219;
    public static final int RESTRICT_CHART = 220;
    public static final int CHART_ONLY = 221;
    public static final int HAS_POSITION = 222;
    public static final int MARGIN_DATA = 223;
    public static final int RELEVANT_TICKERS = 224;
    public static final int SNAPSHOT_TIME = 225;
    /** Bond data (issuer name, coupon rate, maturity date, ratings text), shown by BondDataField. */
    public static final int BOND_ISSUER = 226;
    public static final int BOND_COUPON = 227;
    public static final int BOND_MATURITY = 228;
    public static final int BOND_RATINGS = 229;
    /** The position's closing combos: JSON {"CLSC": call legs, "CLSP": put legs} (conidEx strings), read by the contract-details screen. */
    public static final int POSITION_CONIDEX = 230;
    /** A bond's features, booleans (1/0): it can be called by the issuer, put back by the holder, converted to stock (BondDataField.FEATURES). */
    public static final int BOND_CALLABLE = 231;
    public static final int BOND_PUTTABLE = 232;
    public static final int BOND_CONVERTIBLE = 233;

    /**
     * Holds the id-to-name table and stays null until the first nameOf call fills it. It is read
     * and written only inside the synchronized nameOf, so the class lock guards every access.
     */
    private static Map<Integer, String> names;

    /**
     * The class holds only constants and static helpers, and the private constructor keeps it from
     * being instantiated.
     */
    private FieldIds() {
    }

    /** The constant's name for a field id, or null when no constant has that id. */
    public static synchronized String nameOf(int id) {
        // Only the first call pays for one pass over every declared field; later calls go straight
        // to the lookup.
        if (names == null) {
            names = new HashMap<>();
            // getDeclaredFields also returns the private names field. Because names is a Map, the
            // int-type test drops it, and only the static int constants get through.
            for (Field f : FieldIds.class.getDeclaredFields()) {
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                    try {
                        // getInt(null) reads a static field's value without an instance. LAST and
                        // LAST_PRICE both hold 64, so the later put replaces the earlier one.
                        // getDeclaredFields returns fields in no particular order, so nameOf(64)
                        // may give either name.
                        names.put(f.getInt(null), f.getName());
                    } catch (IllegalAccessException e) {
                        // constants are public
                    }
                }
            }
        }
        // An id with no constant, such as 60, a negative number or anything above 233, finds no
        // entry and yields null.
        return names.get(id);
    }

    /** True when the two sets hold different ids; a null set counts as empty. */
    public static boolean differ(FieldSet a, FieldSet b) {
        // Whether order counts here is decided by FieldSet.equals, not by this method. Both sides
        // are normalized first, so a null and an empty set compare as equal.
        return !FieldSet.of(a).equals(FieldSet.of(b));
    }

    /** The two lists of field ids differ (other ids, or another order). */
    public static boolean differ(java.util.List<Integer> a, java.util.List<Integer> b) {
        // Objects.equals counts two nulls as equal, but a null and an empty list differ, unlike
        // the FieldSet overload. Lists compare by size and then element by element, so [ASK, BID]
        // against [BID, ASK], which is 3,11 against 11,3, differ.
        return !java.util.Objects.equals(a, b);
    }

    /**
     * Gives the same answer as differ because it delegates to it. Since both parameters are
     * FieldSet, overload resolution picks the FieldSet version rather than the list one.
     */
    public static boolean isDifferent(FieldSet a, FieldSet b) {
        return differ(a, b);
    }

    /** True when both collections hold the same elements in the same order (null equals null). */
    public static boolean isSame(Collection a, Collection b) {
        // A null collection matches only another null, so a null and an empty list are not the
        // same.
        if (a == null || b == null) {
            return a == b;
        }
        // Copying both sides into ArrayLists makes the test depend only on iteration order and
        // element equals, not on the collections' own types or equals rules. For example, a List
        // [3, 11] and a LinkedHashSet iterating 3 then 11 count as the same, while [11, 3] against
        // that set does not.
        return new ArrayList(a).equals(new ArrayList(b));
    }
}
