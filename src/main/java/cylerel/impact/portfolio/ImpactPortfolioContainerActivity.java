package cylerel.impact.portfolio;

import stubs.MissingScreenActivity;

/**
 * ImpactPortfolioContainerActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ImpactPortfolioContainerActivity extends MissingScreenActivity {
}
