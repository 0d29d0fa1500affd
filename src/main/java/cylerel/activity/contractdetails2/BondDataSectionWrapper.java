/*
 * Shows a bond data section that switches between a reduced and an extended list of fields with a
 * show more/less button. setData fetches both lists from the subclass, and initViews builds a data
 * wrapper on the reduced list and wires the button. Each toggle or restored state rebuilds the
 * wrapper on the list picked by expanded, relabels the button and refreshes values from the host's
 * current record. The expanded flag is saved and restored under the section's state key.
 */
package cylerel.activity.contractdetails2;

import fields.FieldSet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Record;

import contractdetails.ContractDetailsHolder;

import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;

import java.util.List;

public abstract class BondDataSectionWrapper extends BaseCdSectionWrapper {

    public TextView showMoreButton;
    public List<BondDataField> reducedList;
    public List<BondDataField> extendedList;
    /**
     * Picks the extended list over the reduced one; the button flips it and onSaveState persists
     * it.
     */
    public boolean expanded = false;
    public BondDataWrapper dataWrapper;

    public abstract List<BondDataField> getExtendedList();
    public abstract List<BondDataField> getReducedList();

    public BondDataSectionWrapper(String k, ViewGroup p, ContractDetailsHost ctx, ContractDetailsHolder h, String title) {
        super(k, p, ctx, h, R.layout.contract_details_section_bond_data, title);
    }

    @Override
    public void setData(Object data) {
        reducedList = getReducedList();
        extendedList = getExtendedList();
    }

    /**
     * The wrapper is rebuilt rather than updated, because the field list itself changes.
     * shouldNotify is false on restore, so listeners are not told about it.
     */
    public final void updateData(boolean shouldNotify) {
        dataWrapper = new BondDataWrapper(
                getHost().activity(),
                getView(),
                expanded ? extendedList : reducedList,
                BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton.setText(expanded ? R.string.SHOW_LESS : R.string.SHOW_MORE);

        if (shouldNotify && getListener() != null) {
            getListener().onSectionChanged(this);
        }

        // A freshly built wrapper shows no values until it is fed the host's current record.
        updateFromRecord(getHost().record());
    }

    @Override
    public void updateFromRecord(Record record) {
        if (dataWrapper != null) {
            dataWrapper.update(record);
        }
    }

    @Override
    public void initViews() {
        // Starts collapsed on reducedList as filled by setData; the button text is set only later,
        // by updateData.
        dataWrapper = new BondDataWrapper(
                getHost().activity(),
                getView(),
                reducedList,
                BondDataWrapper.DataType.VALUE_TYPE);

        showMoreButton = getView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expanded = !expanded;
                updateData(true);
            }
        });
    }

    @Override
    public void onRestoreState(Bundle sharedState) {
        // A missing key means collapsed; the rebuild then runs without notifying the listener.
        expanded = sharedState.getBoolean(getStateKey(), false);
        updateData(false);
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putBoolean(getStateKey(), expanded);
    }

    @Override
    public FieldSet getFlags() {
        // Calls the list getters again instead of using the cached lists; with no data, an empty
        // field set is returned.
        return hasData() ? BondDataField.createFlagsList(expanded ? getExtendedList() : getReducedList()) : new FieldSet();
    }
}
