package cylerel.activity.portfolio;

import stubs.MissingScreenFragment;

/**
 * The regular portfolio page (one of the home screens a login lands on, LoginSubscription.HOME_FRAGMENTS).
 * Its own code is part 10's (BaseRegularPortfolioFragment); until then see MissingScreenFragment.
 */
public class PortfolioFragment extends MissingScreenFragment {
}
