package cylerel.activity.portfolio;

import cylerel.shared.logos.CompanyLogoLoader;

/** What the trade launchpad screens share: the logo type of the recent contracts' company logos. */
public final class BaseTradeLaunchpadFragment {
    public static final CompanyLogoLoader.CompanyLogoType RECENT_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.ORIGINAL;

    private BaseTradeLaunchpadFragment() {
    }
}
