/*
 * Shows a bond's order-entry description data inside a badge section. The constructor binds a
 * BondDataWrapper to the section's details view. updateBondData pushes each record into that
 * wrapper. createFlagsList builds the field set from the same ORDER_ENTRY_DESCRIPTION list, so
 * requested fields match the displayed ones.
 */
package cylerel.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Record;

import fields.FieldSet;

import cylerel.activity.contractdetails.BondDataField;
import cylerel.activity.contractdetails2.BondDataWrapper;
import cylerel.shared.ui.BadgeSection;

public class OrderEntryBondPanel extends BadgeSection {

    public BondDataWrapper bondDataWrapper;

    public OrderEntryBondPanel(Activity owner, View container, int detailsLayoutId, int keyTextColor, String tag, boolean showBadge) {
        super(container, detailsLayoutId, keyTextColor, tag, showBadge);
        // The wrapper is built after super(...) because it needs the details view that the base
        // section provides.
        bondDataWrapper = new BondDataWrapper(owner, detailsView(), BondDataField.ORDER_ENTRY_DESCRIPTION, BondDataWrapper.DataType.VALUE_TYPE);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The badge is hidden after the base views are initialised, so this panel never shows it.
        hideBadge();
    }

    public FieldSet createFlagsList() {
        return BondDataField.createFlagsList(BondDataField.ORDER_ENTRY_DESCRIPTION);
    }

    public void updateBondData(Record record) {
        // The null check guards calls that arrive before the wrapper is assigned.
        if (bondDataWrapper != null) {
            bondDataWrapper.update(record);
        }
    }
}
