package cylerel.activity.ibkey.challenge;

import stubs.MissingScreenActivity;

/**
 * IbKeyHelpActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class IbKeyHelpActivity extends MissingScreenActivity {
}
