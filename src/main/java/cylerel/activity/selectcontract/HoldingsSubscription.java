package cylerel.activity.selectcontract;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import control.Record;
import cylerel.shared.activity.base.BaseSubscription;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * A screen's list of the selected account's positions, asked for on subscribe (35=AP); the records or the
 * failure reach the screen on the UI thread.
 */
public abstract class HoldingsSubscription extends BaseSubscription {

    protected HoldingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        UPortfolio portfolio = new UPortfolio(Control.getInstance().currentAccount, UPortfolioType.COMMON);
        portfolio.requestPositions(new ResultCallback<List<Record>>() {
            @Override
            public void onResult(List<Record> positions) {
                runOnUi(() -> onHoldings(new ArrayList<Record>(positions)));
            }

            @Override
            public void onError(String error) {
                getLogger().err(".onSubscribe: positions failed: " + error);
                runOnUi(() -> onHoldingsFailed());
            }
        });
    }

    /** The positions arrived (UI thread). */
    protected abstract void onHoldings(ArrayList<Record> positions);

    /** The positions could not be had (UI thread). */
    protected abstract void onHoldingsFailed();
}
