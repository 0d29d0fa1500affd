package cylerel.activity.contactus;

import stubs.MissingScreenActivity;

/**
 * ContactUsActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class ContactUsActivity extends MissingScreenActivity {
}
