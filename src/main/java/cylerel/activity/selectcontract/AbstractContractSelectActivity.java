package cylerel.activity.selectcontract;

import android.widget.Toast;

import java.util.List;

import conid.ConidKey;
import contract.ContractSelector;
import contractdetails.ContractDetailsData;
import cylerel.activity.base.BaseActivity;

/**
 * Base of the contract selection screens: owns the selection subscription (QueryContractSubscription,
 * found again under the screen's key or made new) and the answers the subscription hands back to the
 * screen (chosen contract, quick add to a watchlist, type-ahead progress, messages).
 */
public abstract class AbstractContractSelectActivity extends BaseActivity<QueryContractSubscription> {

    /** The chosen contract leaves the screen (returned to the caller or opened). */
    public abstract void exitActivity(ContractDetailsData contractSelected);

    /** The contracts the subscription resolved for a quick add/remove on the watchlist. */
    public abstract void quickAddToWatchlist(List<ConidKey> contractList, ContractSelector.QuickAddToWatchlist quickAddToWatchlist);

    /** A type-ahead request started (true) or ended (false). */
    public abstract void setTypeAheadLoading(boolean loading);

    @Override
    public QueryContractSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = createSubscription();
            }
        }
        return m_subscription;
    }

    public QueryContractSubscription createSubscription() {
        return new QueryContractSubscription(createSubscriptionKey());
    }

    public String loggerName() {
        return getClass().getSimpleName();
    }

    /** Shows a message of the search (e.g. an error the subscription reports). */
    public void showMessage(String text) {
        makeSnackbar(text);
    }

    public void makeSnackbar(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
