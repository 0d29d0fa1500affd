package cylerel.shared.ui.table;

/**
 * Column sets of the expanded row (the fields its chart subscribes): the portfolio's and the
 * default (quotes) one, as saved in TableLayouts.
 */
public final class ColumnSets {

    private ColumnSets() {
    }

    public static TableLayout portfolioSet() {
        return TableLayouts.layoutOrEmpty("expanded.portfolio", TableLayout.LayoutType.PORTFOLIO);
    }

    public static TableLayout defaultSet() {
        return TableLayouts.layoutOrEmpty("expanded.default", TableLayout.LayoutType.QUOTES);
    }
}
