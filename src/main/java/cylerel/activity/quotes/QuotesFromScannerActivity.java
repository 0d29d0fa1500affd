package cylerel.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import conid.ConidKey;
import contractdetails.ContractDetailsData;
import scanner.ScanResponse;

/**
 * A scanner's results as a quotes page (opened from the scanner library, ScannerResultsAction),
 * shown by QuotesFromScannerFragment ("save symbols", "add to monitor"). The
 * intent's extras are the fragment's arguments.
 */
@SuppressWarnings("rawtypes")
public class QuotesFromScannerActivity extends QuotesSearchActivity {
    public static final String EXTRA_SCANNER_ID = "cylerel.activity.QuotesFromScannerActivity.scannerId";
    public static final String EXTRA_SCANNER_READ_ONLY = "cylerel.activity.QuotesFromScannerActivity.scannerReadOnly";

    /**
     * The screen for the scanner's results (conid@exchange each, in rank order); null when there are
     * none. readOnly: the scanner is one the user cannot change (its results are saved as a copy).
     */
    public static Intent createStartIntent(Activity activity, ScanResponse data, boolean readOnly) {
        List<String> results = data != null ? data.getResults() : null;
        if (results == null || results.isEmpty()) {
            return null;
        }
        ContractDetailsData[] contracts = new ContractDetailsData[results.size()];
        for (int i = 0; i < contracts.length; i++) {
            contracts[i] = new ContractDetailsData(new ConidKey(results.get(i)));
        }
        String name = data.getInstrument() != null ? data.getInstrument() + (data.getLocation() != null ? " " + data.getLocation() : "") : null;
        Intent intent = new Intent(activity, QuotesFromScannerActivity.class);
        intent.putExtra(SearchSubscription.ARG_CONTRACTS, contracts);
        intent.putExtra(SearchSubscription.ARG_PAGE_NAME, name);
        intent.putExtra(EXTRA_SCANNER_ID, name);
        intent.putExtra(EXTRA_SCANNER_READ_ONLY, readOnly);
        return intent;
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesFromScannerFragment fragment = new QuotesFromScannerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
