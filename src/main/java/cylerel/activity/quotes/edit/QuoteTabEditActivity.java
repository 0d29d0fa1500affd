package cylerel.activity.quotes.edit;

import android.app.Activity;
import android.content.Intent;

import cylerel.shared.util.RequestCodes;

import stubs.MissingScreenActivity;

/**
 * QuoteTabEditActivity (editing the watchlist tabs: order, names, removal): a screen of the app
 * whose own code is not part of this project (see MissingScreenActivity). Opened for the result
 * EDIT_TABS, on which the watchlist screen reads its pages again.
 */
public class QuoteTabEditActivity extends MissingScreenActivity {

    public static void openTabEditPage(Activity activity) {
        activity.startActivityForResult(new Intent(activity, QuoteTabEditActivity.class), RequestCodes.EDIT_TABS);
    }
}
