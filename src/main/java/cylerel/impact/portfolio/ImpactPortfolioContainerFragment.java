package cylerel.impact.portfolio;

import stubs.MissingScreenFragment;

/**
 * ImpactPortfolioContainerFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class ImpactPortfolioContainerFragment extends MissingScreenFragment {
}
