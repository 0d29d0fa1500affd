/*
 * Shows the trade list through an ImpactOrdersAdapter and, once the base view exists, sets a
 * filter built from MAX_DAYS_FLAG on the subscription and applies impact list styling. It switches
 * off local search and sort, custom empty and loading states, list footers and seven-day trades.
 */
package cylerel.impact.trades;

import android.os.Bundle;
import android.view.View;

import app.trades.impact.ImpactOrdersAdapter;

import cylerel.activity.trades.TradesAdapter;
import cylerel.activity.trades.TradesFragment;
import cylerel.shared.util.BaseUIUtil;

import trading.format.FilterUtil;

public class ImpactTradesFragment extends TradesFragment {

    @Override
    public TradesAdapter createAdapter() {
        return new ImpactOrdersAdapter(this);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Runs after super, so the base view setup is finished before the filter is set on the
        // subscription.
        getOrCreateSubscription().setFilter(FilterUtil.createFilter(MAX_DAYS_FLAG), true);

        // The list may be absent, so styling is skipped when m_tradesList is null.
        if (m_tradesList != null)
            BaseUIUtil.setupImpactList(m_tradesList);
    }

    @Override
    public boolean supportsLocalSearchAndLocalSort(){
        return false;
    };

    @Override
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return false;
    }

    @Override
    public void updateListFooters() {
        //do nothing
    }

    @Override
    public boolean enableSevenDaysTrades() {
        return false;
    }
}
