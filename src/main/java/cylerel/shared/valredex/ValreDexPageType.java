package cylerel.shared.valredex;

import java.util.ArrayList;
import java.util.List;

import cylerel.app.R;
import strings.ResourceStrings;

/**
 * The pages of the orders and trades screen. The code name is what the screen's arguments and the
 * last-selected-tab setting store; the title is the tab's text.
 */
public enum ValreDexPageType {
    ORDERS("orders", R.string.ORDERS_TAB, true),
    TRADES("trades", R.string.VALREDEX_TAB_TRADES, true),
    RECURRING("recurring", R.string.VALREDEX_TAB_RECURRING, true),
    TRANSACTIONS("transactions", R.string.TRANSACTIONS, false),
    DIRECT_DEBITS("direct_debits", R.string.VALREDEX_TAB_DIRECT_DEBITS, false),
    CHECK_HISTORY("check_history", R.string.VALREDEX_TAB_CHECK_HISTORY, false);

    private final String m_codeName;
    private final int m_titleId;
    private final boolean m_filterable;

    ValreDexPageType(String codeName, int titleId, boolean filterable) {
        m_codeName = codeName;
        m_titleId = titleId;
        m_filterable = filterable;
    }

    public String codeName() {
        return m_codeName;
    }

    public CharSequence title() {
        return ResourceStrings.getString(m_titleId);
    }

    /** The type stored under the code name, or null for an unknown or missing name. */
    public static ValreDexPageType byCodeName(String codeName) {
        if (codeName != null) {
            for (ValreDexPageType type : values()) {
                if (type.m_codeName.equalsIgnoreCase(codeName)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * The pages shown, in order. While a filter (a contract or search text) is applied only the
     * pages the filter narrows are shown.
     */
    public static List<ValreDexPageType> getPages(boolean filterApplied) {
        List<ValreDexPageType> pages = new ArrayList<>();
        for (ValreDexPageType type : values()) {
            if (!filterApplied || type.m_filterable) {
                pages.add(type);
            }
        }
        return pages;
    }

    /** This page's index among the pages shown, or -1 when it is not shown. */
    public int position(boolean filterApplied) {
        return getPages(filterApplied).indexOf(this);
    }
}
