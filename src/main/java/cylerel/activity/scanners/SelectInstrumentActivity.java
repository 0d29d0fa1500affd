package cylerel.activity.scanners;

import stubs.MissingScreenActivity;

/**
 * SelectInstrumentActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class SelectInstrumentActivity extends MissingScreenActivity {
}
