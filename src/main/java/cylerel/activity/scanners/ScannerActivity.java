package cylerel.activity.scanners;

import stubs.MissingScreenActivity;

/**
 * ScannerActivity (a market scanner's results, ActivityRegistry.scannerActivity()): a screen of the
 * app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ScannerActivity extends MissingScreenActivity {
}
