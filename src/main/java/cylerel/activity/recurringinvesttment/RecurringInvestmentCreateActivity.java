package cylerel.activity.recurringinvesttment;

import stubs.MissingScreenActivity;

/**
 * RecurringInvestmentCreateActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class RecurringInvestmentCreateActivity extends MissingScreenActivity {
}
