package cylerel.activity.selectcontract;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import app.contract.DerivativeContract;
import app.login.AccountSubscriptionKeys;
import conid.ConidKey;
import contract.Contract;
import contract.ContractSelector;
import contractdetails.ContractDetailsData;
import cylerel.impact.quotes.ImpactQuotesUtils;

/**
 * The contract select screen of the contract search: the contracts found for the underlying the
 * user picked (the search's selected group), one row each; picking one hands it to the search,
 * which answers with the chosen contract (returned to the caller) or a watchlist quick add (all
 * returned as the bulk extra). It shares the search screen's QueryContractSubscription.
 */
public class ContractSelectActivity extends AbstractContractSelectActivity {
    public static final String EXTRA_QUICK_ADD = "cylerel.selectcontract.quick_add_to_watchlist";

    private ListView m_list;
    private final List<Contract> m_contracts = new ArrayList<>();

    @Override
    public QueryContractSubscription createSubscription() {
        // the search screen's subscription, which holds the picked group
        QueryContractSubscription running = AccountSubscriptionKeys.latestOf(QueryContractSubscription.class);
        return running != null ? running : super.createSubscription();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_list = new ListView(this);
        m_list.setOnItemClickListener((parent, view, position, id) -> onContractPicked(position));
        setContentView(m_list);
        reload();
    }

    /** Shows the selected group's contracts again. */
    public void reload() {
        m_contracts.clear();
        Contract picked = getSubscription().getSearchService().getSelectedContract();
        List<String> rows = new ArrayList<>();
        if (picked != null) {
            // the picked contract on each exchange it is listed on
            for (Contract c : getSubscription().getSearchService().contractsLike(picked)) {
                m_contracts.add(c);
                rows.add(c.description() != null ? c.symbol() + " " + c.exchange() + " " + c.description() : c.toString());
            }
        }
        if (m_list != null) {
            m_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        }
    }

    private void onContractPicked(int position) {
        if (position < 0 || position >= m_contracts.size()) {
            return;
        }
        Object quickAdd = getIntent().getSerializableExtra(EXTRA_QUICK_ADD);
        QueryContractSubscription subscription = getSubscription();
        DerivativeContract group = subscription.getSearchService().getSelectedGroup();
        subscription.getSearchService().prepareSelection();
        subscription.getSearchService().selectContract(group, m_contracts.get(position),
                quickAdd instanceof ContractSelector.QuickAddToWatchlist ? (ContractSelector.QuickAddToWatchlist) quickAdd
                        : ContractSelector.QuickAddToWatchlist.NONE, true);
    }

    @Override
    public void exitActivity(ContractDetailsData contractSelected) {
        setResult(RESULT_OK, new Intent().putExtra(ContractDetailsData.EXTRA, contractSelected));
        finish();
    }

    @Override
    public void quickAddToWatchlist(List<ConidKey> contractList, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        // as the search screen's own quick add (QueryContractActivity): the search screen reads no result of this one
        ImpactQuotesUtils.INSTANCE.addAllToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
        // no typing here: the list just does not take picks while the search works
        if (m_list != null) {
            m_list.setEnabled(!loading);
        }
    }
}
