package columns;

import cylerel.shared.ui.table.TableLayout;

/**
 * What the web-app column chooser is opened with: the layout (its id and kind) whose columns are edited.
 */
public final class WebAppColumnsArgs {

    private WebAppColumnsArgs() {
    }

    /** The column layout of a quotes page: one per page name and table kind ("WATCHLIST", ...). */
    public static TableLayout createQuotesArgs(String pageName, String layoutType) {
        return new TableLayout(layoutType + "." + pageName, TableLayout.LayoutType.QUOTES, new java.util.ArrayList());
    }
}
