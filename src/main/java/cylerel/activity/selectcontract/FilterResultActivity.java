package cylerel.activity.selectcontract;

import stubs.MissingScreenActivity;

/**
 * FilterResultActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class FilterResultActivity extends MissingScreenActivity {
}
