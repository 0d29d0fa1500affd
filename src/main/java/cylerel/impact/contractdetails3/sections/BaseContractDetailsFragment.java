package cylerel.impact.contractdetails3.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.os.Bundle;

import container.SectionContainer;

import control.Record;

import cylerel.activity.base.BaseFragment;
import cylerel.impact.contractdetails3.config.ContractDetailsSectionData;
import cylerel.shared.activity.base.BaseSubscription;

import fields.FieldSet;

/**
 * Base of the contract details section fragments. The section's descriptor comes in the
 * arguments; its layout is inflated as the view, and the screen hands each record update to
 * updateUiFromRecord. Sections have no subscription of their own.
 */
public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T> implements ContractDetailsSection {
    public static final String SECTION_DESCRIPTOR = "impact.contractdetails.sectionDescriptor";

    private SectionContainer m_container;

    @Override
    @SuppressWarnings("unchecked")
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return (T) BaseSubscription.EMPTY;
    }

    /** The layout of the section's descriptor. */
    public int getLayoutResId() {
        ContractDetailsSectionData data = sectionData();
        return data != null ? data.layoutResId() : 0;
    }

    /** The market data fields the section shows; none by default. */
    public FieldSet mktDataFlags() {
        return new FieldSet();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public ContractDetailsSectionData sectionData() {
        Bundle args = getArguments();
        return args != null ? (ContractDetailsSectionData) args.getSerializable(SECTION_DESCRIPTOR) : null;
    }

    @Override
    public String sectionName() {
        ContractDetailsSectionData data = sectionData();
        return data != null ? data.name() : null;
    }

    @Override
    public void setContainer(SectionContainer container) {
        m_container = container;
    }

    @Override
    public void updateUiFromRecord(Record record) {
    }
}
