package cylerel.impact.homepage;

import stubs.MissingScreenFragment;

/**
 * ImpactHomepageFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class ImpactHomepageFragment extends MissingScreenFragment {
}
