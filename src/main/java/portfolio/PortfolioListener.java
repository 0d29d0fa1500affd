package portfolio;

/**
 * Hears the portfolio summary updates of the selected account (see PortfolioEventBus).
 */
public interface PortfolioListener {
    /** The selected account changed (null when none); earlier updates no longer apply. */
    void onAccountChanged(String account);

    void onUpdate(PortfolioUpdates.Update update);
}
