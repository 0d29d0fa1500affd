/*
 * Configures the generic bond data section for bond description, with a fixed key, a title from
 * resources, and the description field lists.
 */
package cylerel.activity.contractdetails2;

import android.view.ViewGroup;

import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;

import strings.ResourceStrings;

import contractdetails.ContractDetailsHolder;

import java.util.List;

public class BondDescriptionSectionWrapper extends BondDataSectionWrapper {
    public BondDescriptionSectionWrapper(ViewGroup p, ContractDetailsHost ctx, ContractDetailsHolder h) {
        super("bond_description", p, ctx, h, ResourceStrings.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    public List<BondDataField> getExtendedList() {
        // Both lists come from BondDataField factories, each called with a null argument.
        return BondDataField.descriptionSectionExtendedList(null);
    }

    @Override
    public List<BondDataField> getReducedList() {
        return BondDataField.descriptionSectionReducedList(null);
    }
}
