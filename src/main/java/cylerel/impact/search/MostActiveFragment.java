/*
 * Shows the most-active scanner snapshot as a plain text list, asked for each time the view is
 * made. showResults stores the conid@exch strings in m_conidExs, which maps tapped rows to
 * contracts. Each row shows the symbol, or the conid@exch while the symbol is unknown. For those
 * rows m_symbolListener waits on the record, and a contract snapshot is asked for. Once a symbol
 * arrives, the listener redraws every row from m_conidExs. A tap wraps the row's conid@exch in
 * ContractDetailsData for the select activity's subscription.
 */
package cylerel.impact.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import conid.ConidKey;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import control.RecordListener;
import control.UpdateIntervals;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.selectcontract.AbstractContractSelectActivity;
import cylerel.impact.search.scanner.ScannerType;
import cylerel.shared.activity.base.BaseSubscription;
import scanner.ScanParams;
import scanner.ScanSnapshotCallback;
import utils.LogUtils;

/**
 * The search screen's suggestion list of the most active instruments (stocks, or ETFs): a one-off
 * scanner snapshot (scan code MOST_ACTIVE) in rank order; picking one chooses that contract in the
 * search screen.
 */
public class MostActiveFragment extends BaseFragment<BaseSubscription> {
    public static final String SCAN_CODE = "MOST_ACTIVE";
    private static final String ARG_IN_TAB = "cylerel.mostactive.in_tab";
    private static final String ARG_ETFS = "cylerel.mostactive.etfs";

    /**
     * Holds the same order as the adapter's rows, so a row position is also an index here.
     */
    private final List<String> m_conidExs = new ArrayList<>();
    private ArrayAdapter<String> m_adapter;
    /** Shows the rows again once a contract's snapshot brought its symbol. */
    private final RecordListener m_symbolListener = new RecordListener() {
        @Override
        public void onRecordUpdate(Record record) {
            // Updates without a symbol are ignored and the listener stays registered on that
            // record.
            if (record.symbol() == null) {
                return;
            }
            // Only this record drops the listener; others still waiting keep it. The copy is
            // needed because showResults clears m_conidExs before adding the given list. Passing
            // m_conidExs itself would leave the list empty.
            record.removeListener(this, false);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showResults(new ArrayList<>(m_conidExs)));
            }
        }
    };

    /** The list with the search screen's extras; inTab: shown as a tab of the suggestions; etfs: ETFs instead of stocks. */
    public static MostActiveFragment createFragment(Bundle extras, boolean inTab, boolean etfs) {
        // A copy, so adding the two flags leaves the caller's extras unchanged.
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        args.putBoolean(ARG_IN_TAB, inTab);
        args.putBoolean(ARG_ETFS, etfs);
        MostActiveFragment fragment = new MostActiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // the list is one snapshot, asked for when the view is made
        return BaseSubscription.EMPTY;
    }

    public ScannerType scannerType() {
        Bundle args = getArguments();
        // No arguments or no ETF flag gives STOCKS.
        return args != null && args.getBoolean(ARG_ETFS) ? ScannerType.ETFS : ScannerType.STOCKS;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        m_adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onContractClicked(position));
        // A new view sends a new scan; results come back through the callback below.
        requestMostActive();
        return list;
    }

    private void requestMostActive() {
        ScanParams params = new ScanParams(SCAN_CODE, scannerType().getM_instrumentsFixId(), null, null);
        Control.getInstance().requestSnapshotForScan(params, new ScanSnapshotCallback() {
            @Override
            public void onError(String[] errors) {
                // On error the list stays as it was.
                LogUtils.logError("MostActiveFragment: scan failed " + String.join("; ", errors));
            }

            @Override
            public void onResult(List<String> results) {
                // Results that arrive after the fragment has left its activity are dropped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showResults(results));
                }
            }
        });
    }

    private void showResults(List<String> conidExs) {
        m_conidExs.clear();
        m_conidExs.addAll(conidExs);
        // The contracts are stored before this check, so m_conidExs is set even without an
        // adapter.
        if (m_adapter == null) {
            return;
        }
        m_adapter.clear();
        for (String conidEx : conidExs) {
            Record record = Control.getInstance().getRecord(conidEx);
            String symbol = record != null ? record.symbol() : null;
            m_adapter.add(symbol != null ? symbol : conidEx);
            // a contract not seen before in the session: its snapshot brings the symbol
            if (symbol == null && record != null && record.addListener(m_symbolListener, true)) {
                Control.getInstance().requestSnapshot(conidEx, null, UpdateIntervals.SNAPSHOT);
            }
        }
        m_adapter.notifyDataSetChanged();
    }

    private void onContractClicked(int position) {
        Activity activity = getActivity();
        // Positions outside the list, or a host that is not a contract select activity, are
        // ignored.
        if (position < 0 || position >= m_conidExs.size() || !(activity instanceof AbstractContractSelectActivity)) {
            return;
        }
        ContractDetailsData data = new ContractDetailsData(new ConidKey(m_conidExs.get(position)));
        ((AbstractContractSelectActivity) activity).getSubscription().onContractSelected(data);
    }
}
