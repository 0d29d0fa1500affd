/*
 * Shows scanner results as a table and handles row clicks. It supplies a ScannerQuotesAdapter with
 * itself as owner, so the adapter's expander can reach the subscription owner through this
 * fragment. A click on a loaded row does one of two things: it expands a collapsed expandable row
 * after clearing any other expansion, or it opens the contract details screen for that row.
 */
package app.scanner;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.util.RequestCodes;

import app.broker.AppServices;

import scannercore.MarketScanner;
import scannercore.ScannerTable;
import cylerel.ui.table.TableListFragment;

import contractdetails.ContractDetailsData;

import quotes.QuotesRow;

import utils.LogUtils;

public class ScannerResultsFragment extends ScannerTable {

    @Override
    public AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickHandler();
    }

    @Override
    public void finishActivity() {
        getHostActivity().finish();
    }

    @Override
    public void updateTitle() {
        ((BaseActivity)table.getActivity()).getTwsToolbar().setTitleText(scanner.getTitle());
    }

    @Override
    public ScannerQuotesAdapter createAdapter(MarketScanner contractDetails) {
        return new ScannerQuotesAdapter(getHostActivity(), contractDetails, this);
    }

    public class ItemClickHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                ScannerQuotesAdapter adapter = (ScannerQuotesAdapter)getAdapter();
                QuotesRow row = (QuotesRow)adapter.getItem(position);
                // Clicks on rows whose contract details are not loaded yet are ignored.
                if (row.getContractDetailsData().isLoaded()) {
                    if (row.isExpandable() && !row.isExpanded()) {
                        if (row.isExpanded()) {
                            adapter.clearExpansion();
                            getTable(ScannerResultsFragment.this).getListView().postInvalidate();
                        } else {
                            // Clearing first keeps at most one row expanded; the list view is
                            // invalidated before the new row is expanded.
                            adapter.clearExpansion();
                            getTableView(ScannerResultsFragment.this).getListView().postInvalidate();
                            adapter.expand(position);
                        }
                    } else {
                        showContractDetails(ScannerResultsFragment.this, row);
                    }
                }
            } catch (Exception ex) {
                // Any failure while handling the click, including a failed cast, is logged and
                // swallowed, so the list keeps responding.
                LogUtils.logException(ex);
            }
        }
    }

    public final void startContractDetails(QuotesRow row) {
        Intent intent = new Intent(getHostActivity(), AppServices.getRouter().contractDetailsActivity());
        // The row's contract id is copied into its details data before that data is copied into a
        // new object for the intent extra.
        row.getContractDetailsData().setConId(row.record().getConId());
        ContractDetailsData contractDetails = new ContractDetailsData(row.getContractDetailsData());
        intent.putExtra("cylerel.contractdetails.data", contractDetails);
        // Started for a result under the contract-details request code, so the host activity
        // receives the outcome.
        getHostActivity().startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
    }


    private static TableListFragment getTableView(ScannerResultsFragment fragment) {
        return fragment.table;
    }

    private static TableListFragment getTable(ScannerResultsFragment fragment) {
        return fragment.table;
    }

    private static void showContractDetails(ScannerResultsFragment fragment, QuotesRow row) {
        fragment.startContractDetails(row);
    }

}
