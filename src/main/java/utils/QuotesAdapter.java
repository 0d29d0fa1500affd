package utils;

import cylerel.shared.util.BaseUIUtil;

/**
 * Base of the quote tables' adapters, and the app-wide switches they share (set at app start).
 * The adapter part (what ScannerQuotesAdapter / QuotesPageAdapter build on) is for the quotes
 * part (08) to fill in.
 */
public abstract class QuotesAdapter {

    /** Quote tables are in use in this app. */
    public static volatile boolean enabled;

    private static volatile Object s_authBridge;
    private static volatile ListSorterInterface s_listSorter;

    /** The bridge the tables use to open single-sign-on pages. */
    public static void setAuthBridge(Object authBridge) {
        s_authBridge = authBridge;
    }

    public static Object getAuthBridge() {
        return s_authBridge;
    }

    /** How the tables sort their rows. */
    public static void setListSorter(ListSorterInterface sorter) {
        s_listSorter = sorter;
    }

    public static ListSorterInterface getListSorter() {
        return s_listSorter;
    }

    /** Runs now on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable r) {
        BaseUIUtil.runOnUiThread(r);
    }
}
