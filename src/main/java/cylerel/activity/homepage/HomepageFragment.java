package cylerel.activity.homepage;

import stubs.MissingScreenFragment;

/**
 * HomepageFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class HomepageFragment extends MissingScreenFragment {
}
