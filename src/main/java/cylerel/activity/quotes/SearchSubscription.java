package cylerel.activity.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Collections;

import contractdetails.ContractDetailsData;
import quotes.ChainRequest;
import quotes.QuotesPage;

/**
 * Quotes of a given list of contracts (search results, a scanner's results, a list opened from
 * another screen): one read-only page built from the screen's arguments.
 */
public class SearchSubscription extends QuotesSubscription {
    public static final String ARG_CONTRACTS = "cylerel.quotes.contracts";
    public static final String ARG_PAGE_NAME = "cylerel.quotes.pageName";
    public static final String PAGE_ID = "search";

    public SearchSubscription(SubscriptionKey key, String layoutType) {
        super(key, layoutType);
    }

    @Override
    public ChainRequest createChainRequest(String conid) {
        return new ChainRequest(conid);
    }

    /** Makes the page from the contracts (ContractDetailsData[]) and page name in the arguments. */
    public void applyArguments(Bundle args) {
        if (args == null) {
            return;
        }
        QuotesPage page = new QuotesPage(PAGE_ID, args.getString(ARG_PAGE_NAME), true, true);
        Parcelable[] contracts = args.getParcelableArray(ARG_CONTRACTS);
        if (contracts != null) {
            for (Parcelable contract : contracts) {
                if (contract instanceof ContractDetailsData) {
                    ChainRequest.addRow(page, ((ContractDetailsData) contract).conidKey());
                }
            }
        }
        pageTracker().setPages(Collections.singletonList(page));
        setPageTrackerUpdated(true);
    }
}
