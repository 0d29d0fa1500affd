package cylerel.impact.fyi;

import stubs.MissingScreenActivity;

/**
 * ImpactNotificationActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ImpactNotificationActivity extends MissingScreenActivity {
}
