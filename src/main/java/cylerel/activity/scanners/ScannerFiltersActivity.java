package cylerel.activity.scanners;

import android.content.Context;
import android.content.Intent;

import cylerel.impact.search.scanner.ScannerType;
import stubs.MissingScreenActivity;

/**
 * ScannerFiltersActivity: the stock scanner's filters, a screen of the app whose own code is not
 * part of this project (see MissingScreenActivity). It is opened for a scanner type, carried as
 * the type's ordinal under TYPE_KEY (-1: none), the form ScannerInstrumentsActivity passes on.
 */
public class ScannerFiltersActivity extends MissingScreenActivity {
    public static final String TYPE_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY";

    public static void start(Context context) {
        startStockScanner(context, null);
    }

    public static void startStockScanner(Context context, ScannerType type) {
        Intent intent = new Intent(context, ScannerFiltersActivity.class);
        intent.putExtra(TYPE_KEY, type != null ? type.ordinal() : -1);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
