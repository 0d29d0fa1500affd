package control;

/**
 * The features the server switched on for the session (flags of the login's FEATURES), as the
 * screens ask for them (Control.features()).
 */
public class SessionFeatures {
    private final ControlFlags flags;

    public SessionFeatures(ControlFlags flags) {
        this.flags = flags;
    }

    /** The homepage shows the brand's own title bar ("customTitle"). */
    public boolean isCustomTitleEnabled() {
        return flags.has("customTitle");
    }

    public boolean commissionPreview() {
        return flags.has("commissionPreview");
    }

    public boolean tradingPresets() {
        return flags.has("tradingPresets");
    }

    /** The order ticket lists the child orders of the order it shows ("showChildOrders"). */
    public boolean showChildOrders() {
        return flags.has("showChildOrders");
    }

    public boolean postOrderScreen() {
        return flags.has("postOrderScreen");
    }

    public boolean exchangeCodes() {
        return flags.has("exchangeCodes");
    }

    public boolean priceChart() {
        return flags.has("priceChart");
    }

    public boolean askIbot() {
        return flags.has("askIbot");
    }

    public boolean midPriceHelpWebApp() {
        return flags.has("midPriceHelpWebApp");
    }

    public boolean postTradeLinks() {
        return flags.has("postTradeLinks");
    }

    /** Liquidation trades are marked as such (LQT; "supportLQT"). */
    /** Position columns also show the underlying ("underlyingEnabled"). */
    public boolean underlyingEnabled() {
        return flags.has("underlyingEnabled");
    }

    /** Option exercise is offered (the login's optionExerciseEnabled flag). */
    public boolean exerciseEnabled() {
        return flags.optionExerciseEnabled();
    }

    /** Tables sort by the columns' web sort keys ("useWebSortKeys"). */
    public boolean useWebSortKeys() {
        return flags.has("useWebSortKeys");
    }

    public boolean isSupportLQT() {
        return flags.has("supportLQT");
    }

    /** The close-position button stays enabled even for close-restricted contracts ("closeAlwaysEnabled"). */
    public boolean isCloseAlwaysEnabled() {
        return flags.has("closeAlwaysEnabled");
    }

    /** The tax optimizer (tax lots) web app may be opened from a trade ("taxOptimizer"). */
    public boolean isTaxOptimizerSupported() {
        return flags.has("taxOptimizer");
    }

    /** Watchlists are kept in the cloud storage ("allowCloud"). */
    public boolean allowCloud() {
        return flags.allowCloud();
    }

    /** The server pushes account list updates during the session ("accountUpdates"). */
    public boolean supportsAccountUpdates() {
        return flags.has("accountUpdates");
    }

    /** The quotes rows show the GFIS (global financial information) view ("gfis"). */
    public boolean gfisEnabled() {
        return flags.has("gfis");
    }

    /** The search lists' quote rows refresh their extra data (logos, descriptions) ("quotesExtraData"). */
    public boolean isEnabled() {
        return flags.has("quotesExtraData");
    }
}
