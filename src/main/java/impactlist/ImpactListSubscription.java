package impactlist;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import control.Record;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.impact.list.ImpactListFragment;
import cylerel.shared.activity.base.BaseSubscription;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * The contracts an impact list screen offers: the selected account's positions, asked for on
 * subscribe (as SwapHoldingsSubscription does for the swap screen); the fragment gets their
 * records (companiesReceived) or the failure (companiesError).
 */
public class ImpactListSubscription extends BaseSubscription {

    public ImpactListSubscription(BaseSubscription.SubscriptionKey key) {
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
                    ImpactListFragment screen = screen();
                    if (screen != null) {
                        screen.companiesReceived(new ArrayList<Record>(positions));
                    }
                });
            }

            @Override
            public void onError(String error) {
                getLogger().err(".onSubscribe: positions failed: " + error);
                runOnUi(() -> {
                    ImpactListFragment screen = screen();
                    if (screen != null) {
                        screen.companiesError();
                    }
                });
            }
        });
    }

    private ImpactListFragment screen() {
        ActivityFeatures f = fragment();
        return f instanceof ImpactListFragment ? (ImpactListFragment) f : null;
    }
}
