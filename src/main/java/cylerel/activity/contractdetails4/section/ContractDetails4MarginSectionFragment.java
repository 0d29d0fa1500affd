/*
 * Shows a contract's margin values for the long and short sides, each as initial and maintenance.
 * onViewCreatedGuarded builds four MarginRow objects bound to their value views.
 * updateFromRecordUi hides the whole section when the record carries no margin data; otherwise it
 * lets each row pick which field to show. onDestroyViewGuarded drops the rows so they no longer
 * reference the destroyed views. The subscription is a MarginSubscription built with the section
 * descriptor from the fragment logic.
 */
package cylerel.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.FieldIdSnapshot;
import control.Record;

import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails2.ContractDetailsMarketField;
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import contractdetails4.section.ContractDetails4Subscription;

public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<ContractDetails4Subscription> {

    /**
     * Holds rows only between view creation and view destruction. While the list is empty,
     * updateFromRecordUi changes nothing but the section's visibility.
     */
    private final List<MarginRow> m_marginDataList = new ArrayList<>();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        TrackingUtil.setTrackingTag(view.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);
        // Each row pairs a side-specific field with the shared initial or maintenance field. Long
        // and short rows of the same kind therefore fall back to the same base value.
        m_marginDataList.addAll(Arrays.asList(new MarginRow(view, ContractDetailsMarketField.MARGIN_INITIAL_LONG, ContractDetailsMarketField.MARGIN_INITIAL, R.id.long_initial_value), new MarginRow(view, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, ContractDetailsMarketField.MARGIN_INITIAL, R.id.short_initial_value), new MarginRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.long_maintenance_value), new MarginRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.short_maintenance_value)));
    }

    @Override
    public void onDestroyViewGuarded() {
        // Clears the rows before the base class tears down the view, so no row keeps a TextView
        // from the old view.
        m_marginDataList.clear();
        super.onDestroyViewGuarded();
    }

    @Override
    public void updateFromRecordUi(Record rec, FieldIdSnapshot fieldsSnapshot) {
        JSONObject marginData = rec.marginData();
        // A null marginData hides the entire section root, and the rows are not touched.
        BaseUIUtil.setVisible(getView(), marginData != null);
        if (marginData == null) {
            return;
        }
        for (MarginRow it : m_marginDataList) {
            it.updateFromRecord(rec);
        }
    }

    /**
     * Behaves like ContractDetails4Subscription except for its logger name.
     */
    public static class MarginSubscription extends ContractDetails4Subscription {
        public MarginSubscription(BaseSubscription.SubscriptionKey config, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData contractDetailsData, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(config, fragmentLogic, contractDetailsData, sectionDescriptor);
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MarginSectionSubscription";
        }
    }

    @Override
    public ContractDetails4Subscription createSubscriptionImpl(BaseSubscription.SubscriptionKey config, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData contractDetailsData, Object... args) {
        // The section descriptor comes from the fragment logic, not from args.
        return new MarginSubscription(config, fragmentLogic, contractDetailsData, fragmentLogic.getSectionDescriptor());
    }

    /** One margin value view, showing the variant field if visible, else the base field. */
    public static class MarginRow {
        /**
         * Field shown when it is visible in the UI for the record.
         */
        public final ContractDetailsMarketField variantField;
        /**
         * Fallback field, whose value is shown whenever the variant field is not visible.
         */
        public final ContractDetailsMarketField baseField;
        public final TextView valueView;

        /**
         * valueViewId must name a TextView inside rootView, because the cast and the later updates
         * depend on it.
         */
        public MarginRow(View rootView, ContractDetailsMarketField variantField, ContractDetailsMarketField baseField, int valueViewId) {
            this.variantField = variantField;
            this.baseField = baseField;
            this.valueView = (TextView) rootView.findViewById(valueViewId);
        }

        public void updateFromRecord(Record rec) {
            boolean variantVisible = this.variantField.visibleInUI(rec);
            boolean baseVisible = this.baseField.visibleInUI(rec);
            // The view stays visible if either field is visible. For example, variant hidden and
            // base visible shows the base value; both hidden hides the view.
            BaseUIUtil.setVisible(this.valueView, variantVisible || baseVisible);
            // The text is always set, even when the view is hidden, and it takes the base field's
            // value whenever the variant is not visible.
            this.valueView.setText(variantVisible ? this.variantField.recordValue(rec) : this.baseField.recordValue(rec));
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MarginSectionFragment";
    }
}
