package cylerel.impact.login;

import stubs.MissingScreenActivity;

/**
 * The impact login help screen (see MissingScreenActivity: the screen's own code is not part of
 * this project). LoginSubscription treats it like the login screen when a login finishes on it.
 */
public class ImpactLoginHelpActivity extends MissingScreenActivity {
}
