package table;

import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayouts;
import quotes.QuotesPage;

/**
 * Makes the column layout of a quotes page: the layout saved for the page under its layout type,
 * else the layout type's own (the standard quote columns when it has none), registered for the page so its table and column chooser share it.
 */
public final class TableBuilder {

    private final QuotesPage m_page;
    private final String m_layoutType;

    private TableBuilder(QuotesPage page, String layoutType) {
        m_page = page;
        m_layoutType = layoutType;
    }

    public static TableBuilder forPage(QuotesPage page, String layoutType) {
        return new TableBuilder(page, layoutType);
    }

    /** The id of the page's layout: "<layout type>.<page id>" (the layout type alone without a page). */
    public String layoutId() {
        return m_page == null || m_page.id() == null ? m_layoutType : m_layoutType + "." + m_page.id();
    }

    /** Finds (or makes from the layout type's) the page's layout and keeps it in TableLayouts. */
    public TableLayout apply() {
        TableLayout.LayoutType type = TableLayout.LayoutType.fromCode(m_layoutType);
        TableLayouts layouts = TableLayouts.getInstance();
        TableLayout layout = layouts.get(layoutId());
        if (layout == null) {
            TableLayout base = TableLayouts.layoutOrEmpty(m_layoutType, type);
            layout = new TableLayout(layoutId(), type, base.getColumns().isEmpty() ? TableLayouts.quoteColumns() : base.getColumns());
            layouts.put(layout);
        }
        return layout;
    }
}
