package cylerel.activity.contractdetails4;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import accountdata.AccountSummary;
import accountdata.AccountValues;

import app.broker.AppServices;
import app.broker.SubscriptionManager;

import combo.ComboSubscription;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import control.Record;

import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import cylerel.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import cylerel.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import cylerel.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;

import marketdata.MarketDataRecord;

import ticker.MarketDataRequester;

/**
 * The new contract details screen (the user setting isNewContractDetails picks it): the contract
 * screen with its live quote panel, and under the quote the contract's market data panel
 * (ContractDetails4MktDataFragment, the top panel section), its chart section
 * (ContractDetails4ChartSectionFragment: tapping the chart opens the full-screen chart) and the
 * contract's clarification note, its margin, and under them the tabs of its other sections
 * (ContractDetailsFragment4: ContractDetails4TabDescriptor.getTabs).
 * The screen is its sections' subscription manager (ContractDetails4SectionFragLogic.getSubscriptionManager):
 * each section's subscription registers with it when made. It shows one contract (no pages), so it keeps them
 * under their keys, through the app's manager, which answers the rest.
 */
public class ContractDetailsActivity4 extends ContractDetailsActivity2 implements SubscriptionManager {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (isFinishing() || !(contentView() instanceof ScrollView)) {
            return;
        }
        // The screen's panel: the quote first, then the trade buttons; the sections go right after them.
        ViewGroup panel = (ViewGroup) ((ScrollView) contentView()).getChildAt(0);
        Record record = findRecord();
        int at = panel.indexOfChild(tradePanel().view()) + 1;
        addSection(panel, at++, R.id.cd4_mkt_data_section, ContractDetails4SectionDescriptor.MKT_DATA,
                new ContractDetails4MktDataFragment(), record, savedInstanceState);
        addSection(panel, at, R.id.cd4_chart_section, ContractDetails4SectionDescriptor.CHART,
                new ContractDetails4ChartSectionFragment(), record, savedInstanceState);
        addSection(panel, at + 1, R.id.cd4_clarification_section, ContractDetails4SectionDescriptor.CLARIFICATION,
                new ContractDetails4ClarificationSectionFragment(), record, savedInstanceState);
        addSection(panel, at + 2, R.id.cd4_margin_section, ContractDetails4SectionDescriptor.MARGIN,
                new ContractDetails4MarginSectionFragment(), record, savedInstanceState);
        addSection(panel, at + 3, R.id.cd4_tabs, ContractDetails4SectionDescriptor.MAIN_CONTAINER,
                new ContractDetailsFragment4(), record, savedInstanceState);
    }

    /** The trade panel's buttons: add-to-watchlist and create-alert before Buy and Sell. */
    @Override
    protected cylerel.activity.contractdetails.BaseButtonsPanelAdapter createButtonsPanel(cylerel.activity.contractdetails2.ContractDetails2Panel panel) {
        return new ContractDetails4ButtonsPanelAdapter(panel);
    }

    /** A container for the section at that place of the panel, with its fragment (a restored screen gets it back). */
    private void addSection(ViewGroup panel, int index, int containerId, ContractDetails4SectionDescriptor section,
                            Fragment fragment, Record record, Bundle savedInstanceState) {
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        panel.addView(container, index,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (savedInstanceState == null) {
            fragment.setArguments(sectionArguments(section, record));
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
        }
    }

    /** The arguments a section fragment reads (ContractDetails4SectionFragLogic): contract, its data, the section. */
    private Bundle sectionArguments(ContractDetails4SectionDescriptor section, Record record) {
        ContractDetailsData data = ContractDetailsData.fromIntent(getIntent());
        if (data == null) {
            data = new ContractDetailsData(new ConidKey(record.conidExchange()));
        }
        Bundle args = new Bundle();
        args.putParcelable(ContractDetailsData.EXTRA, data);
        args.putString("cylerel.activity.conidExchange", record.conidExchange().asString());
        args.putString("contract_detail4_section_name", section.codeName());
        args.putString("CD4_FRAGMENT_UI_POSITION", ContractDetails4SectionDescriptor.SectionPosition.MAIN.name());
        return args;
    }

    // ---- SubscriptionManager: the app's manager's

    private static SubscriptionManager app() {
        return AppServices.getSubscriptionManager();
    }

    @Override public void addListener(BaseSubscription.SubscriptionKey listener) {
        app().addListener(listener);
    }

    @Override public BaseSubscription.SubscriptionKey getListener() {
        return app().getListener();
    }

    @Override public void unsubscribe(BaseSubscription subscription) {
        app().unsubscribe(subscription);
    }

    @Override public void unsubscribeAll() {
        app().unsubscribeAll();
    }

    @Override public boolean isSubscribed() {
        return app().isSubscribed();
    }

    @Override public void subscribe(BaseSubscription subscription) {
        app().subscribe(subscription);
    }

    @Override public void register(BaseSubscription subscription) {
        app().register(subscription);
    }

    @Override public void resubscribe() {
        app().resubscribe();
    }

    @Override public QuotesSubscription quotesSubscription() {
        return app().quotesSubscription();
    }

    @Override public MarketDataRequester getTickerStore() {
        return app().getTickerStore();
    }

    @Override public ComboSubscription getComboSubscription() {
        return app().getComboSubscription();
    }

    @Override public AccountSummary getAccountSummary() {
        return app().getAccountSummary();
    }

    @Override public AccountValues getAccountValues() {
        return app().getAccountValues();
    }

    @Override public MarketDataRecord getMarketData(int id) {
        return app().getMarketData(id);
    }

    @Override public BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key) {
        return app().getSubscription(key);
    }
}
