package cylerel.activity.ibkey.custverify;

import stubs.MissingScreenActivity;

/**
 * IbKeyCustomerVerificationActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class IbKeyCustomerVerificationActivity extends MissingScreenActivity {
}
