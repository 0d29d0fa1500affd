/*
 * Shows the bond features section as boolean-typed values, with a header label that is shown when
 * the record carries no feature data. createSectionView adds that label to the title area, setData
 * picks the fixed feature list, and initViews builds a boolean data wrapper over it. On each
 * record change, the wrapper decides whether there is data, the label and the section indicator
 * get opposite visibility flags, and values are refreshed only when data exists.
 */
package cylerel.activity.contractdetails2;

import fields.FieldSet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import control.Record;

import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import contractdetails.ContractDetailsHolder;

import java.util.List;

public class BondFeaturesSectionWrapper extends BaseCdSectionWrapper {

    public BondDataWrapper dataWrapper;
    public View noneLabel;
    public View sectionIndicator;
    public List<BondDataField> features;

    public BondFeaturesSectionWrapper(ViewGroup p, ContractDetailsHost ctx, ContractDetailsHolder h) {
        super("bond_features",  p, ctx, h, R.layout.contract_details_section_bond_features, ResourceStrings.getString(R.string.BOND_FEATURES));
    }

    @Override
    public void onRecordChanged(Record record) {
        // dataWrapper is used directly here, so initViews must have run before the first record
        // change.
        final boolean hasData = dataWrapper.hasData(record);

        // noneLabel receives !hasData and sectionIndicator receives hasData, so the two are always
        // passed opposite flags.
        BaseUIUtil.N3(noneLabel, !hasData);
        BaseUIUtil.N3(sectionIndicator, hasData);

        setNoneVisible(hasData);

        if (hasData && dataWrapper != null) {
            dataWrapper.update(record);
        }
    }

    @Override
    public FieldSet getFlags() {
        // Flags come from the list stored by setData.
        return BondDataField.createFlagsList(this.features);
    }

    @Override
    public void setData(Object data) {
        // The argument is ignored because the feature list is fixed.
        features = BondDataField.FEATURES;
    }

    @Override
    public View createSectionView(String title) {
        View sectionView = super.createSectionView(title);
        ViewGroup extra = sectionView.findViewById(R.id.sectionTitleExtraContainer);

        // The none layout is inflated into the title's extra container, while sectionIndicator is
        // looked up on the whole section view.
        LayoutInflater.from(sectionView.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, extra);
        noneLabel = extra.findViewById(R.id.none_label);
        sectionIndicator = sectionView.findViewById(R.id.sectionIndicator);
        return sectionView;
    }

    @Override
    public void initViews() {
        // The BOOLEAN_TYPE data type is what distinguishes this wrapper from the value-typed bond
        // data sections.
        dataWrapper = new BondDataWrapper(
                getHost().activity(),
                getView(),
                features,
                BondDataWrapper.DataType.BOOLEAN_TYPE);
    }
}
