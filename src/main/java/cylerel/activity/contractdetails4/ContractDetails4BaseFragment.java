package cylerel.activity.contractdetails4;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;

import app.broker.SubscriptionManager;

import contractdetails.ContractDetailsData;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * Base of the new contract details screen's section fragments. The section's arguments are read
 * by its ContractDetails4SectionFragLogic (made on attach); the subscription is built by the
 * subclass from that logic and the contract, and is keyed per contract, so each contract's
 * section keeps its own subscription.
 */
public abstract class ContractDetails4BaseFragment<S extends BaseSubscription> extends BaseFragment<S> implements ContractDetails4Tab {
    private ContractDetails4SectionFragLogic m_fragLogic;

    protected abstract S createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, Object... extraData);

    /** The section's logic; throws before onAttach. */
    public ContractDetails4SectionFragLogic fragmentLogic() {
        if (m_fragLogic == null) {
            throw new IllegalStateException("Fragment logic was not initialized");
        }
        return m_fragLogic;
    }

    @Override
    public void onAttach(Context context) {
        // Built before super.onAttach, so the base attach steps can already reach it.
        m_fragLogic = new ContractDetails4SectionFragLogic(getArguments(), this);
        super.onAttach(context);
    }

    @Override
    public S createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        ContractDetails4SectionFragLogic logic = fragmentLogic();
        return createSubscriptionImpl(key, logic, logic.getContractDetailsData(), params);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String tag, BaseSubscription.SubscriptionKey parentKey, int index) {
        return super.createSubscriptionKeyImpl(tag + "_" + fragmentLogic().getConidExchange(), parentKey, index);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        fragmentLogic().attachView(view);
    }

    @Override
    public void onDestroyViewGuarded() {
        fragmentLogic().unregisterRefreshReceiver();
        super.onDestroyViewGuarded();
    }

    @Override
    public void onDetach() {
        if (m_fragLogic != null) {
            m_fragLogic.clearHost();
        }
        super.onDetach();
    }

    /** The screen's subscription manager: the hosting activity, when it is one. */
    @Override
    public SubscriptionManager subscriptionManager() {
        BaseActivity activity = getBaseActivity();
        return activity instanceof SubscriptionManager ? (SubscriptionManager) activity : null;
    }
}
