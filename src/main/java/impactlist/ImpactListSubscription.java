package impactlist;

import java.util.ArrayList;

import control.Record;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.selectcontract.HoldingsSubscription;
import cylerel.impact.list.ImpactListFragment;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The contracts an impact list screen offers: the selected account's positions, asked for on
 * subscribe (as SwapHoldingsSubscription does for the swap screen); the fragment gets their
 * records (companiesReceived) or the failure (companiesError).
 */
public class ImpactListSubscription extends HoldingsSubscription {

    public ImpactListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void onHoldings(ArrayList<Record> positions) {
        ImpactListFragment screen = screen();
        if (screen != null) {
            screen.companiesReceived(positions);
        }
    }

    @Override
    protected void onHoldingsFailed() {
        ImpactListFragment screen = screen();
        if (screen != null) {
            screen.companiesError();
        }
    }

    private ImpactListFragment screen() {
        ActivityFeatures f = fragment();
        return f instanceof ImpactListFragment ? (ImpactListFragment) f : null;
    }
}
