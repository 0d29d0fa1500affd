package cylerel.activity.portfolio;

/**
 * A portfolio page as other screens name it: by its symbol, the key the portfolio stores for the
 * page (selected tab, page order) and passes as "cylerel.activity.tabbed.page.name".
 */
public interface PortfolioPageNames {
    String symbol();
}
