package cylerel.activity.selectcontract;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import control.Record;
import cylerel.shared.activity.base.BaseSubscription;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * The holdings the swap screen offers: the selected account's positions, asked for on subscribe
 * (35=AP); the screen gets their records (companiesReceived) or the failure (companiesError).
 */
public class SwapHoldingsSubscription extends BaseSubscription {

    public SwapHoldingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        UPortfolio portfolio = new UPortfolio(Control.getInstance().currentAccount, UPortfolioType.COMMON);
        portfolio.requestPositions(new ResultCallback<List<Record>>() {
            @Override
            public void onResult(List<Record> positions) {
                runOnUi(() -> {
                    SwapHoldingsActivity screen = screen();
                    if (screen != null) {
                        screen.companiesReceived(new ArrayList<Record>(positions));
                    }
                });
            }

            @Override
            public void onError(String error) {
                getLogger().err(".onSubscribe: positions failed: " + error);
                runOnUi(() -> {
                    SwapHoldingsActivity screen = screen();
                    if (screen != null) {
                        screen.companiesError();
                    }
                });
            }
        });
    }

    private SwapHoldingsActivity screen() {
        Activity a = activity();
        return a instanceof SwapHoldingsActivity ? (SwapHoldingsActivity) a : null;
    }
}
