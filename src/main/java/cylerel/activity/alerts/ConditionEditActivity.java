package cylerel.activity.alerts;

import stubs.MissingScreenActivity;

/**
 * ConditionEditActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ConditionEditActivity extends MissingScreenActivity {
}
