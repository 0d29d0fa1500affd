/*
 * Holds the login protocol's feature codes as compile-time int constants, with no behaviour or
 * state. Code that builds or reads the login message names a feature through these constants.
 * Because they are static final ints, Java copies their values into the classes that use them, so
 * changing a value only takes effect after those classes are recompiled too.
 */
package login;

/**
 * The protocol features the client announces in its login message (BaseClient.buildLoginFeatures
 * lists the ones this session supports). Each feature is one number of the login protocol; the
 * stand-in server reads the same numbers.
 */
public final class LoginFeatures {
    /**
     * Codes run from 1 to 55 with no gaps and no repeats. A feature is known only by its number,
     * so a new feature takes the next free value (56). An existing value must not be reused for
     * another feature, or a peer reading the old number would take it as a different one.
     */
    public static final int BASE_PROTOCOL = 1;
    public static final int BULLETINS = 2;
    public static final int BULLETIN_RECEIPTS = 3;
    public static final int DSA = 4;
    public static final int COMPLEX_STUDIES = 5;
    public static final int DSA_VIA_SMS = 6;
    public static final int EXTENDED_LOGIN = 7;
    public static final int ACCOUNT_ON_DEMAND = 8;
    public static final int SECURED_NEWS = 9;
    public static final int NEWS_HEADLINES = 10;
    public static final int GENERAL_NEWS = 11;
    public static final int BULLETIN_MESSAGES = 12;
    public static final int ACCOUNT_MINIMUMS = 13;
    public static final int ACCOUNT_MINIMUMS_DETAILS = 14;
    public static final int MARKET_RULES = 15;
    public static final int CONTRACT_DETAILS = 16;
    public static final int PRIVATE_API_DATA = 17;
    public static final int SCANNERS = 18;
    public static final int ALERTS = 19;
    public static final int ORDER_CANCEL_WARNING = 20;
    public static final int RAMP_MESSAGE = 21;
    public static final int ACCOUNT_STRUCTURE = 22;
    public static final int MULTI_ACCOUNT = 23;
    public static final int USER_IDLE_INFO = 24;
    public static final int BASE_EXCHANGES = 25;
    public static final int SERVER_LOGOUT = 26;
    public static final int NOT_RECOGNIZED_ERROR = 27;
    public static final int ERROR_CODES = 28;
    public static final int LIVE_ACCOUNT_INFO = 29;
    public static final int ORDER_PRESETS = 30;
    public static final int POSITION_DETAILS = 31;
    public static final int PORTFOLIO_DETAILS = 32;
    public static final int CONTRACTS_FILTER = 33;
    public static final int FEE_DISCLOSURE = 34;
    public static final int EWRAPPER = 35;
    public static final int LOGON_STATE = 36;
    public static final int DELAYED_DATA_AUTO_ACCEPT = 37;
    public static final int PROFIT_ADVISOR = 38;
    public static final int QUICK_DELAYED_DATA = 39;
    public static final int CLOSE_POSITIONS = 40;
    public static final int MFA = 41;
    public static final int CALENDAR = 42;
    public static final int CALENDAR_EVENTS = 43;
    public static final int MIFID_WARNING = 44;
    public static final int WAIT_LIST_ALERT = 45;
    public static final int PRESALE_ALERT = 46;
    public static final int PAPER_LOGON = 47;
    public static final int CASH_QUANTITY_TOGGLE = 48;
    public static final int ACTIVE_X = 49;
    public static final int PRICE_VOLATILITY = 50;
    public static final int TRADE_ALERT_MESSAGES = 51;
    public static final int ORDER_HISTORY_FIELDS = 52;
    public static final int TRADE_ALERTS = 53;
    public static final int GATEWAY_SWITCH = 54;
    public static final int GATEWAY_CHANGE = 55;

    /**
     * Private so the class is never instantiated; it serves only as a namespace for the constants.
     */
    private LoginFeatures() {
    }
}
