package cylerel.activity.contractdetails4;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONException;

import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The tabbed part of the new contract details screen: a tab strip over a pager of the contract's
 * tab sections (ContractDetails4TabsPagerAdapter over the tabs ContractDetails4Subscription
 * collected, with their market data and partition flags). The pager starts on the first real tab
 * (not the fake one). The Buy/Sell buttons are the screen's trade panel.
 */
public class ContractDetailsFragment4 extends ContractDetails4BaseFragment<ContractDetails4Subscription> {
    /** The pager's height: the pages are sections of a scrolling screen. */
    private static final int PAGER_HEIGHT_DP = 420;

    private TabLayoutMediator m_mediator;
    private ContractDetails4TabsPagerAdapter m_adapter;

    @Override
    public ContractDetails4Subscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic,
                                                               ContractDetailsData contractDetailsData, Object... extraData) {
        return new ContractDetails4Subscription(key, fragLogic, contractDetailsData);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(inflater.getContext());
        tabs.setId(R.id.under_lying_tab_layout);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewPager2 pager = new ViewPager2(inflater.getContext());
        pager.setId(R.id.viewpager);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PAGER_HEIGHT_DP, getResources().getDisplayMetrics());
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        TabLayout tabs = view.findViewById(R.id.under_lying_tab_layout);
        ViewPager2 pager = view.findViewById(R.id.viewpager);
        m_adapter = new ContractDetails4TabsPagerAdapter(this, fragmentLogic().getContractDetailsData());
        pager.setAdapter(m_adapter);
        m_mediator = new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(m_adapter.getPageTitle(position)));
        m_mediator.attach();
        if (m_adapter.getFakeTabIndex() == 0 && m_adapter.getItemCount() > 1) {
            pager.setCurrentItem(1, false);
        }
        // A button order change made while no screen was bound is applied now.
        if (getSubscription().getButtonsOrderChangedFlag().getAndSet(false)) {
            refreshButtonsPanel();
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        if (m_mediator != null) {
            m_mediator.detach();
            m_mediator = null;
        }
        m_adapter = null;
        super.onDestroyViewGuarded();
    }

    /** The Buy/Sell buttons changed their order: the screen's trade panel lays them out again. */
    public void refreshButtonsPanel() {
        Activity activity = getActivity();
        if (activity instanceof ContractDetailsActivity2 && ((ContractDetailsActivity2) activity).tradePanel() != null) {
            ((ContractDetailsActivity2) activity).tradePanel().update();
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsFragment4";
    }
}
