package cylerel.activity.ibbot;

import stubs.MissingScreenActivity;

/**
 * IBBotActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class IBBotActivity extends MissingScreenActivity {
}
