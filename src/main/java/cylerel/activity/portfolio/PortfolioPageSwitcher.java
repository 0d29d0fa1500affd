package cylerel.activity.portfolio;

/**
 * Callback that is used to switch portfolio pages.
 */
public interface PortfolioPageSwitcher {

    /**
     * Switches to the page with the specified {@code pageName}.
     */
    boolean switchToPortfolioPage(PortfolioPageNames pageName, boolean popUpAllFragments);

}
