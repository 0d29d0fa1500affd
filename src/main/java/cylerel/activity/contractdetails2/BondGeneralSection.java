/*
 * Declares the general bond data section. It registers under the key "bond_general" with a
 * localized title, and supplies the extended and reduced bond field lists from BondDataField for
 * the wrapper to display.
 */
package cylerel.activity.contractdetails2;

import android.view.ViewGroup;

import contractdetails.ContractDetailsHolder;

import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;

import strings.ResourceStrings;

import java.util.List;

public class BondGeneralSection extends BondDataSectionWrapper {

    public BondGeneralSection(ViewGroup superParent, ContractDetailsHost contractDetailsActivity, ContractDetailsHolder contractDetailsHolder) {
        super("bond_general", superParent, contractDetailsActivity, contractDetailsHolder, ResourceStrings.getString(R.string.BOND_GENERAL));
    }

    @Override
    public List getExtendedList() {
        return BondDataField.GENERAL_EXTENDED;
    }

    @Override
    public List getReducedList() {
        return BondDataField.GENERAL_REDUCED;
    }
}
