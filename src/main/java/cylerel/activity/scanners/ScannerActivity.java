package cylerel.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.scanner.ScannerQuotesSubscription;
import app.scanner.ScannerResultsFragment;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.ui.table.TableListFragment;
import scandata.ScannerParams;
import scanner.ScanParams;
import scanner.ScannerIntents;
import scannercore.MarketScanner;

/**
 * A market scanner's results (ActivityRegistry.scannerActivity()): the scan of the intent (its
 * definition under ScannerIntents.SCANNER_DEFINITION, its title under Intent.EXTRA_TITLE, else the
 * scan code) runs while the screen is shown (ScannerQuotesSubscription) and its contracts are
 * listed with their last price (ScannerResultsFragment); a row opens the contract's details. A
 * failed scan ends the screen with RESULT_CANCELED and the errors under "SCANNER_ERROR" (what the
 * quotes page shows for a scanner it started).
 */
public class ScannerActivity extends BaseSingleFragmentActivity<ScannerActivity.ResultsTable> {
    public static final String SCANNER_ERROR = "SCANNER_ERROR";

    private final ScannerResultsFragment m_results = new ScannerResultsFragment();
    private boolean m_tableBound;
    private boolean m_resultsShown;

    @Override
    public BaseSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            ScanParams scan = m_subscription == null ? ScannerIntents.getScannerRequest(getIntent()) : null;
            if (scan != null) {
                String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
                MarketScanner scanner = new MarketScanner(title != null ? title : scan.getScanCode(), new ScannerParams(scan));
                ScannerQuotesSubscription subscription = new ScannerQuotesSubscription(scanner, createSubscriptionKey());
                scanner.setOwner(subscription);
                m_subscription = subscription;
            }
        }
        return m_subscription != null ? m_subscription : BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (!(getSubscription() instanceof ScannerQuotesSubscription)) {
            // no scan to run
            finish();
            return;
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ResultsTable createFragment() {
        return new ResultsTable();
    }

    /** The subscription is bound: the results show in the table (now, or once its list is made). */
    public void bindTable() {
        m_tableBound = true;
        showResults();
    }

    public void unbindTable() {
        m_tableBound = false;
        m_resultsShown = false;
        m_results.unbind();
        ResultsTable table = fragment();
        if (table != null) {
            table.unbindTable();
        }
    }

    private void showResults() {
        ResultsTable table = fragment();
        if (m_tableBound && !m_resultsShown && table != null && table.getListView() != null) {
            m_resultsShown = true;
            m_results.bind(table, (ScannerQuotesSubscription) getSubscription());
            table.bindTable();
        }
    }

    /** The scan runs again (after a reconnect): its title and rows are shown anew. */
    public void resubscribed() {
        runOnUiThread(() -> {
            if (m_resultsShown) {
                m_results.updateTitle();
                m_results.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /** The scan failed: the screen ends, handing the errors back. */
    public void requestFail(String[] errors) {
        runOnUiThread(() -> {
            setResult(RESULT_CANCELED, new Intent().putExtra(SCANNER_ERROR, errors != null ? String.join("\n", errors) : null));
            if (m_resultsShown) {
                m_results.finishActivity();
            } else {
                finish();
            }
        });
    }

    /** The table of the results: a list view. */
    public static class ResultsTable extends TableListFragment<BaseSubscription> {

        @Override
        public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
            return BaseSubscription.EMPTY;
        }

        @Override
        public int listId() {
            return android.R.id.list;
        }

        @Override
        public Object adapter() {
            ListView list = getListView();
            return list != null ? list.getAdapter() : null;
        }

        @Override
        public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = new ListView(inflater.getContext());
            list.setId(listId());
            return list;
        }

        @Override
        public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
            if (getActivity() instanceof ScannerActivity) {
                ((ScannerActivity) getActivity()).showResults();
            }
        }
    }
}
