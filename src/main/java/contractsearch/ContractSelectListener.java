package contractsearch;

import java.util.ArrayList;
import java.util.List;

import contract.ContractSelector;
import contractdetails.ContractDetailsData;

/**
 * What the contract search hands back to the screen's subscription: query and type-ahead results,
 * the chosen contract(s), the quick add to a watchlist, and the lifecycle of the search.
 */
public interface ContractSelectListener {

    /** Pending requests are dropped. */
    void clearPending();

    /** The query and type-ahead states start over. */
    void resetStates();

    /** The shown contracts are out of date and are loaded again. */
    void refreshContracts();

    /** The screen came back: a pending query resumes. */
    void onResumeQuery();

    /** The contracts resolved for a quick add/remove on the watchlist. */
    void onQuickAddList(List quickAddList, ContractSelector.QuickAddToWatchlist type);

    /** A contract group was chosen for a quick add/remove on the watchlist. */
    void onGroupSelected(ContractSelector.QuickAddToWatchlist type);

    /** The contracts a query found (reqId: the query's id; nameAfterRedirect: the name the server redirected to, or null). */
    void onQueryResults(String reqId, ArrayList contractList, String nameAfterRedirect);

    /** A type-ahead or quick search request failed with the given message. */
    void onTypeAheadFailed(String requestId, String errorMsg);

    void onContractSelected(ContractDetailsData selection);

    void onContractsSelected(ContractDetailsData[] selection);

    /** The search no longer reports to this listener. */
    void onDetach();

    void showError(String text);
}
