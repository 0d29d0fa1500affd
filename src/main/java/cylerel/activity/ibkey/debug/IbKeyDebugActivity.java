package cylerel.activity.ibkey.debug;

import stubs.MissingScreenActivity;

/**
 * IbKeyDebugActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class IbKeyDebugActivity extends MissingScreenActivity {
}
