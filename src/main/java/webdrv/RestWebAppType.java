package webdrv;

import java.util.Locale;

/**
 * The rest web apps whose landing page the links manager resolves. The code name is the name of
 * the web app's link.
 */
public enum RestWebAppType {
    CES_and_RATING2,
    DAM_SSO,
    TRADING_VIEW,
    TRADE_WORLDWIDE,
    POST_TRADE,
    OPTION_CHAINS,
    MARKETS,
    IMPACT_LENS,
    HOMEPAGE,
    CONTACT_US,
    CALENDAR,
    FAQ,
    BALANCES,
    TAX_OPTIMIZER,
    DISCOVER,
    FUNDAMENTALS,
    OPTION_ANALYSIS,
    NEWS,
    OPTION_EXERCISE,
    // the ads web app of the navigation menu (AdsFragment)
    ADS;

    public String codeName() {
        return name().toLowerCase(Locale.US);
    }

}
