package recent;

import android.content.Context;

import app.contract.SecType;
import control.ContractInfo;
import cylerel.impact.search.ImpactSearchHelper;

/**
 * Contracts the user opened (e.g. in the order ticket) join the recent contracts the search lists
 * (the search recents without a filter); contracts without a conidEx or symbol are skipped.
 */
public final class RecentlyVisited {

    private RecentlyVisited() {
    }

    public static void add(Context context, ContractInfo contract, SecType secType) {
        if (context == null || contract == null || contract.conidEx() == null || contract.symbol() == null) {
            return;
        }
        ImpactSearchHelper.instance.addRecentSearch(context, contract.symbol(), contract.conidEx(), null);
    }
}
