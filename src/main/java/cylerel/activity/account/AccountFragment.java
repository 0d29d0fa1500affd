package cylerel.activity.account;

import stubs.MissingScreenFragment;

/**
 * AccountFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class AccountFragment extends MissingScreenFragment {
}
