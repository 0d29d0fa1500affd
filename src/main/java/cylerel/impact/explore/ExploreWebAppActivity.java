package cylerel.impact.explore;

import stubs.MissingScreenActivity;

/**
 * ExploreWebAppActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ExploreWebAppActivity extends MissingScreenActivity {
}
