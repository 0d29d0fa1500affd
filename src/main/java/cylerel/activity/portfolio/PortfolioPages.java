package cylerel.activity.portfolio;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cylerel.app.R;
import cylerel.shared.persistent.AppSettings;

import strings.ResourceStrings;

/**
 * The pages (tabs) of the portfolio screen. The user may hide pages and change their order (the
 * page editor); the positions page always stays first and visible. The order and visibility are
 * stored in the settings as (symbol, visible) pairs.
 */
public enum PortfolioPages implements PortfolioPageNames {
    POSITIONS("positions", R.string.YOUR_POSITIONS, false),
    ORDERS("orders", R.string.ORDERS_TAB, true),
    OPTIONS("options", R.string.OPTIONS_TAB, true),
    BALANCES("balances", R.string.BALANCES_TAB, true);

    private final String m_symbol;
    private final int m_titleId;
    private final boolean m_editable;
    private volatile Integer m_count;

    PortfolioPages(String symbol, int titleId, boolean editable) {
        m_symbol = symbol;
        m_titleId = titleId;
        m_editable = editable;
    }

    @Override
    public String symbol() {
        return m_symbol;
    }

    public String title() {
        return ResourceStrings.getString(m_titleId);
    }

    public boolean visibilityCanBeChanged() {
        return m_editable;
    }

    public boolean positionCanBeChanged() {
        return m_editable;
    }

    /** The counter shown on the page's tab (the orders count), null for none. */
    public void count(Integer count) {
        m_count = count;
    }

    public Integer count() {
        return m_count;
    }

    public static PortfolioPages bySymbol(String symbol) {
        for (PortfolioPages page : values()) {
            if (page.m_symbol.equals(symbol)) {
                return page;
            }
        }
        return null;
    }

    /** The pages the app offers: those it has page code for (no balances page: the balances are a web app). */
    public static Stream<PortfolioPages> systemEnabledPages() {
        return Stream.of(POSITIONS, ORDERS, OPTIONS);
    }

    /**
     * Every page with its visibility, in the user's order: the stored pages first (unknown symbols
     * dropped), then the pages not stored yet, visible.
     */
    public static Stream<Pair<PortfolioPages, Boolean>> userOrderedPages() {
        Map<PortfolioPages, Boolean> ordered = new LinkedHashMap<>();
        Stream stored = AppSettings.INSTANCE.getPortfolioPages();
        if (stored != null) {
            for (Object o : (List<?>) stored.collect(Collectors.toList())) {
                Pair entry = (Pair) o;
                PortfolioPages page = bySymbol((String) entry.first);
                if (page != null && !ordered.containsKey(page)) {
                    ordered.put(page, page.m_editable ? Boolean.TRUE.equals(entry.second) : Boolean.TRUE);
                }
            }
        }
        for (PortfolioPages page : values()) {
            ordered.putIfAbsent(page, Boolean.TRUE);
        }
        // The positions page stays first.
        List<Pair<PortfolioPages, Boolean>> result = new ArrayList<>();
        result.add(new Pair<>(POSITIONS, Boolean.TRUE));
        for (Map.Entry<PortfolioPages, Boolean> e : ordered.entrySet()) {
            if (e.getKey() != POSITIONS) {
                result.add(new Pair<>(e.getKey(), e.getValue()));
            }
        }
        return result.stream();
    }

    /** The page is offered and the user has not hidden it. */
    public boolean userEnabled() {
        return systemEnabledPages().anyMatch(p -> p == this)
                && userOrderedPages().anyMatch(p -> p.first == this && p.second);
    }

    /** The rows of the page editor: each offered page with its hidden flag, in the user's order. */
    public static List<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
        List<PortfolioPages> offered = systemEnabledPages().collect(Collectors.toList());
        return userOrderedPages()
                .filter(p -> offered.contains(p.first))
                .map(p -> new Pair<>(p.first, !p.second))
                .collect(Collectors.toList());
    }
}
