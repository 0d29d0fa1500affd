/*
 * Holds the int codes that screens pass to startActivityForResult and compare in onActivityResult
 * to tell which screen sent a result back. The values run from 1001 to 1029, and three aliases
 * reuse the column chooser's code instead of having values of their own.
 */
package cylerel.shared.util;

/** Request codes of startActivityForResult, one distinct value per screen asked for a result. */
public final class RequestCodes {

    /**
     * COLUMN_CHOOSER, EDIT_COLUMNS and REQUEST_COLUMNS_CHOOSER copy this value, so changing it
     * moves all four together.
     */
    public static final int COLUMNS_CHOOSER = 1001;
    /** The column chooser (WebAppColumnsChooserActivity asks with COLUMNS_CHOOSER) under the names its callers read. */
    public static final int COLUMN_CHOOSER = COLUMNS_CHOOSER;
    public static final int CONTRACT_DETAILS = 1004;
    public static final int DELAYED_RESULT = 1005;
    /**
     * Equal to COLUMNS_CHOOSER, so a switch can use only one of these aliases as a case label. Two
     * of them would be duplicate labels and would not compile.
     */
    public static final int EDIT_COLUMNS = COLUMNS_CHOOSER;
    public static final int EDIT_SYMBOLS = 1008;
    public static final int EDIT_TABS = 1009;
    public static final int EXIT_STRATEGY = 1010;
    public static final int EXIT_STRATEGY_ORDER = 1011;
    public static final int FINISH_ON_OK = 1012;
    public static final int FUNDAMENTALS = 1013;
    public static final int KEEP_LIST_STATE = 1014;
    public static final int OPTION_CHAIN = 1015;
    public static final int OPTION_ROLL = 1016;
    public static final int OPTION_TRADE = 1017;
    public static final int ORDER_CONDITIONS = 1018;
    public static final int QUOTES_FROM_SCANNER_REQUEST = 1019;
    public static final int REFRESH_WEB_APP = 1020;
    public static final int REQUEST_COLUMNS_CHOOSER = COLUMNS_CHOOSER;
    public static final int REQUEST_SELECT_OPTION_FROM_LEGACY_CHAIN = 1022;
    public static final int SCANNER = 1023;
    public static final int SEARCH_CONTRACT = 1024;
    public static final int SEARCH_RESULTS = 1025;
    public static final int SEARCH_TICKER = 1026;
    public static final int SELECT_CONTRACT = 1027;
    public static final int TRADING_SETTINGS = 1028;
    public static final int TRADING_SETTINGS_INVALID = 1029;

    private RequestCodes() {
    }
}
