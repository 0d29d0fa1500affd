package cylerel.activity.selectcontract;

import android.app.Activity;

import java.util.ArrayList;

import control.Record;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The holdings the swap screen offers: the selected account's positions, asked for on subscribe
 * (35=AP); the screen gets their records (companiesReceived) or the failure (companiesError).
 */
public class SwapHoldingsSubscription extends HoldingsSubscription {

    public SwapHoldingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void onHoldings(ArrayList<Record> positions) {
        SwapHoldingsActivity screen = screen();
        if (screen != null) {
            screen.companiesReceived(positions);
        }
    }

    @Override
    protected void onHoldingsFailed() {
        SwapHoldingsActivity screen = screen();
        if (screen != null) {
            screen.companiesError();
        }
    }

    private SwapHoldingsActivity screen() {
        Activity a = activity();
        return a instanceof SwapHoldingsActivity ? (SwapHoldingsActivity) a : null;
    }
}
