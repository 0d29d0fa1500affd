package cylerel.activity.selectcontract;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.contract.ContractListItem;
import app.contract.SecType;
import conid.ConidKey;
import contract.ContractMessage;
import contract.ContractSelector;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import cylerel.app.R;
import cylerel.impact.quotes.ImpactQuotesUtils;

/**
 * The contract search screen of the non-impact app (ActivityRegistry.queryContractActivity() when the
 * session is not impact): the search field with type-ahead results, and under it the suggestions
 * (QuoteListContainerFragment: recent contracts, or the most active lists in tabs). Enter / the search
 * key runs a full search whose results show in the same list; picking a recent contract goes on as
 * picking a searched one does.
 */
public class QueryContractActivity extends BaseQueryContractActivity {

    private RecyclerView m_typeAheadList;
    private View m_typeAheadLoading;
    private View m_typeAheadNoResults;
    private ViewGroup m_suggestions;
    private EditText m_editor;
    private typeahead.TypeAheadAdapter m_typeAheadAdapter;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.impact_search);
        m_typeAheadList = findViewById(R.id.type_ahead_result_list);
        m_typeAheadLoading = findViewById(R.id.type_ahead_loading);
        m_typeAheadNoResults = findViewById(R.id.type_ahead_no_results);
        m_suggestions = findViewById(R.id.instrumentSuggestionsContainer);
        m_editor = findViewById(R.id.EditTextContractSelect);
        // the views exist before the base reads editor() / instrumentSuggestionContainer()
        super.onCreateGuarded(savedInstanceState);
        m_typeAheadAdapter = new typeahead.TypeAheadAdapter(this, () -> {
            getSubscription().setReloadFlag(true);
            return kotlin.Unit.INSTANCE;
        });
        m_typeAheadList.setLayoutManager(new LinearLayoutManager(this));
        m_typeAheadList.setAdapter(m_typeAheadAdapter);
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        m_editor.requestFocus();
    }

    @Override
    public EditText editor() {
        return m_editor;
    }

    @Override
    public BaseQueryContractActivity.TypeAheadAdapter typeAheadAdapter() {
        return m_typeAheadAdapter;
    }

    @Override
    public ViewGroup instrumentSuggestionContainer() {
        return m_suggestions;
    }

    private String requiredDerivative() {
        return getIntent().getStringExtra("cylerel.selectcontract.required_derivative_sec_type");
    }

    @Override
    public SecType requiredDerivativeSecType() {
        return SecType.fromCode(requiredDerivative());
    }

    @Override
    public String requiredDerivativeString() {
        return requiredDerivative();
    }

    /** Tabs (recents + most active lists) unless the screen only hands a contract back or redirects. */
    @Override
    public boolean allowTabs() {
        return requiredDerivative() != null || !(getReturnOnExit() || hasRedirect());
    }

    @Override
    public BaseQuoteListContainerFragment quoteListContainerFragment(Bundle extras) {
        QuoteListContainerFragment fragment = new QuoteListContainerFragment();
        fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
        return fragment;
    }

    /** A full search of the field's text (symbol, and company names when company search is on). */
    @Override
    public void executeSearch() {
        String text = m_editor.getText().toString();
        if (!acceptSymbol(text)) {
            return;
        }
        setTypeAheadLoading(true);
        query(text, Control.getInstance().pinRequired().isCompanySearchEnabled()
                        ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY : ContractMessage.SearchBy.SYMBOL,
                null, ContractMessage.SearchType.TRADITIONAL);
    }

    /** A full search's contracts are listed like the type-ahead ones. */
    @Override
    public void queryLoaded(ArrayList<ContractListItem> arg, String symbol, int type) {
        setTypeAheadLoading(false);
        typeAheadLoaded(arg);
        boolean empty = m_typeAheadAdapter.isEmpty();
        m_typeAheadList.setVisibility(empty ? View.GONE : View.VISIBLE);
        m_typeAheadNoResults.setVisibility(empty ? View.VISIBLE : View.GONE);
        m_suggestions.setVisibility(View.GONE);
    }

    /** A recent contract was picked in the suggestions: it goes on as a contract picked from a search does. */
    public void searchForContract(Record record) {
        exitActivity(ContractDetailsData.fromRecord(record));
    }

    @Override
    public void setListViewModeUi(QueryContractSubscription.ListViewMode mode) {
        if (mode == QueryContractSubscription.ListViewMode.RECENT_SEARCH) {
            setTypeAheadLoading(false);
            m_typeAheadList.setVisibility(View.GONE);
            m_typeAheadNoResults.setVisibility(View.GONE);
            m_suggestions.setVisibility(View.VISIBLE);
        } else if (mode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH
                || mode == QueryContractSubscription.ListViewMode.QUERY_RESULT) {
            boolean empty = m_typeAheadAdapter == null || m_typeAheadAdapter.isEmpty();
            boolean loading = m_typeAheadLoading.getVisibility() == View.VISIBLE;
            m_typeAheadList.setVisibility(empty && !loading ? View.GONE : View.VISIBLE);
            m_typeAheadNoResults.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
            m_suggestions.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
        m_typeAheadLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            m_typeAheadList.setVisibility(View.VISIBLE);
            m_typeAheadNoResults.setVisibility(View.GONE);
        }
    }

    @Override
    public void typeAheadLoaded(ArrayList<ContractListItem> arg) {
        super.typeAheadLoaded(arg);
        if (!m_typeAheadAdapter.isEmpty()) {
            m_typeAheadList.setVisibility(View.VISIBLE);
            m_typeAheadNoResults.setVisibility(View.GONE);
        }
    }

    /** The field is emptied: back to the suggestions. */
    @Override
    public void toggleVisibilities(Editable query) {
        if (query == null || query.length() == 0) {
            m_typeAheadList.setVisibility(View.GONE);
            m_typeAheadNoResults.setVisibility(View.GONE);
            m_suggestions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void exitActivity(ContractDetailsData contractSelected) {
        exitActivity(contractSelected, null);
    }

    @Override
    public void quickAddToWatchlist(List<ConidKey> contractList, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        ImpactQuotesUtils.INSTANCE.addAllToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this));
    }
}
