package cylerel.activity.alrafen;

import stubs.MissingScreenActivity;

/**
 * AlraFenModifyOrderActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class AlraFenModifyOrderActivity extends MissingScreenActivity {
}
