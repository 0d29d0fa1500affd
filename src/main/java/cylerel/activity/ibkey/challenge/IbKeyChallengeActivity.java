package cylerel.activity.ibkey.challenge;

import stubs.MissingScreenActivity;

/**
 * IbKeyChallengeActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class IbKeyChallengeActivity extends MissingScreenActivity {
}
