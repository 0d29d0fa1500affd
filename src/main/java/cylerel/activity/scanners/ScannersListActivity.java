package cylerel.activity.scanners;

import stubs.MissingScreenActivity;

/**
 * ScannersListActivity (the list of the user's scanners, ActivityRegistry.scannersListActivity()):
 * a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ScannersListActivity extends MissingScreenActivity {
}
