package cylerel.impact.account.details;

import stubs.MissingScreenActivity;

/**
 * AccountDetailsActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class AccountDetailsActivity extends MissingScreenActivity {
}
