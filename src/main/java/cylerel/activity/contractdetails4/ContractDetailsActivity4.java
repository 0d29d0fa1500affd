package cylerel.activity.contractdetails4;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import control.Record;

import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import cylerel.app.R;

/**
 * The new contract details screen (the user setting isNewContractDetails picks it): the contract
 * screen with its live quote panel, and under the quote the contract's chart section
 * (ContractDetails4ChartSectionFragment: tapping the chart opens the full-screen chart). Its other
 * tabbed sections (ContractDetails4*) join it.
 */
public class ContractDetailsActivity4 extends ContractDetailsActivity2 {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (isFinishing() || !(contentView() instanceof ScrollView)) {
            return;
        }
        // The screen's panel: the quote first, then the trade buttons; the chart goes right after them.
        ViewGroup panel = (ViewGroup) ((ScrollView) contentView()).getChildAt(0);
        FrameLayout chart = new FrameLayout(this);
        chart.setId(R.id.cd4_chart_section);
        panel.addView(chart, Math.min(2, panel.getChildCount()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A restored screen gets its section fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Record record = findRecord();
            ContractDetails4ChartSectionFragment fragment = new ContractDetails4ChartSectionFragment();
            fragment.setArguments(sectionArguments(ContractDetails4SectionDescriptor.CHART, record));
            getSupportFragmentManager().beginTransaction().add(R.id.cd4_chart_section, fragment).commitNow();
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
}
