package cylerel.activity.account;

import stubs.MissingScreenActivity;

/**
 * AccountActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class AccountActivity extends MissingScreenActivity {
}
