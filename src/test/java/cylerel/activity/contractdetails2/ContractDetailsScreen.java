package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tests' way into a contract details screen (the old one or the new one) on one contract. */
public final class ContractDetailsScreen {

    private ContractDetailsScreen() {}

    /** Builds the screen for the contract ("conid@exchange") and runs it up to resumed. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, String conidExchange) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ContractDetailsActivity2.EXTRA_CONID_EXCHANGE, conidExchange);
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
