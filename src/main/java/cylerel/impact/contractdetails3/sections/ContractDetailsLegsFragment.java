/*
 * Shows the legs of an option strategy in a contract details section. The section's subscription
 * is built from the contract data held in the fragment's arguments and is obtained as soon as the
 * fragment is created. Each record update hides the legs view when the record has no legs, and
 * otherwise passes the whole record to the view.
 */
package cylerel.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import control.Record;

import contractdetails.ContractDetailsData;
import cylerel.app.R;
import cylerel.impact.orders.ImpactLegsView;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;

/**
 * Work with option strategies legs.
 */
public class ContractDetailsLegsFragment extends BaseMarketDataFragment<ContractDetailsLegsSubscription> {

    protected ImpactLegsView m_legsView;

    @Override
    public ContractDetailsLegsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... OBJECTS) {
        // Arguments are required because the ContractDetailsData, and so the record whose legs are
        // watched, is built from them; without them an IllegalArgumentException is thrown.
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        final ContractDetailsData cdData = new ContractDetailsData(args);
        return new ContractDetailsLegsSubscription(cdData.record(), key);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_legsView = view.findViewById(R.id.legs);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {

        // An empty legs list sets the view to gone, so the section leaves no blank space.
        boolean vis = !record.legs().isEmpty();
        BaseUIUtil.setVisibleOrGone(m_legsView, vis);

        // m_legsView is null until onViewCreatedGuarded has found it, so setLegs runs only once
        // the view exists and there are legs to show.
        if (vis && m_legsView != null) {
            m_legsView.setLegs(record);
        }
    }
}
