/*
 * Adapts the option performance detail fragment to serve as a contract details section. It
 * inflates its own layout with a tracked info sign, and it reads its section descriptor from the
 * arguments when it attaches. On each record update it turns the position string into an integer
 * size for onSizeChanged, falling back to 1.
 */
package cylerel.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import container.SectionContainer;

import control.Record;

import impact.ui.SectionDescriptorHolder;

import cylerel.app.R;
import cylerel.impact.contractdetails3.config.ContractDetailsSectionData;
import cylerel.impact.options.details.ImpactOptPerfDetailFragment;
import cylerel.shared.util.TrackingUtil;

import portfolio.PortfolioPositionUtils;

public class ContractDetailsOptPerfDetailFragment
        extends ImpactOptPerfDetailFragment
        implements ContractDetailsSection
{
    private SectionDescriptorHolder m_fragLogic;

    @Override
    public String loggerName() {
        return "ContractDetailsOptPerfDetailFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // The descriptor holder is built only on attach, so sectionData and sectionName return
        // null before then.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater
                .inflate(R.layout.contract_details_3_opt_perf_detail, container, false);
        // The info sign is wired to this tracking key so that taps on it are tracked under that
        // name.
        TrackingUtil.setupInfoSign(
                view.findViewById(R.id.perf_infoSign),
                "options_profit_probability_performance_graph");
        return view;
    }

    @Override
    public ContractDetailsSectionData sectionData() {
        // Before onAttachGuarded this returns null, and sectionName passes that null through.
        return m_fragLogic != null ? m_fragLogic.getSectionDescriptor() : null;
    }

    @Override
    public String sectionName() {
        final ContractDetailsSectionData sectionData = sectionData();
        return sectionData != null ? sectionData.name() : null;
    }

    @Override
    public void setContainer(SectionContainer container) {
        // nothing here
    }

    @Override
    public void updateUiFromRecord(Record record) {
        final String posStr = record.position();
        // The size defaults to 1 when the position is null or fails isNumeric. For example, "5"
        // gives 5. A string that passes isNumeric but that parseInt rejects, such as one beyond
        // int range, is logged and the size stays 1.
        int posSize = 1;

        if (posStr != null && PortfolioPositionUtils.isNumeric(posStr)) {
            try {
                posSize = Integer.parseInt(posStr);
            } catch (NumberFormatException e) {
                logger().err(".updateUiFromRecord. Can't parse position to integer. Position string: " + posStr);
            }
        }

        // onSizeChanged is called on every record update, even when the size has not changed.
        onSizeChanged(posSize);
    }
}
