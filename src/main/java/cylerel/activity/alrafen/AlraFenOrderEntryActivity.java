package cylerel.activity.alrafen;

import stubs.MissingScreenActivity;

/**
 * AlraFenOrderEntryActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class AlraFenOrderEntryActivity extends MissingScreenActivity {
}
