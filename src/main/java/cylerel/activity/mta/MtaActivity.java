package cylerel.activity.mta;

import stubs.MissingScreenActivity;

/**
 * MtaActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class MtaActivity extends MissingScreenActivity {
}
